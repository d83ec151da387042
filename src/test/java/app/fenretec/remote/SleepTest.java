/*
 * Checks the sleep timer on the remote screen against a SamsungTv server that already knows the
 * token. Picking the first item starts SleepService and a countdown on the Sleep button. Picking
 * item 6 stops the service and restores the label. A timer left running reconnects and sends one
 * POWER key.
 */
package app.fenretec.remote;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubs.SamsungTv;

@RunWith(RobolectricTestRunner.class)
public class SleepTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SamsungTv tv;

    @After
    public void stop() {
        tv.close();
    }

    /** Picks an item of the sleep menu; a timer's service is then started as the system would. */
    private ServiceController<SleepService> choose(TextView sleep, int item) {
        sleep.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        // Item 6 starts no service, so nothing is built for it. For any other item, Robolectric
        // only records the started intent, so the service is built from that intent and given its
        // start command here.
        return item == 6 ? null
            : Robolectric.buildService(SleepService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void theTimerTurnsTheTvOffAndOffCancelsIt() throws Exception {
        tv = SamsungTv.start();
        // The token is known to the server beforehand, so the expected log holds plain TLS
        // connects and no prompt.
        tv.tokens.add("t1");
        Tv saved = new Tv(Tv.SAMSUNG, "127.0.0.1", "Bedroom");
        saved.key = "t1";
        Tv.put(app, saved);
        TextView sleep = Screen.find(SamsungTest.open("Connected").get().getWindow().getDecorView(), "Sleep");

        ServiceController<SleepService> s = choose(sleep, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A 15-minute timer one second in reads 14:59 or 15:00, and the pattern allows either.
        assertTrue(sleep.getText().toString().matches("1[45]:\\d\\d"));
        choose(sleep, 6);
        assertNotNull(shadowOf(app).getNextStoppedService());
        s.destroy();
        // Sixteen minutes past the cancelled timer, the label must be back, and the final log
        // shows that no POWER came from it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals("Sleep", sleep.getText().toString());

        ServiceController<SleepService> s2 = choose(sleep, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15));
        // The timer's connect and POWER happen off the looper, so time advances in one-second
        // steps until the service has stopped itself.
        Screen.until(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(s2.get()).isStoppedBySelf();
        });
        // the activity's connect and the timer's, with the saved token, and one POWER
        assertEquals(List.of("connect tls token=t1", "connect tls token=t1", "key KEY_POWER"), tv.log);
    }
}

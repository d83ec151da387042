/*
 * Runs RemoteActivity against a SamsungTv server to check three things: the first connection's
 * allow prompt, the token being stored and reused over TLS on the next opening, and that a refused
 * prompt ends in No connection.
 */
package app.fenretec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.SamsungTv;

@RunWith(RobolectricTestRunner.class)
public class SamsungTest {
    private SamsungTv tv;

    @Before
    public void start() throws Exception {
        tv = SamsungTv.start();
        Tv.put(RuntimeEnvironment.getApplication(), new Tv(Tv.SAMSUNG, "127.0.0.1", "Bedroom"));
    }

    @After
    public void stop() {
        tv.close();
    }

    /**
     * Builds the activity for the saved entry's id and runs the main looper until a view shows the
     * given text. RemoteActivityTest and SleepTest use it as well.
     */
    static ActivityController<RemoteActivity> open(String until) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)
            .putExtra(RemoteActivity.EXTRA_ID, "samsung@127.0.0.1");
        ActivityController<RemoteActivity> c = Robolectric.buildActivity(RemoteActivity.class, i).setup();
        Screen.until(() -> Screen.find(c.get().getWindow().getDecorView(), until) != null);
        return c;
    }

    @Test
    public void allowedOnceThenTheTokenOverTls() {
        ActivityController<RemoteActivity> c = open("Connected");
        String key = Tv.find(c.get(), "samsung@127.0.0.1").key;
        // The token the server issued after the prompt must be the one stored as the saved entry's
        // key.
        assertTrue(tv.log.contains("allow TV Remote? allowed, token=" + key));
        Screen.tap(Screen.find(c.get().getWindow().getDecorView(), "Mute"));
        Screen.until(() -> tv.log.contains("key KEY_MUTE"));
        c.pause().stop().destroy();

        // The log is cleared so that the second opening shows only one TLS connect with the stored
        // token and no new prompt.
        tv.log.clear();
        open("Connected");
        assertEquals(List.of("connect tls token=" + key), tv.log);
    }

    @Test
    public void unauthorizedIsNoConnection() {
        tv.refuse = true;
        open("No connection");
        assertTrue(tv.log.contains("unauthorized TV Remote"));
    }
}

/*
 * Drives RemoteActivity for a saved entry, first with no TV listening and then against a SamsungTv
 * server. It checks the key names that server logs for a held volume button, a digit from the
 * number pad, the hardware volume-down key and a touch near the top of the d-pad, in that order.
 */
package app.fenretec.remote;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SamsungTv;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
    private SamsungTv tv;

    @After
    public void stop() {
        if (tv != null) tv.close();
    }

    /**
     * Works on a snapshot of the server's log and returns the key names with the "key " prefix
     * stripped.
     */
    private List<String> keys() {
        List<String> out = new ArrayList<>();
        for (String s : new ArrayList<>(tv.log)) if (s.startsWith("key ")) out.add(s.substring(4));
        return out;
    }

    @Test
    public void theScreensKeys() throws Exception {
        Tv.put(RuntimeEnvironment.getApplication(), new Tv(Tv.SAMSUNG, "127.0.0.1", "Bedroom"));
        RemoteActivity a = SamsungTest.open("No connection").get();
        View root = a.getWindow().getDecorView();
        // Tapping Mute before any connection must show the not-ready message instead of sending
        // anything.
        Screen.tap(Screen.find(root, "Mute"));
        assertNotNull(Screen.find(root, "Not ready yet"));

        tv = SamsungTv.start();
        Screen.find(root, "Reconnect").performClick();
        Screen.until(() -> Screen.find(root, "Connected") != null);
        // a held volume key fires at 0, 450, 610, 770 and 930 ms; a cancel stops it
        TextView plus = Screen.find(root, "+");
        Screen.touch(plus, MotionEvent.ACTION_DOWN);
        // One second of looper time covers all five repeat times listed above, so exactly five
        // KEY_VOLUP are expected before the cancel.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screen.touch(plus, MotionEvent.ACTION_CANCEL);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView five = Screen.find(root, "5");
        // The digits stay hidden until the 123 button reveals the number pad.
        assertFalse(five.isShown());
        Screen.find(root, "123").performClick();
        assertTrue(five.isShown());
        Screen.tap(five);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ArrayList<View> pads = new ArrayList<>();
        root.findViewsWithText(pads, "d-pad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View pad = pads.get(0);
        // This touch is at the pad's horizontal middle and 2 px from its top, and the expected
        // result is KEY_UP.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, 2, 0));

        // Keys reach the server off the looper, so the looper runs until all eight have arrived
        // before the order is compared.
        Screen.until(() -> keys().size() >= 8);
        List<String> want = new ArrayList<>(Collections.nCopies(5, "KEY_VOLUP"));
        want.addAll(List.of("KEY_5", "KEY_VOLDOWN", "KEY_UP"));
        assertEquals(want, keys());
    }
}

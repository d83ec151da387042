package app.fenretec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.AdbDaemon;

/**
 * With the ADB stand-in up. The Config gives this class its own sandbox, so SelfAdb (one per
 * class loader, retrying every 30 s) first connects here while the stand-in listens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubs")
public class SelfServiceAdbTest {
    private AdbDaemon adbd;

    @After
    public void close() {
        adbd.close();
    }

    @Test
    public void arrowsGoThroughAdbAndHomeStaysOnTheServicePath() throws Exception {
        adbd = AdbDaemon.start();
        SelfService s = Robolectric.setupService(SelfService.class);
        s.onServiceConnected();
        Screen.until(() -> SelfAdb.get(s).ready());
        assertTrue(s.press(Key.HOME));
        assertTrue(s.press(Key.UP));
        Screen.until(() -> !adbd.log.isEmpty());
        assertEquals(List.of("input keyevent 19"), adbd.log);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(s).getGlobalActionsPerformed());
    }
}

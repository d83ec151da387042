package app.fenretec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LgTv;

@RunWith(RobolectricTestRunner.class)
public class LgTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private LgTv lg;

    @Before
    public void start() throws Exception {
        lg = LgTv.start();
    }

    @After
    public void stop() {
        lg.close();
    }

    private View open(Tv t, String status) {
        Tv.put(c, t);
        Intent i = new Intent(c, RemoteActivity.class).putExtra(RemoteActivity.EXTRA_ID, t.id());
        View root = Robolectric.buildActivity(RemoteActivity.class, i).setup().get().getWindow().getDecorView();
        Screen.until(() -> Screen.find(root, status) != null);
        return root;
    }

    @Test
    public void allowOnTheTvThenKeysAndPowerOff() {
        View root = open(new Tv(Tv.LG, "127.0.0.1", "Lounge"), "Connected");
        Tv saved = Tv.find(c, "lg@127.0.0.1");
        assertFalse(saved.key.isEmpty());
        Screen.tap(Screen.find(root, "Mute"));
        ArrayList<View> power = new ArrayList<>();
        root.findViewsWithText(power, "POWER", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Screen.tap(power.get(0));
        Screen.until(() -> lg.log.contains("MUTE") && lg.log.contains("turnOff"));

        open(saved, "Connected");
        assertEquals(1, Collections.frequency(lg.log, "prompt"));
    }

    @Test
    public void aKeyTheTvDoesNotKnowShowsNoConnection() {
        Tv t = new Tv(Tv.LG, "127.0.0.1", "Lounge");
        t.key = "0123456789abcdef";
        open(t, "No connection");
    }
}

package app.fenretec.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidTv;

@RunWith(RobolectricTestRunner.class)
public class AndroidTvTest {

    private AndroidTv atv;

    @Before
    public void start() throws Exception {
        atv = AndroidTv.start();
        Tv tv = new Tv(Tv.ANDROID, "127.0.0.1", "Den");
        tv.key = AndroidTvController.identity();
        Tv.put(RuntimeEnvironment.getApplication(), tv);
    }

    @After
    public void stop() {
        atv.close();
    }

    private ActivityController<RemoteActivity> open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)
            .putExtra(RemoteActivity.EXTRA_ID, "android@127.0.0.1");
        return Robolectric.buildActivity(RemoteActivity.class, i).setup();
    }

    /** Waits for the pairing-code dialog and the code on the stand-in, types typed(code) and presses OK. */
    private Dialog enter(UnaryOperator<String> typed) {
        Screen.until(() -> ShadowDialog.getLatestDialog() != null && atv.code != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Screen.texts(d.findViewById(android.R.id.custom)).get(0)).setText(typed.apply(atv.code));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    private static void waitFor(RemoteActivity a, String status) {
        Screen.until(() -> Screen.find(a.getWindow().getDecorView(), status) != null);
    }

    @Test
    public void pairsWithTheCodeThenKeysArriveAndTheNextConnectNeedsNoCode() {
        ActivityController<RemoteActivity> c = open();
        Dialog d = enter(code -> code);
        waitFor(c.get(), "Connected");
        ArrayList<View> home = new ArrayList<>();
        c.get().getWindow().getDecorView().findViewsWithText(home, "HOME", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Screen.tap(home.get(0));
        Screen.until(() -> atv.log.contains("key 3"));
        c.pause().stop();

        RemoteActivity again = open().get();
        waitFor(again, "Connected");
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aWrongCodeIsRefused() {
        RemoteActivity a = open().get();
        enter(code -> code.substring(0, 5) + (code.endsWith("0") ? "1" : "0"));
        waitFor(a, "Wrong code");
        assertFalse(atv.log.contains("paired"));
    }
}

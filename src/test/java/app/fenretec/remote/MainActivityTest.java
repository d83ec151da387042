package app.fenretec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AlertDialog add(MainActivity a, int type, String host, String name) {
        Screen.find(a.getWindow().getDecorView(), "Add TV").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = d.findViewById(android.R.id.custom);
        List<EditText> fields = new java.util.ArrayList<>();
        for (android.widget.TextView t : Screen.texts(form)) if (t instanceof EditText) fields.add((EditText) t);
        RadioGroup types = (RadioGroup) ((android.view.ViewGroup) fields.get(0).getParent()).getChildAt(1);
        types.check(type);
        fields.get(0).setText(host);
        fields.get(1).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    @Test
    public void addOpenAndRemoveATv() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertNotNull(Screen.find(root, "No TVs yet. Add one with its address."));
        assertTrue(!add(a, 2, "127.0.0.1", "Living room").isShowing());
        assertNotNull(Screen.find(root, "Living room"));
        assertNotNull(Screen.find(root, "LG webOS · 127.0.0.1"));

        ((View) Screen.find(root, "Living room").getParent().getParent()).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("lg@127.0.0.1", next.getStringExtra(RemoteActivity.EXTRA_ID));

        Screen.find(root, "Remove").performClick();
        assertNull(Screen.find(root, "Living room"));
        assertTrue(Tv.load(a).isEmpty());
    }

    @Test
    public void emptyAddressIsRefused() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = add(a, 3, " ", "");
        assertTrue(d.isShowing());
        assertTrue(Tv.load(a).isEmpty());
    }

    @Test
    public void theLastTvReopensOnAFreshStart() {
        Tv.put(RuntimeEnvironment.getApplication(), new Tv(Tv.SAMSUNG, "127.0.0.1", "Bedroom"));
        Tv.setLast(RuntimeEnvironment.getApplication(), "samsung@127.0.0.1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("samsung@127.0.0.1", shadowOf(a).getNextStartedActivity().getStringExtra(RemoteActivity.EXTRA_ID));
    }

    @Test
    public void theLanguageButtonShowsBulgarian() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.find(c.get().getWindow().getDecorView(), "Български").performClick();
        Screen.until(() -> Screen.find(c.get().getWindow().getDecorView(), "Моите телевизори") != null);
        assertNotNull(Screen.find(c.get().getWindow().getDecorView(), "English"));
    }
}

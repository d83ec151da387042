/*
 * Exercises SelfService with nothing listening for ADB, so its press, text and search calls take
 * their non-ADB paths. The show helper puts views into a real activity window and hands the
 * service a root node built from that window. The tests then check global actions, focus moves,
 * text edits and the started search intent.
 */
package app.fenretec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Nothing on 127.0.0.1:5555: the service's own paths (SelfServiceAdbTest runs in another sandbox). */
@RunWith(RobolectricTestRunner.class)
public class SelfServiceTest {
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    /** The service as the system binds it, its active window these views in a row. */
    private SelfService show(View... views) {
        LinearLayout row = new LinearLayout(a);
        // Fixed 80 by 100 px sizes give every view nonzero bounds inside the row.
        for (View v : views) row.addView(v, 80, 100);
        a.setContentView(row);
        row.getViewRootImpl().dispatchAppVisibility(true);   // Robolectric leaves the window GONE
        // Runs the looper until the visibility change dispatched above has reached the row.
        Screen.until(() -> row.getWindowVisibility() == View.VISIBLE);
        SelfService s = Robolectric.setupService(SelfService.class);
        s.onServiceConnected();
        // Nodes queried from this process; Robolectric's shadow only flags that, so link and seal as the platform does
        AccessibilityNodeInfo root = row.createAccessibilityNodeInfo();
        root.setQueryFromAppProcessEnabled(row, true);
        // The connection id ties the node to this window's view root, so node queries made through
        // the service act on the real views.
        root.setConnectionId(row.getViewRootImpl().getDirectAccessibilityConnectionId());
        root.setSealed(true);
        shadowOf(s).setRootInActiveWindow(root);
        return s;
    }

    @Test
    public void keysFallBackToGlobalActionsAndFocusMoves() {
        Button b0 = new Button(a), b1 = new Button(a), b2 = new Button(a), b3 = new Button(a);
        SelfService s = show(b0, b1, b2, b3);
        // Focus starts on b1, so RIGHT is expected to move it to its neighbour b2.
        b1.requestFocus();
        // BACK ends up as the global back action, as the test's name says keys fall back to global
        // actions.
        assertTrue(s.press(Key.BACK));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(s).getGlobalActionsPerformed());
        assertTrue(s.press(Key.RIGHT));
        assertTrue(b2.isFocused());
    }

    @Test
    public void textAppendsToTheFocusedFieldAndSearchStartsASearch() {
        EditText field = new EditText(a);
        field.setText("ab");
        SelfService s = show(field);
        field.requestFocus();
        // text appends to what the focused field already holds instead of replacing it: "ab" plus
        // "x" gives "abx".
        assertTrue(s.text("x"));
        assertEquals("abx", field.getText().toString());
        assertTrue(s.search("q"));
        Intent i = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, i.getAction());
        assertEquals("q", i.getStringExtra(SearchManager.QUERY));
    }
}

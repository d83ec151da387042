package app.fenretec.remote;

import android.accessibilityservice.AccessibilityService;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the phone control THIS box's own screen.
 *
 *  - press(): keys go through own ADB when available; otherwise global actions,
 *             audio/media keys, and D-pad/OK driven by accessibility focus navigation.
 *  - text(): appends typed text to the focused (or first visible) editable node via SET_TEXT.
 *  - search(): starts a search activity with the query.
 *
 * Navigation picks the target by on-screen bounds distance from the focused node,
 * same row/column first, then any node in that direction, then scrolling.
 */
public class SelfService extends AccessibilityService {

    private static final String TAG = "TvSelf";
    static volatile SelfService instance;

    static boolean enabled() { return instance != null; }

    @Override
    protected void onServiceConnected() {
        instance = this;
        SelfAdb.get(this);   // connect own ADB early so later key presses are fast
        Log.d(TAG, "connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) { /* not used */ }

    @Override
    public void onInterrupt() { /* not used */ }

    @Override
    public void onDestroy() {
        // Clears the shared reference only if no newer instance has replaced it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Wakes the screen with a bright wake lock held for 1.5 s. */
    private void wake() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock l = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "tvremote:press");
            // The timed acquire releases itself after 1.5 s. ON_AFTER_RELEASE keeps the screen on
            // a while after that.
            l.acquire(1500L);
        } catch (Exception e) { Log.w(TAG, "wake", e); }
    }

    /** Append typed text to this box's own focused editable. */
    boolean text(String t) {
        wake();
        AccessibilityNodeInfo f = editable();
        if (f == null) return false;
        CharSequence cur = f.getText();
        // While the hint is showing, getText() returns the hint, so typing starts from empty
        // instead of after the hint.
        String next = (cur == null || f.isShowingHintText() ? "" : cur.toString()) + t;
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, next);
        return f.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    /**
     * Launch a search on THIS box. Tries WEB_SEARCH, then the global and generic
     * search actions, and stops at the first one that starts.
     */
    boolean search(String query) {
        wake();
        String[] actions = {
            Intent.ACTION_WEB_SEARCH,
            SearchManager.INTENT_ACTION_GLOBAL_SEARCH,
            Intent.ACTION_SEARCH,
        };
        for (String a : actions) {
            try {
                // NEW_TASK is required when starting an activity from a service context.
                startActivity(new Intent(a).putExtra(SearchManager.QUERY, query)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d(TAG, "search -> " + a);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "search " + a, e);
            }
        }
        return false;
    }

    private AccessibilityNodeInfo editable() {
        AccessibilityNodeInfo f = focused();
        if (f != null && f.isEditable()) return f;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return null;
        return findEditable(root, 0);
    }

    private static AccessibilityNodeInfo findEditable(AccessibilityNodeInfo n, int depth) {
        // Depth beyond 40 is not searched. The search is depth-first and returns the first visible
        // editable in child order.
        if (n == null || depth > 40) return null;
        if (n.isEditable() && n.isVisibleToUser()) return n;
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo r = findEditable(n.getChild(i), depth + 1);
            if (r != null) return r;
        }
        return null;
    }

    /** @return true if the action was handled. */
    boolean press(Key k) {
        wake();
        // ADB is tried first. The code below runs only when ADB is not ready or the key is one
        // SelfAdb leaves to this path.
        if (SelfAdb.get(this).press(k)) return true;   // own ADB -> real keyevent
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        switch (k) {
            case BACK: return performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            case HOME: return home();
            case MENU: return performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
            case POWER:
                // The lock-screen global action needs API 28. Older systems report the key
                // unhandled.
                return Build.VERSION.SDK_INT >= 28
                        && performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
            case VOL_UP: audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); return true;
            case VOL_DOWN: audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); return true;
            case MUTE: audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI); return true;
            case PLAY_PAUSE: return media(audio, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            case REWIND: return media(audio, KeyEvent.KEYCODE_MEDIA_REWIND);
            case FORWARD: return media(audio, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
            case UP: case DOWN: case LEFT: case RIGHT:
                if (move(k)) return true;
                // Retries once after 300 ms, blocking the caller. The result is true whether or
                // not the second attempt moved.
                SystemClock.sleep(300);          // short pause, then one more try
                move(k);
                return true;
            case ENTER: {
                // Submit typed text (search/address/login box) first.
                AccessibilityNodeInfo tf = editable();
                // ACTION_IME_ENTER exists only from API 30. Below that, or if it is refused, Enter
                // becomes a click.
                if (tf != null && Build.VERSION.SDK_INT >= 30
                        && tf.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId()))
                    return true;
                return click();
            }
            case OK: return click();
            case DEL: {
                // Backspace: drop the last character of the editable field.
                AccessibilityNodeInfo f = editable();
                // No field, null text or only hint text counts as handled, with nothing to delete.
                // "abc" becomes "ab"; an empty string stays empty.
                if (f == null || f.getText() == null || f.isShowingHintText()) return true;
                String s = f.getText().toString();
                String next = s.isEmpty() ? s : s.substring(0, s.length() - 1);
                Bundle args = new Bundle();
                args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, next);
                return f.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
            }
            default: return false;
        }
    }

    private boolean home() {
        try {
            PackageManager pm = getPackageManager();
            for (ResolveInfo ri : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
                ApplicationInfo ai = ri.activityInfo.applicationInfo;
                // Skips system and updated-system launchers and this app. Starts the first
                // remaining home activity in query order; if none is found or anything throws, the
                // global HOME action is used.
                if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) continue;
                if (ai.packageName.equals(getPackageName())) continue;
                startActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                Log.d(TAG, "home -> " + ri.activityInfo.packageName);
                return true;
            }
        } catch (Exception e) { Log.w(TAG, "home", e); }
        return performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
    }

    private static boolean media(AudioManager am, int code) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp, acting as a single tap.
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        return true;
    }

    private AccessibilityNodeInfo focused() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return null;
        // Input focus wins over accessibility focus.
        AccessibilityNodeInfo f = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        return f != null ? f : root.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
    }

    private boolean click() {
        AccessibilityNodeInfo f = focused();
        // Checks the focused node and up to three ancestors, clicking the first clickable one that
        // accepts.
        for (int i = 0; f != null && i < 4; i++, f = f.getParent()) {
            if (f.isClickable() && f.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true;
        }
        return false;
    }

    private boolean move(Key k) {
        if (move(k, true)) return true;     // same row/column first
        if (move(k, false)) return true;    // then any node in that direction
        return scroll(k);                   // then scroll the nearest scroll container
    }

    /**
     * Scroll by finding the nearest scrollable ancestor of the focused node and
     * dispatching ACTION_SCROLL_FORWARD / BACKWARD on it.
     */
    private boolean scroll(Key k) {
        if (k != Key.UP && k != Key.DOWN) return false;
        AccessibilityNodeInfo f = focused();
        // Looks at most 12 levels up. Only UP and DOWN scroll; LEFT and RIGHT never do.
        for (int i = 0; f != null && i < 12; i++, f = f.getParent()) {
            if (f.isScrollable()) {
                int action = (k == Key.DOWN)
                        ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                        : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
                boolean ok = f.performAction(action);
                Log.d(TAG, "scroll " + k + " " + f.getClassName() + " -> " + ok);
                return ok;
            }
        }
        return false;
    }

    /** @param requireAligned true = only targets that overlap the focus on the perpendicular
     *         axis (same row for L/R, same column for U/D). */
    private boolean move(Key k, boolean requireAligned) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return false;
        AccessibilityNodeInfo cur = focused();
        List<AccessibilityNodeInfo> all = new ArrayList<>();
        collect(root, all, 0);
        if (all.isEmpty()) return false;
        // With no focused node, the first focusable node in tree order gets focus instead.
        if (cur == null) return all.get(0).performAction(AccessibilityNodeInfo.ACTION_FOCUS);

        Rect cr = new Rect();
        cur.getBoundsInScreen(cr);
        Rect br = new Rect();
        AccessibilityNodeInfo best = null;
        double bestScore = Double.MAX_VALUE;
        for (AccessibilityNodeInfo n : all) {
            n.getBoundsInScreen(br);
            // Skips the focused node itself and anything containing it or contained by it, so its
            // own parents and children never become targets.
            if (br.equals(cr) || br.contains(cr) || cr.contains(br)) continue;
            int dx = br.centerX() - cr.centerX();
            int dy = br.centerY() - cr.centerY();
            double primary, secondaryAxis;
            switch (k) {
                case DOWN:  if (br.top < cr.bottom - 4 && dy <= 0)  continue; primary = dy;  secondaryAxis = Math.abs(dx); break;
                case LEFT:  if (br.right > cr.left + 4 && dx >= 0)  continue; primary = -dx; secondaryAxis = Math.abs(dy); break;
                case RIGHT: if (br.left < cr.right - 4 && dx <= 0)  continue; primary = dx;  secondaryAxis = Math.abs(dy); break;
                // Reached only for UP, since press() passes just the four arrow keys here.
                default:    if (br.bottom > cr.top + 4 && dy >= 0)  continue; primary = -dy; secondaryAxis = Math.abs(dx); break;
            }
            if (primary <= 0) continue;
            // Aligned = overlaps the focus on the perpendicular axis (y-range for L/R,
            // x-range for U/D), with a 4 px tolerance.
            boolean aligned = (k == Key.LEFT || k == Key.RIGHT)
                    ? br.bottom > cr.top + 4 && br.top < cr.bottom - 4
                    : br.right > cr.left + 4 && br.left < cr.right - 4;
            if (requireAligned && !aligned) continue;
            // Perpendicular offset weighs 2.5x in the aligned pass, 4x otherwise.
            double score = primary + (requireAligned ? secondaryAxis * 2.5 : secondaryAxis * 4);
            // The strict comparison keeps the earliest node in tree order on a tie.
            if (score < bestScore) { bestScore = score; best = n; }
        }
        Rect target = new Rect();
        if (best != null) best.getBoundsInScreen(target);
        Log.d(TAG, "move " + k + " from " + cr.toShortString() + " "
                + cur.getClassName() + " to " + (best == null ? "-" : target.toShortString()
                + " " + best.getClassName()) + " of " + all.size());
        return best != null && best.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
    }

    /**
     * Collects visible, focusable, enabled nodes in pre-order, up to depth 40.
     */
    private static void collect(AccessibilityNodeInfo n, List<AccessibilityNodeInfo> out, int depth) {
        if (n == null || depth > 40) return;
        if (n.isVisibleToUser() && n.isFocusable() && n.isEnabled()) out.add(n);
        for (int i = 0; i < n.getChildCount(); i++) collect(n.getChild(i), out, depth + 1);
    }
}

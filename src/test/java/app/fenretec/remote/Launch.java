package app.fenretec.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test: starts the app under Robolectric from its launcher
 * activity, as the launcher does, and prints what the screen shows.
 * mvn -q test -Dtest=Launch [-Dlang=bg]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        if (System.getProperty("lang") != null)
            RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putString("lang", System.getProperty("lang")).commit();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        Activity a = Robolectric.buildActivity(c, main).setup().get();
        System.out.println("== " + c.getName());
        for (TextView t : Screen.texts(a.getWindow().getDecorView()))
            if (t.isShown() && t.getText().length() > 0) System.out.println(t.getText());
    }
}

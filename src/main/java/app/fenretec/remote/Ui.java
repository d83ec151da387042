/*
 * Static helpers build the dark-themed widgets used on screen and manage the app's language
 * choice. The color constants feed round and box, ripple wraps those shapes, and key and
 * langButton combine text, ripple and dp into ready clickable views. The language code is kept
 * under "lang" in the private "ui" preferences. lang reads it and falls back to the device
 * language, wrap applies it to a Context, and setLang stores it, informs LocaleManager on API 33
 * and above, then recreates the Activity.
 */
package app.fenretec.remote;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.LocaleList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

final class Ui {
    static final int BG = Color.rgb(10, 10, 10);
    static final int CARD = Color.rgb(17, 17, 17);
    static final int BODY = Color.rgb(10, 10, 10);
    static final int KEY = Color.rgb(23, 23, 23);
    static final int RED = Color.rgb(36, 14, 14);
    static final int ACCENT = Color.WHITE;
    static final int TEXT = Color.rgb(237, 237, 237);
    static final int MUTED = Color.rgb(161, 161, 161);
    static final int LINE = Color.argb(26, 255, 255, 255);
    static final int LINE_STRONG = Color.argb(66, 255, 255, 255);
    static final int RED_LINE = Color.argb(150, 229, 72, 77);
    static final int DARK_TEXT = Color.rgb(10, 10, 10);

    private Ui() {
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to the nearest value; for
     * example, 10 dp at density 2.75 gives 27.5, which rounds to 28.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /**
     * The outline is picked by comparing color values, so any other fill such as KEY, CARD or BODY
     * gets the faint LINE outline.
     */
    static GradientDrawable round(Context c, int fill, float r) {
        // Accent fills get no outline; red fills get a red outline.
        int stroke = fill == ACCENT ? 0 : (fill == RED ? RED_LINE : LINE);
        return box(c, fill, stroke, r);
    }

    static GradientDrawable box(Context c, int fill, int stroke, float r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, r));
        // A stroke of 0 means no outline. The width is at least one pixel even where 1 dp rounds
        // down to 0 on low-density screens.
        if (stroke != 0) g.setStroke(Math.max(1, dp(c, 1)), stroke);
        return g;
    }

    static RippleDrawable ripple(Context c, int fill, float radius) {
        // The ripple is dark on the white accent fill and light on every other fill, with alpha 40
        // of 255.
        int rc = fill == ACCENT ? Color.BLACK : Color.WHITE;
        int rippleColor = Color.argb(40, Color.red(rc), Color.green(rc), Color.blue(rc));
        // With a null mask, the ripple is clipped to the rounded shape from round.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), round(c, fill, radius), null);
    }

    static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }

    static TextView key(Context c, String label, int fill, float sp) {
        // Accent keys get dark text and medium weight so their labels stay readable on white.
        TextView t = text(c, label, sp, fill == ACCENT ? DARK_TEXT : TEXT);
        t.setGravity(Gravity.CENTER);
        t.setBackground(ripple(c, fill, 8));
        if (fill == ACCENT) {
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        t.setClickable(true);
        t.setFocusable(true);
        // Keeps each key at least 48 dp tall, so it stays easy to tap.
        t.setMinHeight(dp(c, 48));
        t.setContentDescription(label);
        return t;
    }

    static void insets(View view) {
        // The original padding is captured once, so each insets callback adds to that base instead
        // of piling insets on top of earlier ones.
        int l = view.getPaddingLeft(), top = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, i) -> {
            v.setPadding(l, top + i.getSystemWindowInsetTop(), r, b + i.getSystemWindowInsetBottom());
            return i;
        });
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ui", Context.MODE_PRIVATE);
    }

    static String lang(Context c) {
        String l = prefs(c).getString("lang", "");
        if (!l.isEmpty()) return l;
        // Without a saved choice, Bulgarian devices get "bg" and every other device language falls
        // back to "en".
        return "bg".equals(Locale.getDefault().getLanguage()) ? "bg" : "en";
    }

    static Context wrap(Context c) {
        String l = prefs(c).getString("lang", "");
        // An empty value means nothing was chosen, so the context keeps its own configuration.
        if (l.isEmpty()) return c;
        Configuration cfg = new Configuration(c.getResources().getConfiguration());
        cfg.setLocales(new LocaleList(new Locale(l)));
        return c.createConfigurationContext(cfg);
    }

    static void setLang(Activity a, String lang) {
        // apply updates the in-memory preferences at once, so reads after recreate see the new
        // code.
        prefs(a).edit().putString("lang", lang).apply();
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager lm = a.getSystemService(LocaleManager.class);
            if (lm != null) lm.setApplicationLocales(LocaleList.forLanguageTags(lang));
        }
        a.recreate();
    }

    static TextView langButton(Activity a) {
        // The button shows the other language's name, and a click switches to that language.
        boolean bg = "bg".equals(lang(a));
        TextView b = text(a, bg ? "English" : "Български", 13, TEXT);
        b.setGravity(Gravity.CENTER);
        b.setBackground(ripple(a, CARD, 6));
        int p = dp(a, 10);
        b.setPadding(p, dp(a, 6), p, dp(a, 6));
        b.setOnClickListener(v -> setLang(a, bg ? "en" : "bg"));
        return b;
    }
}

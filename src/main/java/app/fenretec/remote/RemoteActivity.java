/*
 * A full-screen remote for one saved TV. onCreate looks the TV up by the id extra, builds the
 * whole view tree in code and loads two click sounds; onStart opens a connection through a
 * controller picked by the TV's type, and onStop closes it. Controller callbacks arrive off the
 * main thread and are posted to the ui handler, where they set the ready flag, update the status
 * line and panel dimming, or open the pairing-code dialog. Every key view goes through bind, which
 * gives touch feedback and routes the key to press, and press forwards it only once ready is set.
 */
package app.fenretec.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class RemoteActivity extends Activity implements Controller.Listener
{
	/**
	 * Intent extra holding the id that onCreate passes to Tv.find; a missing or unknown id makes
	 * the activity finish before anything is built.
	 */
	static final String EXTRA_ID = "id";

	/**
	 * Main-thread handler that every Controller.Listener callback posts onto, since status views
	 * and dialogs may only be touched on that thread.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());

	private Tv tv;
	/**
	 * Replaced on each connect and cleared in onStop; press drops keys when it is null.
	 */
	private Controller ctl;
	/**
	 * True only from onReady until the next connect, onStop or non-code error; press reads it on
	 * the main thread.
	 */
	private boolean ready;

	private SoundPool sounds;
	/**
	 * Sample ids from SoundPool.load, picked by click for touch down and up.
	 */
	private int sDown, sUp;

	private TextView status;
	private View panel;
	private LinearLayout numbers;
	/**
	 * Kept so askCode can refuse to open a second dialog while one is showing, and so the show
	 * listener can reach its window.
	 */
	private AlertDialog codeDialog;

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(Ui.wrap(base));
	}

	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		// A null result ends the activity here, so build and every later method can assume tv is
		// set.
		tv = Tv.find(this, getIntent().getStringExtra(EXTRA_ID));
		if (tv == null)
		{
			finish();
			return;
		}
		// Remembers this TV as the last one opened; the header's back arrow overwrites this before
		// finishing.
		Tv.setLast(this, tv.id());
		getWindow().setStatusBarColor(Ui.BG);
		getWindow().setNavigationBarColor(Ui.BG);
		// The view tree is built before onStart calls connect, so status and panel exist before
		// setStatus first runs.
		setContentView(build());

		AudioAttributes attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		// Up to four click sounds may overlap, which covers fast taps and held repeating keys.
		sounds = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attr).build();
		sDown = sounds.load(this, R.raw.click_down, 1);
		sUp = sounds.load(this, R.raw.click_up, 1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Null when onCreate finished early on an unknown TV, because the pool is only built after
		// that check.
		if (sounds != null) sounds.release();
	}

	/** Per-tap sound: one click on down, a quieter one on up. */
	void click(boolean down)
	{
		// Same early-finish case as in onDestroy.
		if (sounds == null) return;
		// Left and right volume are equal, 0.15 on down and 0.07 on up, with priority 1, no loop
		// and normal rate.
		sounds.play(down ? sDown : sUp, down ? 0.15f : 0.07f, down ? 0.15f : 0.07f, 1, 0, 1.0f);
	}

	/** Spring press: tiny dip + shrink on down, spring back on up. */
	void animatePress(View v, boolean down)
	{
		final float d = Ui.dp(this, 2);
		// The null interpolator replaces the overshoot left on the animator by the last release,
		// so the 40 ms dip moves straight without a spring.
		if (down) v.animate().translationY(d).scaleX(.96f).scaleY(.96f).setInterpolator(null).setDuration(40).start();
		else v.animate().translationY(0).scaleX(1f).scaleY(1f)
			.setInterpolator(new OvershootInterpolator(3f)).setDuration(180).start();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Connecting in onStart and closing in onStop keeps the link open only while the activity
		// is visible; coming back starts a fresh connection.
		connect();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// ctl is nulled as well, so a key pressed while stopped is ignored and does not show the
		// not-ready status.
		if (ctl != null) ctl.close();
		ctl = null;
		ready = false;
	}

	private void connect()
	{
		// The reconnect button also calls this, so any old controller is closed first and only one
		// connection stays open.
		if (ctl != null) ctl.close();
		ready = false;
		setStatus(getString(R.string.connecting), false);
		// Only LG and Samsung get the context; any other type falls back to the Android TV
		// controller.
		switch (tv.type)
		{
			case Tv.LG: ctl = new LgController(this, tv); break;
			case Tv.SAMSUNG: ctl = new SamsungController(this, tv); break;
			default: ctl = new AndroidTvController(tv); break;
		}
		ctl.connect(this);
	}

	// --- TV callbacks (off main thread) ---

	@Override
	public void onReady()
	{
		ui.post(() ->
		{
			// Set inside the posted block, on the same thread press reads it from.
			ready = true;
			setStatus(getString(R.string.connected), true);
		});
	}

	@Override
	public void onConfirmOnTv()
	{
		// Only the status text changes; ready keeps its value.
		ui.post(() -> setStatus(getString(R.string.confirm_on_tv), false));
	}

	@Override
	public void onCodeNeeded()
	{
		ui.post(this::askCode);
	}

	@Override
	public void onError(String message)
	{
		ui.post(() ->
		{
			// "code" means a rejected pairing code, which keeps ready as it is; any other message,
			// including Samsung's "unauthorized", clears ready.
			if ("code".equals(message)) setStatus(getString(R.string.wrong_code), false);
			else
			{
				ready = false;
				setStatus(getString(R.string.no_connection), false);
			}
		});
	}

	// --- UI ---

	private void setStatus(String text, boolean ok)
	{
		status.setText(text);
		// Green text when connected, muted text otherwise.
		status.setTextColor(ok ? 0xFF4CC38A : Ui.MUTED);
		// The whole pad panel drops to 55% opacity whenever the state is not ok.
		panel.setAlpha(ok ? 1f : 0.55f);
	}

	private void askCode()
	{
		// Stops a repeated code request from stacking dialogs.
		if (codeDialog != null && codeDialog.isShowing()) return;
		EditText field = new EditText(this);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// At most six characters, forced to upper case as typed.
		field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6), new InputFilter.AllCaps()});
		field.setTextSize(28);
		field.setGravity(Gravity.CENTER);
		field.setLetterSpacing(0.3f);
		// padded container around the field
		FrameLayout box = new FrameLayout(this);
		int px = Ui.dp(this, 24);
		box.setPadding(px, Ui.dp(this, 8), px, 0);
		box.addView(field);
		codeDialog = new AlertDialog.Builder(this).setTitle(R.string.code_title).setMessage(R.string.code_message)
			.setView(box).setPositiveButton(R.string.ok, (d, w) ->
			{
				setStatus(getString(R.string.pairing), false);
				// The text is sent as typed, so it may be empty or shorter than six characters.
				ctl.submitCode(field.getText().toString());
			}).setNegativeButton(R.string.cancel, null).create();
		// show the keyboard as soon as the dialog is up
		codeDialog.setOnShowListener(d ->
		{
			field.requestFocus();
			// Raises the soft keyboard once the dialog window exists, which the field's focus
			// alone may not do.
			codeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		});
		codeDialog.show();
	}

	private void press(Key k)
	{
		// A press with no controller is dropped silently; with a controller that is not ready it
		// only updates the status.
		if (ctl != null && ready) ctl.press(k);
		else if (ctl != null && !ready) setStatus(getString(R.string.not_ready), false);
	}

	// the phone's volume buttons drive the TV's volume
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e)
	{
		// Returning true consumes the key, so the phone's own volume does not change while this
		// screen has focus.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { press(Key.VOL_UP); return true; }
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { press(Key.VOL_DOWN); return true; }
		return super.onKeyDown(keyCode, e);
	}

	private View build()
	{
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Ui.BG);
		Ui.insets(root);

		// header
		LinearLayout head = new LinearLayout(this);
		head.setGravity(Gravity.CENTER_VERTICAL);
		head.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 4));
		TextView back = Ui.text(this, "‹", 34, Ui.TEXT);
		back.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 4));
		back.setContentDescription(getString(R.string.tvs));
		back.setOnClickListener(v ->
		{
			// Clears the remembered TV before leaving, unlike system back, which leaves it set.
			Tv.setLast(this, "");
			finish();
		});
		head.addView(back);
		LinearLayout mid = new LinearLayout(this);
		mid.setOrientation(LinearLayout.VERTICAL);
		TextView name = Ui.text(this, tv.name, 18, Ui.TEXT);
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		mid.addView(name);
		// status and panel are assigned during build, before connect() can post any status.
		mid.addView(status = Ui.text(this, "", 13, Ui.MUTED));
		// Zero width and weight 1 let the name and status fill the space between the back and
		// reconnect arrows; -2 is WRAP_CONTENT.
		head.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
		TextView reco = Ui.text(this, "⟳", 24, Ui.TEXT);
		reco.setPadding(Ui.dp(this, 16), 0, 0, 0);
		reco.setContentDescription(getString(R.string.reconnect));
		reco.setOnClickListener(v -> connect());
		head.addView(reco);
		root.addView(head);

		// the pad scrolls as one unit, top aligned; max-width + center keeps it
		// compact on wide screens
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		FrameLayout holder = new FrameLayout(this);
		int pad16 = Ui.dp(this, 16);
		holder.setPadding(pad16, Ui.dp(this, 8), pad16, pad16);
		scroll.addView(holder);
		// Zero height with weight 1 gives the scroll view all the height left under the header.
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

		LinearLayout p = new LinearLayout(this);
		p.setOrientation(LinearLayout.VERTICAL);
		p.setBackground(Ui.round(this, Ui.BODY, 12));
		int pad20 = Ui.dp(this, 20);
		p.setPadding(pad20, pad20, pad20, pad20);
		// setStatus dims the whole panel, not just the d-pad.
		panel = p;
		// Width is the smaller of 380 dp and the screen minus both 16 dp paddings; at density 1 a
		// 360 px screen gives 328 px, a 600 px screen gives 380 px.
		FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
			Math.min(Ui.dp(this, 380), getResources().getDisplayMetrics().widthPixels - pad16 * 2), -2);
		plp.gravity = Gravity.CENTER_HORIZONTAL;
		holder.addView(p, plp);

		// power • sleep • input • mute
		p.addView(row(
			icon(R.drawable.ic_power, Key.POWER, Ui.RED),
			sleepButton(),
			key(getString(R.string.input), Key.INPUT, Ui.KEY, 15),
			key(getString(R.string.mute), Key.MUTE, Ui.KEY, 15)));

		// d-pad
		DPadView pad = new DPadView(this);
		// D-pad directions use the same press path as every other key, and its click hook uses the
		// same sounds.
		pad.setOnKey(this::press);
		pad.setOnClick(this::click);
		LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
		dlp.topMargin = Ui.dp(this, 20);
		dlp.bottomMargin = Ui.dp(this, 20);
		dlp.leftMargin = dlp.rightMargin = Ui.dp(this, 14);
		p.addView(pad, dlp);

		// back • home • menu
		p.addView(row(
			icon(R.drawable.ic_back, Key.BACK, Ui.KEY),
			icon(R.drawable.ic_home, Key.HOME, Ui.KEY),
			icon(R.drawable.ic_menu, Key.MENU, Ui.KEY)));

		// volume rocker / transport / channel rocker
		LinearLayout rocker = new LinearLayout(this);
		LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
		rlp.topMargin = Ui.dp(this, 14);
		// Weights 1, 1.3 and 1 give the centre transport column 1.3/3.3 of the width, about 39%.
		rocker.addView(rocker("+", Key.VOL_UP, getString(R.string.vol), "−", Key.VOL_DOWN), weight(1));
		// play/pause above rewind • forward
		LinearLayout mbox = new LinearLayout(this);
		mbox.setOrientation(LinearLayout.VERTICAL);
		mbox.addView(icon(R.drawable.ic_playpause, Key.PLAY_PAUSE, Ui.KEY), full());
		LinearLayout strip = row(icon(R.drawable.ic_rewind, Key.REWIND, Ui.KEY), icon(R.drawable.ic_forward, Key.FORWARD, Ui.KEY));
		((LinearLayout.LayoutParams) strip.getLayoutParams()).topMargin = Ui.dp(this, 10);
		// row already set its own LayoutParams, so adding strip without params keeps the 10 dp top
		// margin set just above.
		mbox.addView(strip);
		LinearLayout.LayoutParams mlp = weight(1.3f);
		mlp.leftMargin = mlp.rightMargin = Ui.dp(this, 10);
		rocker.addView(mbox, mlp);
		rocker.addView(rocker("▲", Key.CH_UP, getString(R.string.ch), "▼", Key.CH_DOWN), weight(1));
		p.addView(rocker, rlp);

		// numbers — a collapsible grid behind a toggle
		TextView toggle = Ui.key(this, getString(R.string.numbers), Ui.CARD, 15);
		LinearLayout.LayoutParams ntlp = full();
		ntlp.topMargin = Ui.dp(this, 14);
		p.addView(toggle, ntlp);
		numbers = new LinearLayout(this);
		numbers.setOrientation(LinearLayout.VERTICAL);
		numbers.setVisibility(View.GONE);
		// Key labels come from each Key's lg field; 0 is added below as its own row.
		final Key[][] rows = {{Key.N1, Key.N2, Key.N3}, {Key.N4, Key.N5, Key.N6}, {Key.N7, Key.N8, Key.N9}};
		for (Key[] r : rows)
			numbers.addView(row(
				key(r[0].lg, r[0], Ui.KEY, 18),
				key(r[1].lg, r[1], Ui.KEY, 18),
				key(r[2].lg, r[2], Ui.KEY, 18)));
		// 0 under the middle, with blank cells either side
		numbers.addView(row(new View(this), key("0", Key.N0, Ui.KEY, 18), new View(this)));
		p.addView(numbers);
		// The grid starts GONE; each tap flips it between GONE and VISIBLE.
		toggle.setOnClickListener(v ->
			numbers.setVisibility(numbers.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
		return root;
	}

	private LinearLayout.LayoutParams weight(float w)
	{
		// Zero width with a weight, so cells share the row in the ratio of their weights.
		return new LinearLayout.LayoutParams(0, -2, w);
	}

	private LinearLayout.LayoutParams full()
	{
		return new LinearLayout.LayoutParams(-1, -2);
	}

	private LinearLayout row(View... views)
	{
		LinearLayout r = new LinearLayout(this);
		LinearLayout.LayoutParams lp = full();
		// Each row sits 10 dp below the one above.
		lp.topMargin = Ui.dp(this, 10);
		r.setLayoutParams(lp);
		for (int i = 0; i < views.length; i++)
		{
			LinearLayout.LayoutParams wlp = weight(1);
			// Gaps go only between cells, so the outer cells stay flush with the panel's padding.
			if (i > 0) wlp.leftMargin = Ui.dp(this, 10);
			r.addView(views[i], wlp);
		}
		return r;
	}

	private TextView key(String label, final Key k, int color, float sp)
	{
		TextView t = Ui.key(this, label, color, sp);
		bind(t, k, true);
		return t;
	}

	private ImageView icon(int res, final Key k, int color)
	{
		ImageView v = new ImageView(this);
		v.setImageResource(res);
		v.setScaleType(ImageView.ScaleType.CENTER);
		v.setBackground(Ui.ripple(this, color, 8));
		v.setMinimumHeight(Ui.dp(this, 52));
		// The enum constant's name is the spoken description.
		v.setContentDescription(k.name());
		bind(v, k, true);
		return v;
	}

	// the sleep button in the pad's opening row; while a timer runs for this TV
	// it counts down in place, a tap opens the sleep menu
	private TextView sleepButton()
	{
		final TextView v = new TextView(this);
		v.setGravity(Gravity.CENTER);
		v.setTextColor(Ui.TEXT);
		v.setTextSize(15);
		v.setMinimumHeight(Ui.dp(this, 52));
		v.setBackground(Ui.ripple(this, Ui.KEY, 8));
		v.setOnClickListener(b -> sleepDialog());
		// tick — read the live timer state each second
		v.post(new Runnable()
		{
			public void run()
			{
				// Counts down only when the pending timer belongs to this TV; otherwise left is 0
				// and the short label shows.
				long left = tv != null && tv.id().equals(SleepService.tvId) ? SleepService.at - System.currentTimeMillis() : 0;
				if (left > 0)
				{
					// Rounds up to whole seconds: 1500 ms left gives 2, and 1 ms gives 1, so 0:00
					// never shows while time remains.
					long s = (left + 999) / 1000;
					// 3725 s shows as 1:02:05, and 125 s as 2:05.
					v.setText(s >= 3600 ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
						: String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60));
				}
				else v.setText(R.string.sleep_short);
				// Re-posts itself each second for as long as the activity lives.
				v.postDelayed(this, 1000);
			}
		});
		return v;
	}

	// timer choices in minutes, plus "off" while a timer for this TV is pending
	private void sleepDialog()
	{
		final int[] mins = {15, 30, 45, 60, 90, 120};
		// An off entry is offered only when the timer belongs to this TV and lies in the future.
		boolean active = tv.id().equals(SleepService.tvId) && SleepService.at > System.currentTimeMillis();
		String[] items = new String[mins.length + (active ? 1 : 0)];
		for (int i = 0; i < mins.length; i++) items[i] = mins[i] + " " + getString(R.string.sleep_min);
		if (active) items[mins.length] = getString(R.string.sleep_off);
		// Tapping a minute entry passes its minutes; the extra off entry, at index mins.length,
		// passes 0.
		new AlertDialog.Builder(this).setTitle(R.string.sleep_title)
			.setItems(items, (d, w) ->
				SleepService.set(this, tv, w < mins.length ? mins[w] : 0)).show();
	}

	private View rocker(String up, final Key kUp, String mid, String dn, final Key kDn)
	{
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		box.setBackground(Ui.round(this, Ui.KEY, 8));
		// a ripple bounded to the button's own half
		TextView b1 = key(up, kUp, Ui.KEY, 22);
		// The rounded shape is the ripple's content, so the ripple stays inside this half of the
		// rocker.
		b1.setBackground(new RippleDrawable(
			ColorStateList.valueOf(0x28FFFFFF), null, Ui.round(this, Ui.KEY, 8)));
		b1.setMinHeight(Ui.dp(this, 56));
		box.addView(b1, full());
		TextView lab = Ui.text(this, mid, 12, Ui.MUTED);
		lab.setGravity(Gravity.CENTER);
		box.addView(lab, full());
		TextView b2 = key(dn, kDn, Ui.KEY, 22);
		b2.setBackground(new RippleDrawable(
			ColorStateList.valueOf(0x28FFFFFF), null, Ui.round(this, Ui.KEY, 8)));
		b2.setMinHeight(Ui.dp(this, 56));
		box.addView(b2, full());
		return box;
	}

	// Every key fires once on touch down; the volume and channel keys then
	// repeat while held.
	private void bind(View v, final Key k, boolean animate)
	{
		// Only the volume and channel keys repeat while held.
		final boolean repeats = k == Key.VOL_UP || k == Key.VOL_DOWN || k == Key.CH_UP || k == Key.CH_DOWN;
		final Runnable loop = new Runnable()
		{
			public void run()
			{
				press(k);
				// Once started, the loop re-posts itself every 160 ms until ACTION_UP or
				// ACTION_CANCEL removes it.
				v.postDelayed(this, 160);
			}
		};
		v.setOnTouchListener((view, e) ->
		{
			switch (e.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					view.setPressed(true);
					view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
					vibrate(45);
					click(true);
					if (animate) animatePress(view, true);
					press(k);
					// The first repeat waits 450 ms; a 1 s hold sends presses at 0, 450, 610, 770
					// and 930 ms, five in all.
					if (repeats) v.postDelayed(loop, 450);
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					view.setPressed(false);
					// Removing the loop here is the only thing that stops the repeat, so a lost UP
					// or CANCEL would keep it going.
					v.removeCallbacks(loop);
					click(false);
					if (animate) animatePress(view, false);
					return true;
			}
			// Other actions, such as moves, are consumed too, so the view keeps the whole gesture.
			return true;
		});
	}

	// short one-shot buzz for a key press
	void vibrate(int ms)
	{
		try
		{
			Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vb != null && vb.hasVibrator())
			{
				// From API 26 the buzz uses amplitude 180 on the 1 to 255 scale; older versions
				// only take a duration.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					vb.vibrate(VibrationEffect.createOneShot(ms, 180));
				else vb.vibrate(ms);
			}
		}
		catch (Exception ignored) {}
	}
}

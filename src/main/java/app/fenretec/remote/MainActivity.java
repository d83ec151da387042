package app.fenretec.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Start screen: the saved TVs, adding and removing one, and the language button. On a fresh start
 * the last TV opened is opened again.
 */
public class MainActivity extends Activity
{
	private static final String[] TYPES = {Tv.ANDROID, Tv.LG, Tv.SAMSUNG};

	private LinearLayout list;

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(Ui.wrap(base));
	}

	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		getWindow().setStatusBarColor(Ui.BG);
		getWindow().setNavigationBarColor(Ui.BG);
		setContentView(build());
		String last = Tv.lastId(this);
		if (b == null && !last.isEmpty()) open(last);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		refresh();
	}

	private void open(String id)
	{
		startActivity(new Intent(this, RemoteActivity.class).putExtra(RemoteActivity.EXTRA_ID, id));
	}

	private View build()
	{
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Ui.BG);
		int pad16 = Ui.dp(this, 16);
		root.setPadding(pad16, pad16, pad16, pad16);
		Ui.insets(root);

		LinearLayout head = new LinearLayout(this);
		head.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout titles = new LinearLayout(this);
		titles.setOrientation(LinearLayout.VERTICAL);
		titles.addView(Ui.text(this, getString(R.string.my_tvs), 24, Ui.TEXT));
		titles.addView(Ui.text(this, getString(R.string.subtitle), 13, Ui.MUTED));
		head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
		head.addView(Ui.langButton(this));
		root.addView(head);

		ScrollView scroll = new ScrollView(this);
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, 0, 1);
		slp.topMargin = pad16;
		root.addView(scroll, slp);

		TextView add = Ui.key(this, getString(R.string.add), Ui.ACCENT, 16);
		add.setOnClickListener(v -> addDialog());
		root.addView(add, new LinearLayout.LayoutParams(-1, -2));
		return root;
	}

	private void refresh()
	{
		list.removeAllViews();
		for (Tv tv : Tv.load(this))
		{
			LinearLayout row = new LinearLayout(this);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setBackground(Ui.ripple(this, Ui.CARD, 10));
			int p = Ui.dp(this, 14);
			row.setPadding(p, p, p, p);
			LinearLayout text = new LinearLayout(this);
			text.setOrientation(LinearLayout.VERTICAL);
			text.addView(Ui.text(this, tv.name, 17, Ui.TEXT));
			text.addView(Ui.text(this, tv.typeLabel() + " · " + tv.host, 13, Ui.MUTED));
			row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
			TextView remove = Ui.text(this, "✕", 18, Ui.MUTED);
			remove.setPadding(p, 0, 0, 0);
			remove.setContentDescription(getString(R.string.remove));
			remove.setOnClickListener(v ->
			{
				Tv.remove(this, tv);
				refresh();
			});
			row.addView(remove);
			row.setOnClickListener(v -> open(tv.id()));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
			lp.bottomMargin = Ui.dp(this, 10);
			list.addView(row, lp);
		}
		if (list.getChildCount() == 0) list.addView(Ui.text(this, getString(R.string.no_tvs), 15, Ui.MUTED));
	}

	private void addDialog()
	{
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		int px = Ui.dp(this, 24);
		form.setPadding(px, Ui.dp(this, 8), px, 0);
		form.addView(Ui.text(this, getString(R.string.choose_type), 13, Ui.MUTED));
		RadioGroup types = new RadioGroup(this);
		for (int i = 0; i < TYPES.length; i++)
		{
			RadioButton r = new RadioButton(this);
			r.setId(i + 1);
			r.setText(new Tv(TYPES[i], "", "").typeLabel());
			types.addView(r);
		}
		types.check(1);
		form.addView(types);
		EditText host = new EditText(this);
		host.setHint(R.string.address);
		host.setSingleLine(true);
		host.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		form.addView(host);
		EditText name = new EditText(this);
		name.setHint(R.string.add_hint);
		name.setSingleLine(true);
		form.addView(name);
		AlertDialog d = new AlertDialog.Builder(this).setTitle(R.string.add_title).setView(form)
			.setPositiveButton(R.string.save, null).setNegativeButton(R.string.cancel, null).show();
		// set after show, so that an empty address keeps the dialog open
		d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
		{
			String h = host.getText().toString().trim();
			if (h.isEmpty())
			{
				host.setError(getString(R.string.address));
				return;
			}
			Tv tv = new Tv(TYPES[types.getCheckedRadioButtonId() - 1], h, name.getText().toString().trim());
			if (tv.name.isEmpty()) tv.name = tv.typeLabel();
			// the Android TV client identity is kept with the TV, so its pairing lasts
			if (Tv.ANDROID.equals(tv.type)) tv.key = AndroidTvController.identity();
			Tv.put(this, tv);
			d.dismiss();
			refresh();
		});
	}
}

// Stand-in for the Glass Development Kit (not served by any registry): builds a card view in code
// (icon, main text, footnote) laid out for its Layout.
package com.google.android.glass.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CardBuilder {

	/**
	 * Only three layouts are defined in this stub, unlike the Glass Development Kit's CardBuilder,
	 * which also has layouts such as COLUMNS, CAPTION and TITLE.
	 */
	public enum Layout {
		ALERT, MENU, TEXT
	}

	private final Context context;
	private final Layout layout;
	private CharSequence text, footnote;
	private int icon;

	public CardBuilder(Context context, Layout layout) {
		this.context = context;
		this.layout = layout;
	}

	public CardBuilder setText(CharSequence text) {
		this.text = text;
		return this;
	}

	public CardBuilder setText(int resId) {
		return setText(context.getText(resId));
	}

	public CardBuilder setFootnote(CharSequence footnote) {
		this.footnote = footnote;
		return this;
	}

	public CardBuilder setFootnote(int resId) {
		return setFootnote(context.getText(resId));
	}

	public CardBuilder setIcon(int resId) {
		icon = resId;
		return this;
	}

	public static int getViewTypeCount() {
		return Layout.values().length;
	}

	public int getItemViewType() {
		return layout.ordinal();
	}

	public View getView() {
		return getView(null, null);
	}

	/** Fills convertView when it is a card of the same layout, else a new card. */
	public View getView(View convertView, ViewGroup parent) {
		LinearLayout card = convertView != null && convertView.getTag() == layout ? (LinearLayout) convertView : newCard();
		ImageView iconView = (ImageView) card.getChildAt(0);
		iconView.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
		if (icon != 0) iconView.setImageResource(icon);
		((TextView) card.getChildAt(1)).setText(text);
		((TextView) card.getChildAt(2)).setText(footnote);
		return card;
	}

	private LinearLayout newCard() {
		int gravity = layout == Layout.TEXT ? Gravity.START | Gravity.TOP : Gravity.CENTER;
		LinearLayout card = new LinearLayout(context);
		card.setTag(layout);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setGravity(Gravity.CENTER_HORIZONTAL);
		card.setBackgroundColor(Color.BLACK);
		card.setPadding(40, 30, 40, 20);
		card.addView(new ImageView(context), new LinearLayout.LayoutParams(150, 150));
		card.addView(textView(layout == Layout.TEXT ? 44 : 36, Color.WHITE, gravity),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		card.addView(textView(24, Color.GRAY, gravity & Gravity.HORIZONTAL_GRAVITY_MASK),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return card;
	}

	private TextView textView(int sizePx, int color, int gravity) {
		TextView view = new TextView(context);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
		view.setTextColor(color);
		view.setGravity(gravity);
		return view;
	}
}

// Stand-in for the Glass Development Kit (not served by any registry): shows the selected card of
// its adapter as its one child; while active, touchpad swipes move the selection and a tap clicks it.
package com.google.android.glass.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.glass.touchpad.Gesture;
import com.google.android.glass.touchpad.GestureDetector;

/**
 * Holds only the selected card as its single child and jumps straight to a new selection, so
 * neighbouring cards are never drawn and no scrolling motion is shown, unlike the Glass
 * Development Kit's view.
 */
public class CardScrollView extends AdapterView<CardScrollAdapter> {

	public enum Animation {
		INSERTION
	}

	private final GestureDetector detector;
	private CardScrollAdapter adapter;
	private View card;
	private int cardType = -1;
	private int selected;
	private boolean active;

	public CardScrollView(Context context) {
		super(context);
		detector = new GestureDetector(context).setBaseListener(this::onGesture);
	}

	public void activate() {
		active = true;
		showCard();
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public void deactivate() {
		active = false;
	}

	/** Shows the card at position, which the adapter has just gained; no animation is drawn. */
	public void animate(int position, Animation animation) {
		setSelection(position);
	}

	@Override
	public CardScrollAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(CardScrollAdapter adapter) {
		this.adapter = adapter;
		selected = 0;
		card = null;
		showCard();
	}

	@Override
	public View getSelectedView() {
		return card;
	}

	@Override
	public int getSelectedItemPosition() {
		return adapter == null || adapter.getCount() == 0 ? INVALID_POSITION : selected;
	}

	@Override
	public void setSelection(int position) {
		selected = position;
		showCard();
	}

	private void showCard() {
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) {
			card = null;
		} else {
			selected = Math.max(0, Math.min(selected, count - 1));
			int type = adapter.getItemViewType(selected);
			card = adapter.getView(selected, type == cardType ? card : null, this);
			cardType = type;
			addViewInLayout(card, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
		}
		requestLayout();
		invalidate();
	}

	private boolean onGesture(Gesture gesture) {
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) return false;
		switch (gesture) {
		case TAP:
			return performItemClick(card, selected, adapter.getItemId(selected));
		case SWIPE_LEFT:
		case SWIPE_RIGHT:
			int next = selected + (gesture == Gesture.SWIPE_RIGHT ? 1 : -1);
			if (next >= 0 && next < count) setSelection(next);
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return active && detector.onMotionEvent(event) || super.onGenericMotionEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (card != null) {
			card.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (card != null) card.layout(0, 0, right - left, bottom - top);
	}
}

// Stand-in for the Glass Development Kit (not served by any registry): turns one touchpad stroke
// (down ... up) into a Gesture and hands it to the base listener.
package com.google.android.glass.touchpad;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class GestureDetector {

	public interface BaseListener {
		boolean onGesture(Gesture gesture);
	}

	private final int slop;
	private BaseListener listener;
	private float downX, downY;
	private boolean tracking;

	public GestureDetector(Context context) {
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public GestureDetector setBaseListener(BaseListener listener) {
		this.listener = listener;
		return this;
	}

	/** True while a stroke is tracked, and at its end when the listener took the gesture. */
	public boolean onMotionEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tracking = true;
			return true;
		case MotionEvent.ACTION_MOVE:
			return tracking;
		case MotionEvent.ACTION_UP:
			if (!tracking) return false;
			tracking = false;
			float dx = event.getX() - downX, dy = event.getY() - downY;
			Gesture gesture;
			if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) gesture = Gesture.TAP;
			else if (Math.abs(dx) >= Math.abs(dy)) gesture = dx > 0 ? Gesture.SWIPE_RIGHT : Gesture.SWIPE_LEFT;
			else if (dy > 0) gesture = Gesture.SWIPE_DOWN;
			else return false;
			return listener != null && listener.onGesture(gesture);
		default:
			tracking = false;
			return false;
		}
	}
}

// Stand-in for the Glass Development Kit (not served by any registry): draws determinate,
// indeterminate or scroller progress as a thin bar along the bottom of the given view (its overlay).
package com.google.android.glass.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Draws every kind of progress as one static bar in the view's overlay. The indeterminate bar is a
 * fixed middle segment and never moves, unlike the Glass Development Kit's. The Scroller returned
 * here has no methods at all.
 */
public class Slider {

	private static final int BAR_HEIGHT = 8;

	private final View view;
	private final Bar bar = new Bar();

	private Slider(View view) {
		this.view = view;
		view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> bar.setBounds(0, 0, r - l, b - t));
	}

	public static Slider from(View view) {
		return new Slider(view);
	}

	public Determinate startDeterminate(int max, float position) {
		return new Determinate(max, position);
	}

	public Indeterminate startIndeterminate() {
		show(0.375f, 0.625f);
		return new Indeterminate();
	}

	public Scroller startScroller(int max, float position) {
		int cards = Math.max(1, max);
		show(position / cards, (position + 1) / cards);
		return new Scroller();
	}

	private void show(float from, float to) {
		bar.from = from;
		bar.to = to;
		bar.setBounds(0, 0, view.getWidth(), view.getHeight());
		// A view group without background is otherwise drawn by its parent without its overlay.
		view.setWillNotDraw(false);
		view.getOverlay().remove(bar);
		view.getOverlay().add(bar);
	}

	private void hide() {
		view.getOverlay().remove(bar);
	}

	public class Determinate {

		private final float max;
		private float position;

		Determinate(int max, float position) {
			this.max = Math.max(1, max);
			this.position = position;
		}

		public void show() {
			Slider.this.show(0, position / max);
		}

		/** May be called from any thread. */
		public void setPosition(float position) {
			this.position = position;
			bar.to = position / max;
			view.postInvalidate();
		}

		public void hide() {
			Slider.this.hide();
		}
	}

	public class Indeterminate {

		public void hide() {
			Slider.this.hide();
		}
	}

	public class Scroller {
	}

	private static class Bar extends Drawable {

		private final Paint paint = new Paint();
		volatile float from, to;

		Bar() {
			paint.setColor(0xFF34A7FF);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			canvas.drawRect(b.left + b.width() * from, b.bottom - BAR_HEIGHT, b.left + b.width() * to, b.bottom, paint);
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
			paint.setColorFilter(filter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}

/*
 * Draws a page preview bitmap set from outside, or nothing while none is set. Setting the bitmap
 * does not redraw, so callers invalidate afterwards, as PageView.invalidatePageSurfaceView does.
 */
package com.torrofen.printglass.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class PageSurfaceView extends View {

    private Bitmap bitmap;

    public PageSurfaceView(Context context) {
        super(context);
    }

    public PageSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (bitmap != null) {
            // Offset by the view's position in its parent, so the bitmap is placed at the parent's
            // origin and this view shows the part lying under its own bounds.
            canvas.drawBitmap(bitmap, -getLeft(), -getTop(), null);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void clearBitmap() {
        this.bitmap = null;
    }

}

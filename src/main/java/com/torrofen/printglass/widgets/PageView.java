/*
 * Shows one preview page: a paper container sized to the page and a PageSurfaceView that draws the
 * rendered bitmap. setPage first stops the previous page's render, then starts one through
 * RenderManager for the current page number and size. When it completes, setPreviewBitmap stores
 * the bitmap and any new paper size. invalidatePageSurfaceView then applies that size and redraws.
 */
package com.torrofen.printglass.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrofen.printglass.R;
import com.torrofen.printglass.utils.RenderManager;
import com.torrofen.printglass.utils.RenderTask;
import com.torrofen.printservice.IPage;

public class PageView extends LinearLayout {
    
    /**
     * -1 means no page has been set yet, so setPage has no earlier render to stop.
     */
    private int pageNum = -1;
    private int width;
    private int height;
    private PageSurfaceView surfaceView;
    private ViewGroup paperView;
    private ViewGroup.LayoutParams newParams;
    private RenderTask renderTask;

    public PageView(Context context, int pageNum, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_preview, this);
        paperView = (ViewGroup) findViewById(R.id.item_paper);
        ViewGroup.LayoutParams params = paperView.getLayoutParams();
        params.width = width;
        params.height = height;
        paperView.setLayoutParams(params);
        surfaceView = (PageSurfaceView) findViewById(R.id.item_surface);
        surfaceView.setDrawingCacheEnabled(false);
    }

    public void setPage(IPage pagePicture, int pageNum) {
        // Setting the same page again starts a fresh render without stopping the old one.
        if (this.pageNum != -1 && this.pageNum != pageNum) {
            RenderManager.stopRender(renderTask, this.pageNum);
        }
        // Set before startRender, which reads the page number from this view.
        this.pageNum = pageNum;
        renderTask = RenderManager.startRender(this, pagePicture);
    }

    public int getPageNum() {
        return pageNum;
    }

    public void invalidatePageSurfaceView() {
        if (newParams != null) {
            int currentLeft = getLeft();
            int prevWidth = paperView.getWidth();
            int prevHeight = paperView.getHeight();
            // paperView's width and height are still the laid-out ones here. newParams is the same
            // LayoutParams object that setPreviewBitmap already changed, so this compares the old
            // size with the new.
            if (prevWidth != newParams.width || prevHeight != newParams.height) {
                paperView.setLayoutParams(newParams);
                if (currentLeft < 0) {
                    // E.g. going from 360x640 to 640x360 paper gives -280, moving the view 280
                    // pixels left.
                    int move = prevWidth - prevHeight;
                    offsetLeftAndRight(move);
                }
            }
            newParams = null;
        }
        surfaceView.invalidate();
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        ViewGroup.LayoutParams params = paperView.getLayoutParams();
        // Runs on the render worker thread via RenderManager.handleState. The params are changed
        // in place, but setLayoutParams is only called later by invalidatePageSurfaceView on the
        // main thread.
        if (params.width != bitmap.getWidth() || params.height != bitmap.getHeight()) {
            params.width = bitmap.getWidth();
            params.height = bitmap.getHeight();
            newParams = params;
        }
        surfaceView.setPreviewBitmap(bitmap);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Replaces the constructor's size with the laid-out one, which later renders use as their
        // target size.
        width = getWidth();
        height = getHeight();
    }

    public int getViewWidth() {
        return width;
    }

    public int getViewHeight() {
        return height;
    }

}

/*
 * Renders one page preview as a reusable Runnable. initRenderTask fills the task from a page view.
 * run then looks the page up in the manager's image cache, or draws the page's Picture into a new
 * ARGB bitmap sized to the view. The finally block always reports the outcome through
 * RenderManager.handleState. Instances are reused after recycle, and initRenderTask or run writes
 * every field again.
 */
package com.torrofen.printglass.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printglass.Kernel;
import com.torrofen.printglass.PrintGlass;
import com.torrofen.printglass.widgets.PageView;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.core.Driver;

import java.lang.ref.WeakReference;

public class RenderTask implements Runnable {

    /**
     * Static, so all tasks share it; each initRenderTask sets it again, and getCurrentThread locks
     * on it.
     */
    private static RenderManager sRenderManager;

    /**
     * Held weakly so a queued or running render does not keep a discarded view alive; getPageView
     * then returns null.
     */
    private WeakReference<PageView> pageViewReference;
    private IPage pagePicture;
    private int pageNum;
    private Bitmap previewBitmap;
    private int targetWidth;
    private int targetHeight;
    public Thread mCurrentThread;

    /**
     * Page number and size are read from the view now, at queue time, so later changes to the view
     * do not affect this render.
     */
    public void initRenderTask(RenderManager renderManager, PageView pageView, IPage pagePicture) {
        RenderTask.sRenderManager = renderManager;
        this.pageViewReference = new WeakReference<PageView>(pageView);
        this.pagePicture = pagePicture;
        this.pageNum = pageView.getPageNum();
        this.targetWidth = pageView.getViewWidth();
        this.targetHeight = pageView.getViewHeight();
    }

    /**
     * Page number, size and the manager stay set here; the next initRenderTask overwrites them.
     */
    public void recycle() {
        if (pageViewReference != null) {
            pageViewReference.clear();
            pageViewReference = null;
        }
        pagePicture = null;
        previewBitmap = null;
    }

    public int getPageNum() {
        return pageNum;
    }

    public PageView getPageView() {
        return pageViewReference != null ? pageViewReference.get() : null;
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public Thread getCurrentThread() {
        synchronized (sRenderManager) {
            return mCurrentThread;
        }
    }

    @Override
    public void run() {
        boolean fromCache;
        // Background priority keeps renders from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mCurrentThread = Thread.currentThread();

        // A cache hit skips drawing entirely and is reported as TASK_COMPLETED_FROM_CACHE.
        previewBitmap = sRenderManager.imageCache.getBitmapFromCache(String.valueOf(getPageNum()));
        fromCache = previewBitmap != null;
        
        try {
            // Returning here still runs the finally block, which reports failure unless the cache
            // already supplied a bitmap.
            if (Thread.interrupted()) return;
            if (!fromCache && pagePicture != null) {
                Picture picture = pagePicture.getPicture();
                if (picture != null) {
                    // Swap target dimensions to match the picture orientation
                    int tmpTargetWidth = targetWidth;
                    int tmpTargetHeigth = targetHeight;
                    // Swaps when one side is landscape and the other is not, e.g. a 640x360 target
                    // with a 612x792 picture gives a 360x640 bitmap.
                    if ((targetWidth > targetHeight) != (picture.getWidth() > picture.getHeight())) {
                        tmpTargetWidth = targetHeight;
                        tmpTargetHeigth = targetWidth;
                    } else {
                        tmpTargetWidth = targetWidth;
                        tmpTargetHeigth = targetHeight;
                    }

                    int tried = 0;
                    // Up to three allocation attempts. After each OutOfMemoryError memory is freed
                    // through Kernel, and the second failure also clears external allocations.
                    // After the third failure the loop ends with no bitmap, so the task reports
                    // TASK_FAILED.
                    while (tried < 3) {
                        try {
                            if (Thread.interrupted()) {
                                return;
                            }
                            previewBitmap = Bitmap.createBitmap(tmpTargetWidth, tmpTargetHeigth, Bitmap.Config.ARGB_8888);
                        } catch (OutOfMemoryError e) {
                            Kernel.freeMem();
                            if (tried == 1) {
                                Kernel.clearExternalBytesAllocated();
                            } else if (tried == 2) {
                                previewBitmap = null;
                            }
                            tried++;
                            continue;
                        }
                        // Reached only when createBitmap succeeded.
                        break;
                    }
                    if (previewBitmap != null) {
                        // Draw bitmap
                        Canvas canvas = new Driver.PCanvas(previewBitmap);
                        // The picture is drawn into the whole bitmap area given by the possibly
                        // swapped size.
                        canvas.drawPicture(picture, new Rect(0, 0, tmpTargetWidth, tmpTargetHeigth));
                    }
                }
            }
        }catch (Exception e) {
                PrintGlass.reports.reportThrowable(e);
                e.printStackTrace();
        }
        finally {
            
            // Cleared before the result is reported, since the task may be reused as soon as it is.
            mCurrentThread = null;
            // Once out of the started set, cancelAll no longer sees this task.
            sRenderManager.mStartedTasks.remove(this);
            if (previewBitmap == null) {
                sRenderManager.handleState(this, RenderManager.TASK_FAILED);
            } else {
                if (fromCache) {
                    sRenderManager.handleState(this, RenderManager.TASK_COMPLETED_FROM_CACHE);
                } else {
                    sRenderManager.handleState(this, RenderManager.TASK_COMPLETED);
                }
            }
            
            // Clears any interrupt that arrived after the last check. Otherwise the pooled worker
            // thread would carry it into the next task, whose first interrupt check would make it
            // return at once.
            Thread.interrupted();

        }
    }

}

/*
 * Renders page previews off the main thread and hands them to page views. startRender reuses a
 * recycled RenderTask or makes a new one, adds it to the started set and queues it on a fixed pool
 * with one thread per processor. When a task finishes, it calls handleState from its worker
 * thread. handleState caches fresh bitmaps, gives the bitmap to the view and posts to a
 * main-looper handler, which redraws the view and returns the task for reuse. stopRender and
 * cancelAll interrupt running tasks and remove queued ones while holding the manager's lock, the
 * same lock RenderTask.getCurrentThread takes.
 */
package com.torrofen.printglass.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printglass.PrintGlass;
import com.torrofen.printglass.widgets.PageView;
import com.torrofen.printservice.IPage;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RenderManager {

    /**
     * Result codes passed from RenderTask to handleState and reused as Message.what for the
     * main-thread handler.
     */
    static final int TASK_COMPLETED = 1;
    static final int TASK_COMPLETED_FROM_CACHE = 2;
    static final int TASK_FAILED = 3;

    /**
     * Set once by the static initializer below, so every static method works on the same instance.
     */
    private static RenderManager sInstance = null;
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int KEEP_ALIVE_TIME = 5;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private final BlockingQueue<Runnable> mRenderWorkQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Finished tasks that recycleTask offers back; startRender polls here before allocating a new
     * task.
     */
    private final BlockingQueue<RenderTask> mRenderTaskQueue = new LinkedBlockingQueue<RenderTask>();
    /**
     * Tasks from startRender until their run ends, queued or running, which cancelAll stops.
     */
    final Set<RenderTask> mStartedTasks = Collections.newSetFromMap(new ConcurrentHashMap<RenderTask, Boolean>());
    /**
     * Core and maximum size are both the processor count and the work queue is unbounded, so extra
     * renders wait in the queue rather than starting more threads or being rejected.
     */
    private final ThreadPoolExecutor mRenderThreadPool = new ThreadPoolExecutor(
            NUMBER_OF_CORES,
            NUMBER_OF_CORES,
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT,
            mRenderWorkQueue);
    
    /**
     * Keyed by the page number as a decimal string, e.g. "7", both here in handleState and in
     * RenderTask.run.
     */
    public ImageCache imageCache = new ImageCache(PrintGlass.getContext());

    static {
        sInstance = new RenderManager();
    }

    private RenderManager() {

    }

    public static RenderManager getInstance() {
        return sInstance;
    }

    /**
     * The task reads the view's page number and size at this point, so the caller must set the new
     * page number before calling.
     */
    public static RenderTask startRender(PageView pageView, IPage pagePicture) {
        RenderTask renderTask = sInstance.mRenderTaskQueue.poll();
        if (renderTask == null) {
            renderTask = new RenderTask();
        }
        renderTask.initRenderTask(sInstance, pageView, pagePicture);
        sInstance.mStartedTasks.add(renderTask);
        sInstance.mRenderThreadPool.execute(renderTask);
        return renderTask;
    }

    /**
     * Does nothing unless the task still belongs to pageNum, so a task already reused for another
     * page is left alone. An interrupted running task stops at its next interrupt check and still
     * reports through handleState. remove only succeeds for a task still waiting in the pool's
     * queue; only then is it dropped from the started set here, because a task that ran removes
     * itself.
     */
    public static void stopRender(RenderTask renderTask, int pageNum) {
        if (renderTask != null && renderTask.getPageNum() == pageNum) {
            synchronized (sInstance) {
                Thread thread = renderTask.getCurrentThread();
                if (thread != null) thread.interrupt();
            }
            if (sInstance.mRenderThreadPool.remove(renderTask)) {
                sInstance.mStartedTasks.remove(renderTask);
            }
        }
    }

    public static void cancelAll() {
        // Queued renders are taken off the pool and recycled first, so that no interrupted thread
        // takes one up; then the running renders are interrupted.
        RenderTask[] taskArray = sInstance.mStartedTasks.toArray(new RenderTask[0]);
        int taskArraylen = taskArray.length;
        synchronized (sInstance) {
            for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {
                // remove returns true only for a task no worker has taken yet, so only those can
                // be recycled at once; the rest are running or already done.
                if (sInstance.mRenderThreadPool.remove(taskArray[taskArrayIndex])) {
                    sInstance.mStartedTasks.remove(taskArray[taskArrayIndex]);
                    sInstance.recycleTask(taskArray[taskArrayIndex]);
                }
            }
            for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {
                // A task that has finished its run has cleared this field, so only renders still
                // running are interrupted.
                Thread thread = taskArray[taskArrayIndex].mCurrentThread;
                if (thread != null) thread.interrupt();
            }
        }
    }

    /**
     * Clears the task's page and bitmap references and queues it for reuse; the task should no
     * longer be running or waiting in the pool.
     */
    public void recycleTask(RenderTask renderTask) {
        renderTask.recycle();
        mRenderTaskQueue.offer(renderTask);
    }

    /**
     * Callback for render task
     * @param renderTask
     * @param state
     */
    public void handleState(RenderTask renderTask, int state) {
        // Runs on the worker thread that finished the render.
        switch(state) {
            // Only a fresh render is written to the cache; a cache hit takes the next case, so the
            // same bitmap is not stored again.
            case TASK_COMPLETED: {
                imageCache.addBitmapToCache(String.valueOf(renderTask.getPageNum()), renderTask.getPreviewBitmap());
                setPreviewBitmap(renderTask);
                mHandler.obtainMessage(state, renderTask).sendToTarget();
                break;
            }
            case TASK_COMPLETED_FROM_CACHE: {
                setPreviewBitmap(renderTask);
                // Sent as TASK_COMPLETED because the handler treats both outcomes alike: it
                // redraws the view and recycles the task.
                mHandler.obtainMessage(TASK_COMPLETED, renderTask).sendToTarget();
                break;
            }
            default: {
                mHandler.obtainMessage(state, renderTask).sendToTarget();
                break;
            }
        }
    }

    /**
     * Sets preview bitmap to target PageView
     * @param renderTask
     */
    private void setPreviewBitmap(RenderTask renderTask) {
        PageView pageView = renderTask.getPageView();
        // The view may have been given another page since the task started, e.g. a task for page 3
        // while the view now shows page 5; the bitmap is then not applied.
        if (pageView != null && pageView.getPageNum() == renderTask.getPageNum()) {
            // Sets the rendered bitmap as preview for page view
            Bitmap bitmap = renderTask.getPreviewBitmap();
            pageView.setPreviewBitmap(bitmap);
        }
    }
    
    /**
     * Bound to the main looper, so view invalidation and task recycling happen on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        /*
         * handleMessage() defines the operations to perform when
         * the Handler receives a new Message to process (from render callbacks).
         */
        @Override
        public void handleMessage(Message inputMessage) {
            RenderTask renderTask = (RenderTask) inputMessage.obj;
            PageView pageView = renderTask.getPageView();
            // If the view is gone or shows another page, the message is ignored and the task is
            // not offered back for reuse.
            if (pageView != null && pageView.getPageNum() == renderTask.getPageNum()) {
                switch(inputMessage.what) {
                    case TASK_COMPLETED: {
                        // Applies any paper size change the new bitmap asked for before redrawing.
                        pageView.invalidatePageSurfaceView();
                        recycleTask(renderTask);
                        break;
                    }
                    case TASK_FAILED: {
                        recycleTask(renderTask);
                        break;
                    }
                    default: {
                        super.handleMessage(inputMessage);
                    }
                }
            }
        }
    };
    
    public static void clearCache() {
        sInstance.imageCache.clearCache();
    }
    
}

/*
 * Turns IPage pictures into callback results on a worker thread. getPreview renders the page into
 * a bitmap bounded by maxWidth and maxHeigth via createThumb, and getFullSizePreview hands back
 * the page's Picture. Both queue a command into TaskList, whose taskRunned flag, guarded by the
 * thread's own lock, lets checkTasks block until no command is running. cancelPreview and stop
 * remove queued commands but never one already running; callbacks run on the worker thread.
 */
package com.torrofen.printglass.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printglass.Kernel;
import com.torrofen.printservice.IPage;

import java.util.ArrayList;

/**
 * Renders page previews on one low-priority worker thread. Tasks run outside the queue lock, so
 * requests are queued while a preview renders.
 */
public class PreviewService {
	
	/**
	 * Bitmap bounds used by createThumb; with both at 2048, an ARGB preview takes 16 MiB.
	 */
	public static int maxHeigth;
	public static int maxWidth;
	static {
		maxHeigth = 2048;
		maxWidth = 2048;
	}
	
	public static final class PreviewServiceResult {
		public Bitmap data;
		public Picture dataPicture;
		public Exception error;
		public boolean success;
	}

	public static abstract class PreviewServiceCallback {
		public abstract void ready(PreviewServiceResult result);
	}
	
	protected abstract class PreviewServiceCommand {
		
		/**
		 * Grouping value for cancelPreview; getPreview and getFullSizePreview pass their
		 * pagesCount here.
		 */
		private int key;
		
		protected Activity activity;
		protected PreviewServiceCallback callback;
		
		private boolean blocking;
		
		protected PreviewServiceResult result = new PreviewServiceResult();
		
		protected PreviewServiceCommand(boolean blocking, Activity activity, PreviewServiceCallback callback, int key) {
			this.blocking = blocking;
			this.activity = activity;
			this.callback = callback;
			this.key = key;
		}
		
		final void finish() {
			ready();
		}
		
		protected abstract void run() throws Exception;
		
		protected abstract void ready();
		
	}
	
	protected class TaskList extends Thread{
		
		private ArrayList<PreviewServiceCommand> task_list = com.torrofen.printglass.utils.Lists.newArrayList();

		/**
		 * True from dequeue until the command's callback has returned, and written only under the
		 * thread's lock.
		 */
		public boolean taskRunned;

		@Override
		public void run() {
			boolean exit = false;
			try {
				while (true) {
					PreviewServiceCommand task;
					synchronized (this) {
						if (task_list.size() == 0) {
							try {
								wait();
							} catch (InterruptedException e) {
								exit = true;
								return;
							}
							continue;
						}
						task = task_list.get(task_list.size() - 1);
						task_list.remove(task_list.size() - 1);
						taskRunned = true;
					}
					task.result.success = false;
					// The lock is not held while the task runs; checkTasks waits for taskRunned to
					// clear.
					try {
						task.run();
						task.result.success = true;
					} catch (Exception e) {
						task.result.error = e;
					}
					task.finish();
					synchronized (this) {
						taskRunned = false;
						notifyAll();
					}
				}
			} finally {
				// As in ImageService, a worker that leaves its loop other than by an idle
				// interrupt is replaced by one sharing the same queue.
				if (!exit && !interrupted) {
					TaskList next = new TaskList();
					next.task_list = task_list;
					taskList = next;
					taskList.start();
				}
			}
		}
		
		void addTask(PreviewServiceCommand task) {
			synchronized (this) {
				if (task.blocking) {
					task_list.add(task);
				} else {
					task_list.add(0, task);
				}
				notifyAll();
			}
		}
		
		/**
		 * Removes only the run of commands at the end of the list, the ones to be taken next,
		 * whose key matches, and stops at the first other key; -99999 clears the whole list. For
		 * example, keys [5, 3, 3] with key 3 leave [5].
		 */
		void removeTasks(int key) {
			synchronized (this) {
				if (key != -99999) {
					int len = task_list.size();
					while (len > 0) {
						if (task_list.get(len - 1).key == key) {
							task_list.remove(len - 1);
							len--;
						} else {
							break;
						}
					}
				} else {
					task_list.clear();
				}
			}
		}
		
	}
	
	protected volatile boolean interrupted;
	protected volatile TaskList taskList;
	

	public PreviewService() {
		taskList = new TaskList();
		taskList.setPriority(Thread.MIN_PRIORITY + 2);
		taskList.start();
	}
	
	/**
	 * Drops every queued command; a running one still finishes and calls back.
	 */
	public void stop(){
		synchronized (taskList) {
			taskList.task_list.clear();
			taskList.notifyAll();
		}
	}
	
	/**
	 * Blocks the caller until the worker is between commands, so it can return while commands are
	 * still queued.
	 */
	public void checkTasks(){
		synchronized (taskList) {
			while (taskList.taskRunned){
				try {
					taskList.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			taskList.notifyAll();
		}
	}
	
	/**
	 * forcibly becomes the blocking flag, so a forced request is appended and runs next, before
	 * earlier ones. Nothing is queued if the current worker thread has been interrupted.
	 */
	public void getPreview(boolean forcibly, final Activity activity, final IPage page, final PreviewServiceCallback callback, final  int pagesCount) {
		PreviewServiceCommand task = new PreviewServiceCommand(forcibly, activity, callback, pagesCount) {
			
			Bitmap bmp = null;
			
			@Override
			protected void run() throws Exception {
				if (page!=null){
					bmp = createThumb(page);
				}
			}

			@Override
			protected void ready() {
				if (activity != null) {
					result.data = bmp;
					callback.ready(result);
				}
			}
		};
		synchronized (taskList) {
			if (!taskList.isInterrupted()) {
				taskList.addTask(task);
			}
			taskList.notifyAll();
		}
	}
	
	public void getFullSizePreview(boolean forcibly, final Activity activity, final IPage page, final PreviewServiceCallback callback,final  int pagesCount) {
		PreviewServiceCommand task = new PreviewServiceCommand(forcibly, activity, callback, pagesCount) {
			
			Picture picture = null;
			@Override
			protected void run() throws Exception {
				if (page!=null){
					picture = page.getPicture();
				}
			}

			@Override
			protected void ready() {
				if (activity != null) {
					result.dataPicture = picture;
					callback.ready(result); 
				}
			}
		};
		synchronized (taskList) {
			if (!taskList.isInterrupted()) {
				taskList.addTask(task);
			}
			taskList.notifyAll();
		}
	}
	
	public void cancelPreview(int key){
		taskList.removeTasks(key);
	}
	
	/**
	 * Canvas whose single-argument drawPicture plays the picture back through Picture.draw on this
	 * canvas.
	 */
	public static class PCanvas extends Canvas{
		public PCanvas(Bitmap bmp){
			super(bmp);
		}

		@Override
		public void drawPicture(Picture picture) {
			picture.draw(this);
		}
		
	}
	
	/**
	 * The bitmap's orientation follows the picture: if exactly one of mw > mh and width > height
	 * is true, the limits are swapped. The picture is then stretched to fill mw×mh without keeping
	 * its aspect ratio.
	 */
	public final  Bitmap createThumb(IPage page) {
		Picture doc = page.getPicture();

		int mw = maxWidth;
		int mh = maxHeigth;
		if ((mw > mh) ^ (doc.getWidth() > doc.getHeight())) {
			mw = maxHeigth;
			mh = maxWidth;
		}
		
		Bitmap bmp = null;
		
		// Three allocation attempts are made, each preceded by Kernel.freeMem.
		for (int i = 0; i < 3; i++) {
			try {
				Kernel.freeMem();
				
				bmp = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
				break;
			} catch (OutOfMemoryError e) {
				if (i == 1) {
					// the next attempt runs with all of the external bytes released
					Kernel.clearExternalBytesAllocated();
				} else if (i == 2) {
					bmp = null;
				}
			}
		}
		Canvas cc = new PCanvas(bmp);
		cc.drawPicture(doc, new Rect(0,0, mw, mh));

		return bmp;
	}
}

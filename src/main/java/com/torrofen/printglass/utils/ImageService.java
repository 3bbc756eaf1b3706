/*
 * Decodes bitmaps from media-store ids, content URIs, file paths, resources and a bundled asset,
 * and cuts square thumbnails. When memory runs out, each decode is retried at a smaller sample
 * size. The synchronous loaders do the work. getImage(int, …) and getThumbnailByImageId(int, …)
 * wrap them in commands that one background TaskList thread takes from a shared list, runs, and
 * reports through the caller's callback on that worker thread. Each decode attempt starts with
 * Kernel.freeMem, and after a second out-of-memory failure Kernel.clearExternalBytesAllocated is
 * called once.
 */
package com.torrofen.printglass.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.torrofen.printglass.Kernel;
import com.torrofen.printglass.PrintGlass;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageService {

	/**
	 * Outcome handed to a callback: success is set only when the command's run returned without
	 * throwing; otherwise error holds what it threw.
	 */
	public static final class ImageServiceResult {
		public Bitmap data;
		public Exception error;
		public boolean success;
	}

	/**
	 * Receives the result on the worker thread that ran the command, not on the thread that queued
	 * it.
	 */
	public static abstract class ImageServiceCallback {
		public abstract void ready(ImageServiceResult result);
	}

	/**
	 * Edge length of thumbnails in pixels, fixed once at class load as 70 times Kernel.density
	 * truncated to int, e.g. 105 when it is 1.5.
	 */
	public static int size;
	static {
		size = (int)(70 * Kernel.density);
	}
	
	/**
	 * Unit of queued work: run loads on the worker thread and fills result, then finish calls
	 * ready to deliver it; blocking decides where addTask puts the command in the queue.
	 */
	protected abstract class ImageServiceCommand {
		
		protected int imageId;
		
		protected Activity activity;
		protected ImageServiceCallback callback;
		
		private boolean blocking;
		
		protected ImageServiceResult result = new ImageServiceResult();
		
		protected ImageServiceCommand(boolean blocking, int imageId, Activity activity, ImageServiceCallback callback) {
			this.blocking = blocking;
			this.imageId = imageId;
			this.activity = activity;
			this.callback = callback;
		}
		
		final void finish() {
			ready();
		}
		
		protected abstract void run() throws Exception;
		
		protected abstract void ready();
		
	}

	/**
	 * Worker thread that owns the command queue; addTask and the loop in run both lock on this
	 * thread object, so queue changes stay atomic while the command itself runs unlocked.
	 */
	protected class TaskList extends Thread {
		
		private ArrayList<ImageServiceCommand> task_list = com.torrofen.printglass.utils.Lists.newArrayList();

		@Override
		public void run() {
			boolean exit = false;
			try {
				// Loops until interrupted; an empty queue parks the thread in wait until addTask
				// notifies.
				while (true) {
					ImageServiceCommand task;
					synchronized (this) {
						if (task_list.size() == 0) {
							try {
								wait();
							} catch (InterruptedException e) {
								// An interrupt while idle ends the worker for good, and exit keeps
								// the finally block from starting a replacement.
								exit = true;
								return;
							}
							continue;
						}
						// Taking from the end means blocking commands, which are appended, run
						// newest first and ahead of non-blocking ones, which are inserted at the
						// front and so run oldest first.
						task = task_list.get(task_list.size() - 1);
						task_list.remove(task_list.size() - 1);
					}
					// A command that throws still reaches finish, with success false and error
					// set.
					task.result.success = false;
					try {
						task.run();
						task.result.success = true;
					} catch (Exception e) {
						task.result.error = e;
					}
					task.finish();
				}
			} finally {
				// Reached when something escapes the loop, such as an exception thrown from a
				// callback; the new worker inherits the same pending list and becomes taskList so
				// later addTask calls reach it.
				if (!exit && !interrupted) {
					TaskList next = new TaskList();
					next.task_list = task_list;
					taskList = next;
					taskList.start();
				}
			}
		}
		
		void addTask(ImageServiceCommand task) {
			synchronized (this) {
				// For example, queuing non-blocking A, then B, then blocking C gives [B, A, C],
				// and the worker runs C, then A, then B.
				if (task.blocking) {
					task_list.add(task);
				} else {
					task_list.add(0, task);
				}
				// Wakes the worker if it is waiting on an empty queue.
				notifyAll();
			}
		}
	}
	
	/**
	 * When true, a worker that leaves its loop is not replaced.
	 */
	protected volatile boolean interrupted;
	protected volatile TaskList taskList = new TaskList();
	
	public ImageService() {
		taskList.setPriority(Thread.NORM_PRIORITY - 1);
		taskList.start();
	}
	
	/**
	 * Queues a full-size decode of a media-store image as a blocking command, so it runs before
	 * any queued thumbnail request. A null decode is turned into an IOException, giving the
	 * callback success false; the callback is skipped when activity is null.
	 */
	public void getImage(final int imageId, final Activity activity, final ImageServiceCallback callback) {
		ImageServiceCommand task = new ImageServiceCommand(true, imageId, activity, callback) {
			@Override
			protected void run() throws Exception {
				result.data = getImage(imageId, activity);
				if (result.data == null) {
					throw new IOException("image " + imageId + " could not be loaded");
				}
			}

			@Override
			protected void ready() {
				if (activity != null) {
					callback.ready(result);
				}
			}
		};
		taskList.addTask(task);
	}
	
	/**
	 * Queues a thumbnail as a non-blocking command, run only after every blocking command. Unlike
	 * getImage, a null thumbnail still counts as success, so data may be null with success true.
	 */
	public void getThumbnailByImageId(final int imageId, final Activity activity, final ImageServiceCallback callback) {
		ImageServiceCommand task = new ImageServiceCommand(false, imageId, activity, callback) {
			@Override
			protected void run() throws Exception {
				result.data = getThumbnailByImageId(imageId, activity);
			}

			@Override
			protected void ready() {
				if (activity != null) {
					callback.ready(result);
				}
			}
		};
		taskList.addTask(task);
	}

	/**
	 * Decodes a resource in up to three attempts at sample sizes 1, 2 and 4, returning null if all
	 * of them run out of memory.
	 */
	public Bitmap getImageFromResource(int resId, Resources res) {
		Bitmap data = null;
		boolean is_big_alloc_hack = false;
		for (int i = 0; i < 3; i++) {
			try {
				Kernel.freeMem();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opts.inDither = false;
				if (i > 0) {  // retry with a smaller sample size
					opts.inSampleSize = 1 << i;
				}
				data = BitmapFactory.decodeResource(res, resId, opts);

				// Allocates and drops a 512×512 ARGB bitmap (1 MiB) as a headroom probe; if that
				// throws, the fresh decode is recycled and the next, smaller attempt runs.
				tryAllocateBitmap();
				break;
			} catch (OutOfMemoryError e) {
				if (data != null)
					data.recycle();
				data = null;
				// Runs after the second failure only, so the last attempt gets the released
				// memory.
				if (!is_big_alloc_hack && (i > 0)) { // release the externally allocated bytes once
					is_big_alloc_hack = true;
					Kernel.clearExternalBytesAllocated();
				}
			}
		}
		return data;
	}	
	
	public Bitmap getImage(long id, Context context) {
		return getImage(id, context, null, 0, 0);
	}
	
	/**
	 * Decodes a media-store image by id. With both limits non-zero, a bounds-only pass reads the
	 * size, writes it into imageSize when that is a two-element array, and picks a power-of-two
	 * sample size. With either limit zero, the first attempt decodes at full size. Returns null on
	 * an IO failure or after three out-of-memory failures.
	 */
	public Bitmap getImage(long id, Context context, int[] imageSize, int limitW, int limitH) {

		Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
		InputStream stream;
		
		Bitmap data = null;
		
		//optimize image load
				
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (limitW != 0 && limitH != 0) {
			try {
				options.inJustDecodeBounds = true;
				stream = context.getContentResolver().openInputStream(image);
				BitmapFactory.decodeStream(stream, null, options);
				if (imageSize != null && imageSize.length == 2) {
					imageSize[0] = options.outWidth;
					imageSize[1] = options.outHeight;
				}
				options.inSampleSize = calculateInSampleSize(options, limitW, limitH);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		// Must be reset, or the decode below would again read only bounds and return a null
		// bitmap.
		options.inJustDecodeBounds = false;
		options.inDither = false;
		
		boolean is_big_alloc_hack = false;
		
		for (int i=0;i<3;i++) {
			try {
				Kernel.freeMem();
				
				if (i>0) {
					// Each retry halves the decoded dimensions again; for example, a sample size
					// of 2 from the bounds pass becomes 4 and then 8, and without one 2 and then 4.
					options.inSampleSize = 2*Math.max(1, options.inSampleSize);
				}
				
				stream = context.getContentResolver().openInputStream(image);
				
				try {
					data = BitmapFactory.decodeStream(stream, null, options);
				} finally {
					stream.close();
				}
				
				tryAllocateBitmap();
				break;
				
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (OutOfMemoryError e) {
				if (data != null) data.recycle();
				data = null;
				if (!is_big_alloc_hack && (i > 0)) { // release the externally allocated bytes once
					is_big_alloc_hack = true;
					Kernel.clearExternalBytesAllocated();
				}
			}
			
		}
		
		return data;
	}
	
	public Bitmap getImage(Uri uri, Context context) {
		return getImage(uri, context, null, 0, 0);
	}
	
	/**
	 * Same flow as the media-store overload, reading from any content URI; the thumbnail lookup
	 * uses it for thumbnail rows.
	 */
	public Bitmap getImage(Uri uri, Context context, int[] imageSize, int limitW, int limitH) {
		
		InputStream stream;
		
		Bitmap data = null;
		
		//optimize image load
				
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (limitW != 0 && limitH != 0) {
			try {
				options.inJustDecodeBounds = true;
				stream = context.getContentResolver().openInputStream(uri);
				BitmapFactory.decodeStream(stream, null, options);
				if (imageSize != null && imageSize.length == 2) {
					imageSize[0] = options.outWidth;
					imageSize[1] = options.outHeight;
				}
				options.inSampleSize = calculateInSampleSize(options, limitW, limitH);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		options.inJustDecodeBounds = false;
		options.inDither = false;
		
		boolean is_big_alloc_hack = false;
		
		for (int i=0;i<3;i++) {
			try {
				Kernel.freeMem();
				
				if (i>0) {
					options.inSampleSize = 2*Math.max(1, options.inSampleSize);
				}
				
				stream = context.getContentResolver().openInputStream(uri);
				
				try {
					data = BitmapFactory.decodeStream(stream, null, options);
				} finally {
					stream.close();
				}
				
				tryAllocateBitmap();
				break;
				
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (OutOfMemoryError e) {
				if (data != null) data.recycle();
				data = null;
				if (!is_big_alloc_hack && (i > 0)) { // release the externally allocated bytes once
					is_big_alloc_hack = true;
					Kernel.clearExternalBytesAllocated();
				}
			}
			
		}
		
		return data;
	}
	
	public Bitmap getImage(String image) {
		return getImage(image, null, 0, 0);
	}
	
	/**
	 * Same flow again for a file path, with FileInputStream in place of the content resolver.
	 */
	public Bitmap getImage(String image, int[] imageSize, int limitW, int limitH) {

		File pic = new File(image);
		InputStream stream;
		
		Bitmap data = null;
		
		//optimize image load
				
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (limitW != 0 && limitH != 0) {
			try {
				options.inJustDecodeBounds = true;
				stream = new FileInputStream(pic);
				BitmapFactory.decodeStream(stream, null, options);
				if (imageSize != null && imageSize.length == 2) {
					imageSize[0] = options.outWidth;
					imageSize[1] = options.outHeight;
				}
				options.inSampleSize = calculateInSampleSize(options, limitW, limitH);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		options.inJustDecodeBounds = false;
		options.inDither = false;
		
		boolean is_big_alloc_hack = false;
		
		for (int i=0;i<3;i++) {
			
			try {
				Kernel.freeMem();
				
				if (i>0) {
					options.inSampleSize = 2*Math.max(1, options.inSampleSize);
				}
				
				stream = new FileInputStream(pic);
				
				try {
					data = BitmapFactory.decodeStream(stream, null, options);
				} finally {
					stream.close();
				}
				
				tryAllocateBitmap();
				break;
				
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (OutOfMemoryError e) {
				if (data != null) data.recycle();
				data = null;
				if (!is_big_alloc_hack && (i > 0)) { // release the externally allocated bytes once
					is_big_alloc_hack = true;
					Kernel.clearExternalBytesAllocated();
				}
			}
			
		}
		
		return data;
	}
	
	/**
	 * Decodes the bundled asset test_page.png with sample sizes 1, 2 and 4, as the resource loader
	 * does.
	 */
	public Bitmap getTestImage() {
		
		Bitmap data = null;
		
		boolean is_big_alloc_hack = false;
		
		AssetManager am = PrintGlass.getContext().getAssets();

		for (int i=0;i<3;i++) {
			
			try {
				Kernel.freeMem();
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opts.inDither = false;
				if (i>0) {  // retry with a smaller sample size
					opts.inSampleSize = 1 << i;
				}				
				
				InputStream asset = am.open("test_page.png");
				try {
					data = BitmapFactory.decodeStream(asset, null, opts);
				} finally {
					asset.close();
				}
					
				tryAllocateBitmap();
				break;
				
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (OutOfMemoryError e) {
				if (data != null) data.recycle();
				data = null;
				if (!is_big_alloc_hack && (i > 0)) { // release the externally allocated bytes once
					is_big_alloc_hack = true;
					Kernel.clearExternalBytesAllocated();
				}
			}
			
		}
		
		return data;
	}
	
	/**
	 * Throws OutOfMemoryError when the heap lacks about 1 MiB, which the callers' catch blocks
	 * treat like a failed decode.
	 */
	private void tryAllocateBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		if (null != bitmap) {
			bitmap.recycle();
		}
	}
	
	/**
	 * Doubles the sample size while both half dimensions divided by it still exceed their limits.
	 * For example, 4000×3000 with limits 1000×1000 gives halves of 2000×1500; since 2000 > 1000
	 * and 1500 > 1000, the size becomes 2, and then 1000 is not above 1000, so it stops and the
	 * image decodes at 2000×1500. An image within both limits gets 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int limitW, int limitH) {
		final int imageHeight = options.outHeight;
		final int imageWidth = options.outWidth;
		int inSampleSize = 1;
		
		if (imageHeight > limitH || imageWidth > limitW) {
			final int halfHeight = imageHeight / 2;
			final int halfWidth = imageWidth / 2;
			
			while ((halfHeight / inSampleSize) > limitH && (halfWidth / inSampleSize) > limitW) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	
	/**
	 * Tries three sources in turn, each cut to a size×size square by resize: the media store's
	 * micro thumbnail, then the first stored thumbnail row of mini kind or kind 101 for the image,
	 * then a full decode of the image itself. Returns null when none yields a bitmap.
	 */
	public Bitmap getThumbnailByImageId(long imageId, Activity activity) {
		Bitmap data = null;
		Bitmap result = null;
		try {
			data = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			if (data != null) {
				result = resize(data, size, true);
				if (result != null) {
					return result;
				}
			}
		} catch (OutOfMemoryError e) {
			if (data != null) {
				data.recycle();
				data = null;
			}
			// The out-of-memory error is reported and the next source is tried.
			PrintGlass.reports.reportThrowable(e);
		}
		
		String[] projection = new String[] {
			MediaStore.Images.Thumbnails._ID,
			MediaStore.Images.Thumbnails.IMAGE_ID
		};
			
		// The long image id is joined into the selection text, so the query passes no selection
		// arguments.
		Cursor cursor = activity.getContentResolver().query(
			MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
			projection,
			MediaStore.Images.Thumbnails.IMAGE_ID + "=" + imageId + " " +
			"AND (" + MediaStore.Images.Thumbnails.KIND + "=" + android.provider.MediaStore.Images.Thumbnails.MINI_KIND + " " +
			"OR " + MediaStore.Images.Thumbnails.KIND + "=" + 101 + ")",
			null, MediaStore.Images.Thumbnails.IMAGE_ID + " ASC"
		);
		
		if (cursor != null) {
			int idColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
			//get first thumb from list
			if (cursor.moveToFirst() == true) {
				try {
					int thumbId = cursor.getInt(idColumn);
					
					data = getImage(Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "" + thumbId), activity);
					if (data != null) {
						result = resize(data, size, true);
						if (result != null) {
							cursor.close();
							return result;
						}
					}
				} catch (OutOfMemoryError e) {
					if (data != null) {
						data.recycle();
					}
					PrintGlass.reports.reportThrowable(e);
				}
			}
			//can't create thumb view close cursor
			
			if (cursor != null) cursor.close();
		}
		
		//create thumb view from original image
		data = getImage(imageId, activity, null, 0, 0);
		if (data != null) {
			//create thumb
			result = resize(data, size, true);
			if (result != null) {
				return result;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null for a null source or zero size. With scale false, the image shrinks to fit size
	 * on its longer side and keeps its aspect ratio; with scale true, it is center-cropped to a
	 * square and scaled to size×size. Whenever a new bitmap is made the source is recycled, so
	 * callers must not use it afterwards; an unchanged source is returned as is.
	 */
	public static Bitmap resize(Bitmap source, int size, boolean scale) {

		if (source == null || size == 0) {
			return null;
		}
		
		int w = source.getWidth();
		int h = source.getHeight();

		Bitmap result = null;

		
		if (!scale) { // keep the aspect ratio and fit into [size]
			int max = Math.max(w, h);
			if (max <= size) {
				return source;
			}

			// For example, 400×300 into 140 gives k = 0.35 and a 140×105 result; the 0.01 added
			// before truncation keeps a product like 139.9999 from dropping to 139.
			float k = (float) size / max;
			int x = (int) (w * k + 0.01f);
			int y = (int) (h * k + 0.01f);

			for (int i = 0; i < 2; i++) {
				try {
					result = Bitmap.createScaledBitmap(source, x, y, true);
					source.recycle();
					source = result;
					break;
				} catch (OutOfMemoryError e) {
					// The first failure frees memory and retries; the second recycles the source
					// and reports the error, leaving result null.
					if (i == 0) {
						Kernel.freeMem();
					} else {
						if (null != source) {
							source.recycle();
						}
						result = null;
						PrintGlass.reports.reportThrowable(e);
					}
				}
			}

		} else { // crop to a centered square and resize to [size]

			if (w == size && h == size) {
				return source;
			}

			for (int i = 0; i < 2; i++) {
				try {
					if (w != h) {
						// For example, 400×300 gives d = 300 and a crop origin of (50, 0), then
						// the 300×300 square is scaled to size.
						int d = (w < h)? w : h;
						result = Bitmap.createBitmap(source, (w - d) / 2, (h - d) / 2, d, d);
						source.recycle();
						source = result;
						// a retry scales the square without cropping it again
						w = h = d;
					}
					
					result = Bitmap.createScaledBitmap(source, size, size, true);
					// the source itself is returned when it already has the requested size
					if (result != source) {
						source.recycle();
					}
					source = result;
					break;

				} catch (OutOfMemoryError e) {
					if (null != result && result != source) {
						result.recycle();
					}
					result = null;
					// As in the other branch, the first failure frees memory and retries, and the
					// second recycles the held source, reports the error and returns null.
					if (i == 0) {
						Kernel.freeMem();
					} else {
						if (null != source) {
							source.recycle();
						}
						PrintGlass.reports.reportThrowable(e);
					}
				}
			}
			
		}

		return result;
	}

}

/*
 * Keeps process-wide static helpers: shared PreviewService and ImageService instances, the screen
 * density captured when a Kernel is constructed, and memory routines. Those routines force garbage
 * collection, reset Dalvik's external-allocation counter through reflection, and test whether a
 * bitmap can be allocated. The reflective steps are skipped when dalvik.system.VMRuntime is
 * missing, and reflection failures are printed and reported rather than thrown.
 */
package com.torrofen.printglass;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torrofen.printglass.utils.ImageService;
import com.torrofen.printglass.utils.PreviewService;

import java.lang.reflect.Method;

public class Kernel {

  public static PreviewService previewService = new PreviewService();
  public static ImageService imageService = new ImageService();
  /**
   * Set only by the constructor, so it stays 0 until a Kernel has been created.
   */
  public static float density;    

  public Kernel(Context context) {

    DisplayMetrics displayMetrics = new DisplayMetrics();
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    display.getMetrics(displayMetrics);
    density = displayMetrics.density;
    
  }

  /**
   * The fields are public and non-final, so the getters recreate a service if its field has been
   * set to null.
   */
  public static PreviewService getPreviewService() {
    if (previewService == null) {
      previewService = new PreviewService();
    }
    return previewService;
  }

  public static ImageService getImageService() {
    if (imageService == null) {
      imageService = new ImageService();
    }
    return imageService;
  }

	public static void freeMem() {

		Class<?> vmRuntimeClass = null;
		try {
			// A missing class leaves vmRuntimeClass null, which skips the reflective part while
			// the standard collection below still runs.
			vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException e) {}
		if (vmRuntimeClass != null) {
			try {
				Method getRuntime = vmRuntimeClass.getMethod("getRuntime");
				Object vmRuntime = getRuntime.invoke(null);
				Method gcSoftReferences = vmRuntimeClass.getMethod("gcSoftReferences");
				gcSoftReferences.invoke(vmRuntime);
				Method runFinalizationSync = vmRuntimeClass.getMethod("runFinalizationSync");
				runFinalizationSync.invoke(vmRuntime);
			} catch (Exception e) {
				e.printStackTrace();
				PrintGlass.reports.reportThrowable(e);
			}
		}

		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();

		try {
			// Two 100 ms pauses sit between the collection calls, so freeMem blocks for at least
			// 200 ms.
			Thread.sleep(100);
		} catch (Throwable t) { t.printStackTrace(); }
		System.gc();
		try {
			Thread.sleep(100);
		} catch (Throwable t) { t.printStackTrace(); }
		System.gc();

	}


  public static void clearExternalBytesAllocated() {

    Class<?> vmRuntimeClass = null;
    try {
    vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
    } catch (ClassNotFoundException e) {

    }

    if (vmRuntimeClass != null) {

      try {

        Method getRuntime = vmRuntimeClass.getMethod("getRuntime");
        Object vmRuntime = getRuntime.invoke(null);

        Method getExternalBytesAllocated = vmRuntimeClass.getMethod("getExternalBytesAllocated");
        Object bytes = getExternalBytesAllocated.invoke(vmRuntime);

        Method trackExternalFree = vmRuntimeClass.getMethod("trackExternalFree", long.class);
        // The counter just read is passed back as the amount freed, so the tracked external total
        // drops by its current value.
        trackExternalFree.invoke(vmRuntime, bytes);


      } catch (Exception e) {

        e.printStackTrace();
        PrintGlass.reports.reportThrowable(e);

      }
    }
  }

  public static void tryAllocateBitmap() {

    // A 512 × 512 bitmap at 4 bytes per pixel takes 1,048,576 bytes. It is recycled at once, so
    // the only lasting effect is an OutOfMemoryError reaching the caller when that much memory
    // cannot be had.
    Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
    if (bitmap != null) {
      bitmap.recycle();
    }

  }
	
}

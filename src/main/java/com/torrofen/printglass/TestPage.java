/*
 * IPage that prints a bundled PNG asset as a test page, one horizontal band per getBitmapFragment
 * call. Each call sizes the paper in printer dots from ActivityPrinters.currentPrinter, centers an
 * image larger than the printable area, and draws the part of the image that falls inside the
 * requested band. Source rows carry over between calls in i_top, so bands must come in
 * top-to-bottom order. getPicture returns an empty Picture.
 */
package com.torrofen.printglass;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrinter;

import java.io.IOException;
import java.io.InputStream;

public class TestPage implements IPage {
	
	float i_top;
	float i_bottom;
	
	/**
	 * US Letter in points: 8.5 by 11 inches at 72 points per inch.
	 */
	int defaultPaperHeigthPt = 792;
	int defaultPaperWidthPt = 612;
	
	@Override
	public Picture getPicture() {
		Picture newPage = new Picture();
		
		return newPage;
	}

	@Override
	public Bitmap getBitmapFragment(Rect rect) {
		Rect outputArea = new Rect(rect);
		Bitmap xbmp = Bitmap.createBitmap(outputArea.width(), outputArea.height(), Bitmap.Config.ARGB_8888);
		int f_x = 0;
		int f_y = 0;
		int p_width = defaultPaperWidthPt;
		int p_height = defaultPaperHeigthPt;
		int x_dpi = 300;
		int y_dpi;
		Bitmap bmp = getTestImage();
		// A quarter inch of dots, e.g. 75 at 300 dpi. With no current printer, the paper stays at
		// 612 by 792 with this margin.
		int margin = x_dpi / 4; 
		IPrinter currentPrinter = ActivityPrinters.currentPrinter;
		// If a printer call throws, values set before it are kept.
		if (currentPrinter != null) try {
			x_dpi = currentPrinter.getContext().getHResolution();
			y_dpi = currentPrinter.getContext().getVResolution();
			// Converts points to dots, e.g. 612 pt at 600 dpi gives 5100.
			p_width = currentPrinter.getContext().getPaperWidth() * x_dpi / 72;  
			p_height = currentPrinter.getContext().getPaperHeight() * y_dpi / 72;
			margin = x_dpi / 4;
		} catch (Exception e) {
			e.printStackTrace();
		}
		int image_width = 0;
		int image_height = 0;
		if (bmp != null) {
			image_width = bmp.getWidth();
			image_height = bmp.getHeight();
		}
		
		// An image that fits is placed at the margin. A larger one gets a negative offset of half
		// the overflow, e.g. a printable width of 2400 and an image width of 3000 give f_x = -300.
		if (image_width - (p_width - margin * 2) < 0) {
			f_x = 0;
		} else {
			f_x = - (image_width - (p_width - margin * 2)) / 2;
		}
		if (image_height - (p_height - margin * 2) < 0) {
			f_y = 0;
		} else {
			f_y = - (image_height - (p_height - margin * 2)) / 2;
		}
			
		Paint p = newPaint();
		Canvas c = new Canvas(xbmp);
		c.drawColor(Color.WHITE);
		
		RectF r = new RectF(margin + f_x, margin + f_y, margin + f_x + image_width, margin + f_y + image_height);
		// Taken before r is clipped, while its height equals image_height, so it is 1 for any
		// loaded image.
		float aspect = image_height / r.height();
		if (r.intersect(new RectF(outputArea))) {
			// i_top carries the source row between successive bands, so bands must be requested
			// top to bottom starting at 0. The columns are those of the clipped target, so an image
			// wider than the printable width is cropped, not squeezed.
			if (outputArea.top==0) i_top = 0;
			// For a band from 0 to 500 and a top margin of 75, the source rows are 0 to 425 and
			// i_top becomes 425.
			RectF sourceRect = 
					new RectF((r.left - margin - f_x) * aspect, i_top, (r.right - margin - f_x) * aspect, 
							i_top = i_top + r.height() * aspect);
			// Moves the clipped target from page coordinates into the fragment bitmap's
			// coordinates.
			r.offsetTo(r.left - outputArea.left, r.top - outputArea.top);
			Matrix m = new Matrix();
			m.setRectToRect(sourceRect, r, Matrix.ScaleToFit.FILL);
			c.drawBitmap(bmp, m, p);
		}
		
		return xbmp;
	}

	/**
	 * Bitmap filtering is on for smooth scaling; antialiasing and dithering are off.
	 */
	public static final Paint newPaint() {
	    Paint p = new Paint();
	    p.setAntiAlias(false);
	    p.setLinearText(true);
	    p.setSubpixelText(true);
	    p.setFilterBitmap(true);
	    p.setDither(false);
	    return p;
	}
	
	/**
	 * Makes up to three decode attempts, with inSampleSize 1, then 2, then 4 after each
	 * OutOfMemoryError. An IOException, or three failed attempts, returns null.
	 */
	public Bitmap getTestImage() {
    	Bitmap bmp = null;
    	boolean is_big_alloc_hack = false;
		AssetManager am = PrintGlass.getContext().getAssets();
		final int allocTries = 3;
		for (int i = 0; i < allocTries; i++) try {
			// try to free some memory before allocating large chunks
			Kernel.freeMem();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inDither = false;
			if (i > 0) {
				opts.inSampleSize = (1 << i);
			}
			InputStream is = am.open("test_page.png");
			try {
				bmp = BitmapFactory.decodeStream(is, null, opts);
			} finally {
				is.close();
			}
			// An OutOfMemoryError here discards the decoded image and retries at the next smaller
			// sample size.
			tryAllocateBitmap();
			break;
		} catch (IOException ex) {
			ex.printStackTrace();
			break;
		} catch (OutOfMemoryError ex) {
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
			// if allocating big piece of memory and still out of memory
			// for first time perform full free memory otherwise just
			// ask the system
			if (!is_big_alloc_hack && i > 0) {
				is_big_alloc_hack = true;
				Kernel.clearExternalBytesAllocated();
			}
		}
		return bmp;
	}
	
	private void tryAllocateBitmap() {
		// just test for allocation of large chunk mem
		Bitmap bmpTest = null;
		// 512 by 512 at 4 bytes per pixel reserves 1,048,576 bytes as free headroom.
		bmpTest = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		if (bmpTest != null) bmpTest.recycle();
	}	

}

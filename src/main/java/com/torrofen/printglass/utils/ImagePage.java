/*
 * Renders one media-store photo as page fragments for printing through IPage. Each
 * getBitmapFragment call reads the current printer's image area, resolution and paper size, then
 * decodes the image via getImage. It lays the image out on a landscape page scaled to fit the
 * printable area and draws the part inside the requested fragment onto a white bitmap. The fields
 * i_left and i_top carry the source offset from one call to the next, so fragments are expected in
 * order, starting with one whose top is 0. The fragment whose bottom equals the printable height
 * recycles the decoded image.
 */
package com.torrofen.printglass.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import com.torrofen.printglass.Kernel;
import com.torrofen.printglass.PrintGlass;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrinter;

import java.io.IOException;
import java.io.InputStream;

public class ImagePage implements IPage {
  
    /**
     * Points are 1/72 inch, so these two values are 8.5 by 11 inches.
     */
    int defaultPaperHeigthPt = 792;
    int defaultPaperWidthPt = 612;

    private Context context;

    private long imageId;

    /**
     * Decoded source image; it is decoded again on each getBitmapFragment call and recycled and
     * nulled after the last fragment.
     */
    private Bitmap f_bmp;

    /**
     * Source-image offsets kept between calls: reset when a fragment starts at top 0, then
     * advanced past each drawn slice so the next fragment continues from there.
     */
    private float i_top;
    private float i_left;
    float i_bottom;
	
	public ImagePage(Context context,long imageId) {
		this.imageId=imageId;	
		this.context = context;
	}

	@Override
	public Picture getPicture() {
		// Page content is offered only as bitmap fragments.
		return null;
	}

	@Override
	public Bitmap getBitmapFragment(Rect fragmentP) {
        // Stays at 300 when there is no current printer or its context throws; y_fdpi starts from
        // this value.
        int x_dpi = 300; // default dpi
        int y_dpi = 300;
        int y_fdpi, x_fdpi;
        y_fdpi = y_dpi;
        // With color fixed at true, the zero-saturation grayscale filter below is not applied.
        boolean color = true;
        int p_width, p_height;
        int image_width, image_height;
        int scaled_image_width, scaled_image_height;
        int m;
        int f_width, f_height;
        int left, top;
        int i_x;
        int i_y;
        Matrix.ScaleToFit fit;
        Matrix matrix;
        RectF dst, src;
        boolean centered;
        boolean landscape;
        boolean scaleInside;
        float resizeIndex;
        Rect m_rect;
        Rect rect;
        Rect fragment;
        // Copied so the swaps and offsets below leave the caller's rectangle alone; fragmentP
        // keeps the original coordinates for the last-fragment checks.
        fragment = new Rect(fragmentP);
        Paint p = newPaint();
        if (!color) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0.0f);
            ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
            p.setColorFilter(colorMatrixFilter);
        }

        // The output always has the fragment's size and starts white, so a fragment that misses
        // the image comes back blank.
        Bitmap xbmp = Bitmap.createBitmap(fragment.width(), fragment.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(xbmp);
        canvas.drawColor(Color.WHITE);
        matrix = new Matrix();

        IPrinter printer = PrintGlass.printersManager.getCurrentPrinter();
        Rect printableArea = new Rect();
        if (printer != null) {
            try {
                printableArea = printer.getContext().getImageArea();
                // dpi of the requested fragment relative to the printable area in points
                x_fdpi = fragmentP.width() * 72 / printableArea.width();
                // y_fdpi takes x_fdpi only when it differs from x_dpi by more than 1; otherwise it
                // stays at 300.
                y_fdpi = (Math.abs(x_dpi - x_fdpi) > 1) ? x_fdpi : y_fdpi;

                // Converts the area from points into fragment pixels so it can be compared with
                // fragment coordinates.
                printableArea.set(printableArea.left * x_fdpi / 72,
                               printableArea.top * y_fdpi / 72,
                               printableArea.right * x_fdpi / 72,
                               printableArea.bottom * y_fdpi / 72);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        p_width = 0;
        p_height = 0;
        if (printer != null) {
            try {
                // Paper size goes from points to device pixels, e.g. 612 pt at 300 dpi gives 2550
                // px; with no printer both stay 0.
                x_dpi = printer.getContext().getHResolution();
                y_dpi = printer.getContext().getVResolution();
                p_width = printer.getContext().getPaperWidth() * x_dpi / 72;
                p_height = printer.getContext().getPaperHeight() * y_dpi / 72;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Decoding happens on every call; getImage may hand back a downsampled bitmap or null.
        f_bmp = getImage(imageId);

        image_width = 0;
        image_height = 0;
        if (f_bmp != null) {
            image_width = f_bmp.getWidth();
            image_height = f_bmp.getHeight();
        }

        m = 0;
        m_rect = new Rect();
        i_x = 0;
        i_y = 0;

        // These flags select the layout: the whole image scaled inside the area on a page turned
        // to landscape.
        scaleInside = true;
        landscape = true;
        // the page is always laid out in landscape, so paper width and height are swapped
        int x = p_width;
        p_width = p_height;
        p_height = x;
        // With margin m at 0 this box covers the whole swapped paper.
        m_rect.set(m,
        		   m,
                   p_width - m,
                   p_height - m);

        rect = new Rect();
        if (!landscape) {
            rect.set(printableArea.left, p_height - printableArea.bottom,
                     printableArea.right, p_height - printableArea.top);
        } else {
            // For the rotated page the printable area's axes are swapped: its top and bottom
            // become horizontal extents.
            rect.set(printableArea.top, printableArea.left, printableArea.bottom, printableArea.right);
        }
        // Clips the printable area to the paper; if they do not overlap, setIntersect returns
        // false and m_rect keeps the paper box.
        m_rect.setIntersect(rect, m_rect);
        f_width = m_rect.width();
        f_height = m_rect.height();
        centered = false;
        if (centered) {
            fit = Matrix.ScaleToFit.CENTER;
            left = m_rect.left + (m_rect.width() - f_width) / 2;
            top = m_rect.top + (m_rect.height() - f_height) / 2;
        } else {
            // START keeps the aspect ratio and pins the scaled image to the box's top-left.
            fit = Matrix.ScaleToFit.START;
            left = m_rect.left;
            top = m_rect.top;
        }

        // A fragment at the very top begins a new page, so the carried offsets restart.
        if (fragment.top == 0) {
            i_left = 0;
            i_top = 0;
        }

        // Image pixels are treated as points and scaled to device pixels. Because the page is
        // rotated, width uses the vertical dpi. Example: 1000 px at 300 dpi gives 300*1000/72 =
        // 4166.
        scaled_image_width = (landscape ? y_dpi : x_dpi) * image_width / 72;
        scaled_image_height = (landscape ? x_dpi : y_dpi) * image_height / 72;

        if (scaleInside) {
            dst = new RectF(left,
                            top,
                            left + f_width,
                            top + f_height);

            src = new RectF(0,
                            0,
                            scaled_image_width,
                            scaled_image_height);
            matrix.setRectToRect(src, dst, fit);
            float[] vals = new float[9];
            // Matrix values 2 and 5 are the translation and 0 and 4 the scale, which together give
            // the placed image's bounds.
            matrix.getValues(vals);

            float dst_left = vals[2];
            float dst_top = vals[5];
            float dst_right = dst_left + vals[0] * scaled_image_width;
            float dst_bottom = dst_top + vals[4] * scaled_image_height;

            dst.set(dst_left, dst_top, dst_right, dst_bottom);

            if (landscape) {
                // Transposes the fragment into rotated page coordinates, then shifts it by the
                // printable area's origin in that frame.
                fragment.set(fragment.top, fragment.left, fragment.bottom, fragment.right);
                fragment.offset(p_width - printableArea.bottom, printableArea.left);

                // Source pixels per page pixel, e.g. a 1000 px wide image placed 2000 px wide
                // gives 0.5.
                resizeIndex = image_width / dst.width();
            } else {
                fragment.offset(printableArea.left, printableArea.top);

                resizeIndex = image_height / dst.height();
            }
            // intersect shrinks dst to the overlap with the fragment and returns false when there
            // is none.
            if (dst.intersect(new RectF(fragment))) {
                if (landscape) {
                    // The left offset is computed once per page from the part of the image before
                    // the printable edge. Each call then takes the next dst.width()*resizeIndex
                    // source columns and moves i_left past them.
                    if (i_left == 0) {
                        i_left = (dst_left < p_width - printableArea.bottom) ?
                                 (p_width - printableArea.bottom - dst_left) * resizeIndex : 0;
                    }
                    i_top = (dst_top < printableArea.left) ?
                            (printableArea.left - dst_top) * resizeIndex : 0;
                    float i_right = i_left + dst.width() * resizeIndex;
                    // Trims source rows that fall beyond the printable area's right edge.
                    float i_bottom = (p_height - dst_bottom < p_height - printableArea.right) ?
                                     image_height - (dst_bottom - printableArea.right) * resizeIndex : image_height;

                    src = new RectF(i_left, i_top, i_right, i_bottom);
                    i_left = i_right;
                } else {
                    i_left = (dst_left < printableArea.left) ?
                             (printableArea.left - dst_left) * resizeIndex : 0;
                    if (i_top == 0) {
                        i_top = (dst_top < p_height - printableArea.bottom) ?
                                (p_height - printableArea.bottom - dst_top) * resizeIndex : 0;
                    }
                    float i_right = (p_width - dst_right < p_width - printableArea.right) ?
                                    image_width - (dst_right - printableArea.right) * resizeIndex : image_width;
                    float i_bottom = i_top + dst.height() * resizeIndex;
                    src = new RectF(i_left, i_top, i_right, i_bottom);
                    i_top = i_bottom;
                }
            } else {
                // Even a blank fragment releases the image when it is the last one of the page.
                if ((fragmentP.bottom == printableArea.height()) && (f_bmp != null)) {
                    f_bmp.recycle();
                    f_bmp = null;
                }
                return xbmp;
            }
        } else {
            // Compares aspect ratios. If the box is relatively narrower than the scaled image, the
            // excess width goes into i_x; otherwise the excess height goes into i_y. The excess is
            // converted back through 72 over the dpi.
            if (((f_width > f_height) &&
            ((double)f_width / f_height <= (double)scaled_image_width / scaled_image_height)) ||
            ((f_width <= f_height) &&
            ((double)f_width / f_height <= (double)scaled_image_width / scaled_image_height))) {
                int excess = (scaled_image_width * f_height / scaled_image_height - f_width) * scaled_image_height / f_height * 72;
                i_x = !landscape ? excess / x_dpi : excess / y_dpi;
            } else {
                int excess = (scaled_image_height * f_width / scaled_image_width - f_height) * scaled_image_width / f_width * 72;
                i_y = !landscape ? excess / y_dpi : excess / x_dpi;
            }
            dst = new RectF(left, top, left + f_width, top + f_height);
            if (landscape) {
                fragment.set(fragment.top, fragment.left, fragment.bottom, fragment.right);
                fragment.offset(p_width - printableArea.bottom, printableArea.left);

                // The scale leaves out the cropped pixels, so the remaining image fills the box.
                resizeIndex = (float)(image_width - i_x) / f_width;
            } else {
                fragment.offset(printableArea.left, printableArea.top);

                resizeIndex = (float)(image_height - i_y) / f_height;
            }

            if (dst.intersect(new RectF(fragment))) {
                if (landscape) {
                    if (i_left == 0) {
                        // Half of the cropped excess is skipped at the start, which centres the
                        // crop.
                        i_left = (left < p_width - printableArea.bottom) ?
                                 i_x / 2 + (p_width - printableArea.bottom - left) * resizeIndex :
                                 i_x / 2;
                    }
                    i_top = (top < printableArea.left) ?
                            i_y / 2 + (printableArea.left - top) * resizeIndex :
                            i_y / 2;
                    float i_right = i_left + dst.width() * resizeIndex;
                    float i_bottom = (p_height - top - f_height < p_height - printableArea.right) ?
                                     image_height - i_y / 2 - (top + f_height - printableArea.right) * resizeIndex :
                                     image_height - i_y / 2;

                    src = new RectF(i_left, i_top, i_right, i_bottom);
                    i_left = i_right;
                } else {
                    i_left = (left < printableArea.left) ?
                             i_x / 2 + (printableArea.left - left) * resizeIndex : i_x / 2;
                    if (i_top == 0) {
                        i_top = (top < printableArea.top) ?
                                i_y / 2 + (printableArea.top - top) * resizeIndex : i_y / 2;
                    }
                    float i_right = (p_width - left - f_width < p_width - printableArea.right) ?
                                    image_width - i_x / 2 - (left + f_width - printableArea.right) * resizeIndex :
                                    image_width - i_x / 2;
                    float i_bottom = i_top + dst.height() * resizeIndex;
                    src = new RectF(i_left, i_top, i_right, i_bottom);
                    i_top = i_bottom;
                }
            } else {
                if (fragmentP.bottom == printableArea.height()) {
                    if (f_bmp != null) {
                        f_bmp.recycle();
                        f_bmp = null;
                    }
                }
                return xbmp;
            }
        }
        
        // Moves dst into output-bitmap coordinates by subtracting the fragment origin.
        dst.offsetTo(dst.left - fragment.left, dst.top - fragment.top);
        
        if (landscape) {
            // Rotating 90 degrees and then shifting by the fragment height maps the transposed
            // layout back onto the output bitmap.
            canvas.rotate(90);
            canvas.translate(0, -fragment.height());
        }
        
        // FILL stretches the chosen source slice exactly over the visible part of dst.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        
        if (!scaleInside) {
            // In the cropping layout, drawing is limited to the target box.
            canvas.clipRect(dst);
        }
        
        canvas.drawBitmap(f_bmp, matrix, p);

        // the last fragment of the page releases the source image
        if ((fragmentP.bottom == printableArea.height()) && (f_bmp != null)) {
            f_bmp.recycle();
            f_bmp = null;
        }
	
        return xbmp;
	}
	
	public Bitmap getImage(long imageId) {
		// The media id is appended to the external images URI, e.g. id 42 gives that URI plus
		// "/42".
		Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+imageId);
		
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        options.inDither = false;
        // The first attempt decodes at full resolution.
        options.inSampleSize = 1;
        
        Bitmap bmp = null;
        boolean is_big_alloc_hack = false;
        // on OutOfMemoryError retry with a halved resolution
        for (int j = 0; j < 3; j++) {
        	try {
        		Kernel.freeMem();
        		if (j > 0) {
        			options.inSampleSize *= 2;
        		}
        			
                InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
                try {
                    bmp = BitmapFactory.decodeStream(inputStream, null, options);
                } finally {
                    inputStream.close();
                }
                
        		// An OutOfMemoryError raised here after decoding also recycles bmp and leads to a
        		// retry.
        		Kernel.tryAllocateBitmap();
        	} catch (IOException ex) {
        		ex.printStackTrace();
        	} catch (OutOfMemoryError err) {
        		if (bmp != null) {
        			bmp.recycle();
        			bmp = null;
        		}
        		
        		// Kernel.clearExternalBytesAllocated runs at most once, and only when the second
        		// or third attempt fails.
        		if ((is_big_alloc_hack == false) && (j > 0)) {
        			is_big_alloc_hack = true;
        			Kernel.clearExternalBytesAllocated();
        		}
        		continue;
        	}
        	// Reached after a successful decode or a caught IOException; either one ends the
        	// retries.
        	break;
        }		

		return bmp;
	}
    /**
     * Bitmap filtering smooths the scaled image, while anti-aliasing and dithering stay off; each
     * call returns a new Paint, which callers may change.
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

}

package com.torrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printservice.IPage;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.vendor.VendorServer;

/** Setup the test classes share: the vendor stand-in, waiting for a condition, the screen's text, a photo, PPM pages. */
public final class TestSupport {

	public interface Condition {
		boolean met() throws Exception;
	}

	/** Starts the vendor stand-in on port 80, waiting (up to 60 s) while a server stopped just before still holds the port. */
	public static VendorServer started(VendorServer vendor) throws Exception {
		for (int i = 0;; i++)
			try {
				vendor.start(80);
				return vendor;
			} catch (BindException e) {
				if (i == 600)
					throw e;
				Thread.sleep(100);
			}
	}

	/** The vendor stand-in for one test class, keeping what it receives and serving library packs from one folder of its own. */
	public static class VendorStandIn extends ExternalResource {
		public File data;
		public VendorServer server;

		@Override
		protected void before() throws Exception {
			data = Files.createTempDirectory("vendor").toFile();
			server = started(new VendorServer(data, data));
		}

		@Override
		protected void after() {
			server.stop();
		}
	}

	/** Runs the main looper until the condition is met (asked once a round), failing with message after 30 s. */
	public static void await(String message, Condition condition) throws Exception {
		for (int i = 0; !condition.met(); i++) {
			assertTrue(message, i < 300);
			shadowMainLooper().idle();
			Thread.sleep(100);
		}
	}

	/** Every text the activity shows, one a line. */
	public static String screenText(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.findViewById(android.R.id.content), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('\n');
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** A red 60x40 PNG photo as the media store's image of that id. */
	public static void serveRedPhoto(long imageId) {
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId)), () -> new ByteArrayInputStream(png.toByteArray()));
	}

	/** A photo page: its left half red, its right half blue. */
	public static final IPage PHOTO = new IPage() {
		public Picture getPicture() {
			return null;
		}

		public Bitmap getBitmapFragment(Rect f) {
			Bitmap b = Bitmap.createBitmap(f.width(), f.height(), Bitmap.Config.ARGB_8888);
			new Canvas(b).drawBitmap(Bitmap.createBitmap(new int[] {Color.RED, Color.BLUE}, 2, 1, Bitmap.Config.ARGB_8888), null,
					new Rect(0, 0, f.width(), f.height()), null);
			return b;
		}
	};

	/** The pages of a job of binary PPM pages ("P6 width height 255" then RGB), each as rows of colours; the job holds nothing else. */
	public static List<int[][]> ppmPages(byte[] job) {
		List<int[][]> pages = new ArrayList<>();
		for (int at = 0; at < job.length;) {
			String[] head = new String(job, at, Math.min(20, job.length - at), java.nio.charset.StandardCharsets.US_ASCII).split("\\s+", 5);
			assertEquals("P6", head[0]);
			assertEquals("255", head[3]);
			int width = Integer.parseInt(head[1]), height = Integer.parseInt(head[2]);
			at += (head[0] + head[1] + head[2] + head[3]).length() + 4;
			int[][] rows = new int[height][width];
			for (int[] row : rows)
				for (int x = 0; x < width; x++, at += 3)
					row[x] = Color.rgb(job[at] & 255, job[at + 1] & 255, job[at + 2] & 255);
			pages.add(rows);
		}
		return pages;
	}
}

package com.torrofen.printglass;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printglass.utils.PreviewService;
import com.torrofen.printglass.utils.RenderManager;
import com.torrofen.printglass.widgets.PageView;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.core.Discover;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.torrofen.TestSupport;

import stubs.device.GlassDevice;
import stubs.device.MediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Main menu, gallery and printers screen as a person uses them, the photos coming from the device's media store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GlassDevice.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlassScreensTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void menuGalleryPrinters() throws Exception {
		System.setProperty(Discover.TARGET_PROPERTY, "127.0.0.1");
		File photos = tmp.newFolder("photos");
		int[] colors = { Color.RED, Color.BLUE };
		for (int i = 0; i < colors.length; i++) {
			Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			photo.eraseColor(colors[i]);
			try (FileOutputStream out = new FileOutputStream(new File(photos, "photo" + i + ".png"))) {
				photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		MediaProvider.serve(photos);
		GlassDevice device = new GlassDevice(tmp.newFolder("screens"));

		assertTrue(device.start().contains("Gallery"));
		assertTrue(device.input("tap").contains("ActivityGallery, card 1 of 2"));
		assertEquals(Color.RED, device.screen().getPixel(320, 180));
		assertTrue(device.input("right").contains("card 2 of 2"));
		assertEquals(Color.BLUE, device.screen().getPixel(320, 180));

		String printers = device.input("menu print this out");
		assertTrue(printers, printers.startsWith("> menu print this out\nActivityPrinters"));
		assertEquals(2, device.top().getIntent().getLongExtra("imageid", 0));
		assertTrue(device.input("down").contains("ActivityGallery, card 1 of 2"));
	}

	@Test
	public void emptyGalleryHasNothingToPrint() throws Exception {
		MediaProvider.serve(tmp.newFolder("photos"));
		GlassDevice device = new GlassDevice(tmp.newFolder("screens"));
		device.start();
		assertTrue(device.input("tap").contains("ActivityGallery, no card"));
		assertTrue(device.input("menu print this out").startsWith("> menu print this out\nActivityGallery, no card"));
	}

	/** A page whose picture is drawn once release is counted down, counting the renders that start and those interrupted. */
	private static IPage page(AtomicInteger started, CountDownLatch release, CountDownLatch interrupted) {
		return new IPage() {
			public Picture getPicture() {
				started.incrementAndGet();
				try {
					release.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					interrupted.countDown();
				}
				Picture picture = new Picture();
				picture.beginRecording(64, 48);
				picture.endRecording();
				return picture;
			}

			public Bitmap getBitmapFragment(Rect fragment) {
				return null;
			}
		};
	}

	@Test
	public void previewIsRequestedWhileAnotherRenders() throws Exception {
		AtomicInteger started = new AtomicInteger();
		CountDownLatch release = new CountDownLatch(1), ready = new CountDownLatch(2);
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		PreviewService previews = new PreviewService();
		PreviewService.PreviewServiceCallback callback = new PreviewService.PreviewServiceCallback() {
			public void ready(PreviewService.PreviewServiceResult result) {
				ready.countDown();
			}
		};
		previews.getPreview(true, activity, page(started, release, new CountDownLatch(1)), callback, 1);
		TestSupport.await("first preview renders", () -> started.get() == 1);
		Thread request = new Thread(() -> previews.getPreview(true, activity, page(started, release, new CountDownLatch(1)), callback, 2));
		request.start();
		request.join(5000);
		assertFalse("the request waits for the running render", request.isAlive());
		release.countDown();
		assertTrue(ready.await(30, TimeUnit.SECONDS));
	}

	@Test
	public void cancelAllStopsRunningAndQueuedRenders() throws Exception {
		int threads = Runtime.getRuntime().availableProcessors();
		AtomicInteger started = new AtomicInteger();
		CountDownLatch release = new CountDownLatch(1), interrupted = new CountDownLatch(threads);
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		RenderManager.clearCache();
		for (int i = 0; i <= threads; i++)
			new PageView(activity, 100 + i, 64, 48).setPage(page(started, release, interrupted), 100 + i);
		TestSupport.await("every render thread busy", () -> started.get() == threads);
		RenderManager.cancelAll();
		assertTrue("running renders interrupted", interrupted.await(10, TimeUnit.SECONDS));
		release.countDown();
		Thread.sleep(1000);
		assertEquals("the queued render never starts", threads, started.get());
	}
}

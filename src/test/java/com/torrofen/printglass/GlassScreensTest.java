package com.torrofen.printglass;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.torrofen.printservice.core.Discover;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.device.GlassDevice;
import stubs.device.MediaProvider;

import static org.junit.Assert.assertEquals;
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
}

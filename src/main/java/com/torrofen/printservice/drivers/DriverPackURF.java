package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.DriverPack;
import com.torrofen.printservice.core.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** Drivers for network printers that take Apple raster (URF); its generic driver serves any printer. */
public class DriverPackURF extends DriverPack {

	public DriverPackURF(Context context) {
		super(context, "urf_internal", "AirPrint raster", "1.0", "urf",
				new String[] {},
				new String[] {},
				"Generic AirPrint (URF)");
	}

	@Override
	protected Driver createDriver(String driverId, String driverName, Transport transport) {
		Driver driver = new URFDriver(context, driverId, driverName);
		driver.setTransport(transport);
		return driver;
	}

	/**
	 * Pages as Apple raster: the file header "UNIRAST" with the page count, then for each page a
	 * 32-byte header (24-bit sRGB, one-sided, print quality, width, height, resolution) and its
	 * lines, each a repeat count and runs of one repeated pixel or of literal pixels, compressed as
	 * PWG raster's lines are.
	 */
	private static class URFDriver extends Driver {

		URFDriver(Context context, String id, String name) {
			super(context, id, name);
		}

		@Override
		public OutputStream startJob(OutputStream out, int pages) throws IOException {
			out.write(ByteBuffer.allocate(12).put("UNIRAST".getBytes("US-ASCII")).put((byte) 0).putInt(pages).array());
			return out;
		}

		@Override
		protected void startPage(OutputStream out, int width, int height, int dpi) throws IOException {
			out.write(ByteBuffer.allocate(32).put((byte) 24).put((byte) 1).put((byte) 1).put((byte) (dpi < 150 ? 3 : dpi > 150 ? 5 : 4))
					.putInt(12, width).putInt(16, height).putInt(20, dpi).array());
		}

		@Override
		protected void writeBand(OutputStream out, int[] pixels, int width, int h) throws IOException {
			ByteArrayOutputStream lines = new ByteArrayOutputStream();
			for (int y = 0; y < h;) {
				int repeat = 1;
				while (y + repeat < h && repeat < 256 && sameRow(pixels, width, y, y + repeat)) {
					repeat++;
				}
				lines.write(repeat - 1);
				for (int x = y * width, end = x + width; x < end;) {
					int run = 1;
					while (x + run < end && run < 128 && pixels[x + run] == pixels[x]) {
						run++;
					}
					boolean literal = run == 1;
					if (literal) {
						// literal pixels, up to the next two equal ones
						while (x + run < end && run < 128 && (x + run + 1 == end || pixels[x + run] != pixels[x + run + 1])) {
							run++;
						}
						lines.write(257 - run);
					} else {
						lines.write(run - 1);
					}
					for (int i = 0; i < (literal ? run : 1); i++) {
						lines.write(pixels[x + i] >> 16);
						lines.write(pixels[x + i] >> 8);
						lines.write(pixels[x + i]);
					}
					x += run;
				}
				y += repeat;
			}
			lines.writeTo(out);
		}

		private static boolean sameRow(int[] pixels, int width, int a, int b) {
			for (int x = 0; x < width; x++) {
				if (pixels[a * width + x] != pixels[b * width + x]) {
					return false;
				}
			}
			return true;
		}

	}

}

package com.torrofen.printservice.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterContext;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.R;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A printer driver: its options (paper, print mode), the page geometry they give, and the encoding
 * of rendered pages for its transport.
 */
public class Driver {

	private static final String OPTION_PAPER = "paper";
	private static final String OPTION_PRINTOUTMODE = "printoutmode";
	private static final int BAND_HEIGHT = 128;
	private static final int MARGIN = 12;
	/** Seconds to wait for the executable to end. */
	private static final int TIMEOUT = 30;
	/** Paper: string id, width and height in points. */
	private static final Object[][] PAPERS = {
			{"letter", R.string.paper_letter, 612, 792},
			{"a4", R.string.paper_a4, 595, 842},
			{"legal", R.string.paper_legal, 612, 1008},
			{"a6", R.string.paper_a6, 298, 420},
			{"photo", R.string.paper_photo, 288, 432},
			{"l", R.string.paper_l, 252, 360}};
	/** Print mode: string id and resolution in dpi. */
	private static final Object[][] MODES = {
			{"draft", R.string.printoutmode_draft, 75},
			{"normal", R.string.printoutmode_normal, 150},
			{"high", R.string.printoutmode_high, 300}};
	private static final String[] PHOTO_PAPERS = {"photo", "l"};

	protected final Context context;
	private final String id;
	private final String name;
	protected Transport transport;
	protected String login;
	protected String password;
	/** The pack's executable the job passes through; null for internal packs. */
	protected File executable;
	private final PrinterOption paper;
	private final PrinterOption mode;
	private final List<IPrinterOption> options = new ArrayList<IPrinterOption>();
	/** Values the user chose, by option id. */
	private final Map<String, String> prevOptions = new HashMap<String, String>();
	private int rollWidth, rollHRes, rollVRes;

	public Driver(Context context, String id, String name) {
		this.context = context;
		this.id = id;
		this.name = name;
		paper = option(OPTION_PAPER, R.string.parameter_paper, PAPERS, 0);
		mode = option(OPTION_PRINTOUTMODE, R.string.parameter_printoutmode, MODES, 1);
		options.add(paper);
		options.add(mode);
	}

	private PrinterOption option(String optionId, int nameRes, Object[][] table, int selected) {
		List<PrinterOptionValue> values = new ArrayList<PrinterOptionValue>();
		for (Object[] row : table) {
			values.add(new PrinterOptionValue((String) row[0], context.getString((Integer) row[1])));
		}
		return new PrinterOption(optionId, context.getString(nameRes), values, selected);
	}

	private static Object[] row(Object[][] table, PrinterOption option) {
		for (Object[] row : table) {
			if (row[0].equals(option.getValue().getId())) {
				return row;
			}
		}
		return table[0];
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setLoginPass(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public Transport getTransport() {
		return transport;
	}

	public List<IPrinterOption> getOptions() {
		return options;
	}

	public List<IPrinterOption> getContextOptions() {
		return options;
	}

	public IPrinterContext getContext() {
		final Object[] p = row(PAPERS, paper);
		final int dpi = (Integer) row(MODES, mode)[2];
		return new IPrinterContext() {
			public int getHResolution() {
				return rollHRes > 0 ? rollHRes : dpi;
			}

			public int getVResolution() {
				return rollVRes > 0 ? rollVRes : dpi;
			}

			public int getPaperWidth() {
				return rollWidth > 0 ? rollWidth : (Integer) p[2];
			}

			public int getPaperHeight() {
				return (Integer) p[3];
			}

			public Rect getImageArea() {
				return new Rect(MARGIN, MARGIN, getPaperWidth() - MARGIN, getPaperHeight() - MARGIN);
			}

			public void setRollPaperSize(int paperWidth, int horizontalRes, int verticalRes) {
				rollWidth = paperWidth;
				rollHRes = horizontalRes;
				rollVRes = verticalRes;
			}
		};
	}

	/**
	 * Picks the paper for content of the given size: for images the paper closest in shape, otherwise
	 * the smallest paper it fits on (in either orientation), or the largest.
	 */
	public void paperAutoSelect(int width, int height, ContextType contextType) {
		if (width <= 0 || height <= 0) {
			return;
		}
		double shape = (double) Math.max(width, height) / Math.min(width, height);
		Object[] best = null;
		double bestScore = Double.MAX_VALUE;
		for (Object[] p : PAPERS) {
			int pw = (Integer) p[2], ph = (Integer) p[3];
			double score;
			if (contextType == ContextType.PAPER_IMAGES) {
				score = Math.abs((double) ph / pw - shape);
			} else {
				boolean fits = Math.min(width, height) <= pw && Math.max(width, height) <= ph;
				score = fits ? pw * ph : Integer.MAX_VALUE - pw * ph;
			}
			if (score < bestScore) {
				bestScore = score;
				best = p;
			}
		}
		paper.setValue(new PrinterOptionValue((String) best[0], null));
	}

	public void savePrevOptions(IPrinterOption option, IPrinterOptionValue value) {
		prevOptions.put(option.getId(), value.getId());
	}

	/** Unless the user chose a print mode, photo paper selects the high mode and other paper the normal one. */
	public void autoPhotoOptionsSelect(IPrinterOption option, IPrinterOptionValue value) {
		if (!OPTION_PAPER.equals(option.getId()) || prevOptions.containsKey(OPTION_PRINTOUTMODE)) {
			return;
		}
		boolean photo = false;
		for (String p : PHOTO_PAPERS) {
			photo |= p.equals(value.getId());
		}
		mode.setValue(new PrinterOptionValue(photo ? "high" : "normal", null));
	}

	/**
	 * Renders one page band by band over the image area and writes it to out, as a binary PPM image
	 * (P6) unless the driver encodes pages otherwise. Returns false when the callback asked to cancel.
	 */
	public boolean printPage(OutputStream out, IPage page, int pageNum, IPrintCallback callback) throws Exception {
		IPrinterContext ctx = getContext();
		Rect area = ctx.getImageArea();
		int width = area.width() * ctx.getHResolution() / 72;
		int height = area.height() * ctx.getVResolution() / 72;
		startPage(out, width, height, ctx.getHResolution());
		int[] pixels = new int[width * BAND_HEIGHT];
		for (int top = 0; top < height; top += BAND_HEIGHT) {
			if (callback.needCancel()) {
				return false;
			}
			int h = Math.min(BAND_HEIGHT, height - top);
			Bitmap band = page.getBitmapFragment(new Rect(0, top, width, top + h));
			if (band.getWidth() < width || band.getHeight() < h) {
				throw new IllegalStateException("Page " + pageNum + " gave a band of " + band.getWidth() + "x" + band.getHeight());
			}
			band.getPixels(pixels, 0, width, 0, 0, width, h);
			band.recycle();
			writeBand(out, pixels, width, h);
			callback.sendingPage(pageNum, (top + h) * 100 / height);
		}
		return true;
	}

	/** Writes the header of a page of width x height pixels at dpi: here a PPM header. */
	protected void startPage(OutputStream out, int width, int height, int dpi) throws IOException {
		out.write(("P6\n" + width + " " + height + "\n255\n").getBytes("US-ASCII"));
	}

	/** Writes h rows of width ARGB pixels: here their RGB bytes. */
	protected void writeBand(OutputStream out, int[] pixels, int width, int h) throws IOException {
		byte[] rgb = new byte[width * h * 3];
		for (int i = 0; i < width * h; i++) {
			rgb[i * 3] = (byte) (pixels[i] >> 16);
			rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
			rgb[i * 3 + 2] = (byte) pixels[i];
		}
		out.write(rgb);
	}

	/**
	 * The stream a job of the given number of pages goes to: the transport's own, or the input of
	 * the pack's executable, whose output goes on to the transport. Closing it ends the job and
	 * checks the executable.
	 */
	public OutputStream startJob(OutputStream out, int pages) throws IOException {
		if (executable == null) {
			return out;
		}
		try {
			return new ExecJob(out);
		} catch (IOException e) {
			throw new DriverException(e.getMessage());
		}
	}

	/** The driver could not print: the printer has none, or its pack's executable failed. */
	public static class DriverException extends IOException {

		public DriverException(String message) {
			super(message);
		}

	}

	private class ExecJob extends FilterOutputStream {

		private final Process process;
		private final Thread pump;
		private volatile IOException error;
		private volatile int status;

		ExecJob(final OutputStream target) throws IOException {
			super(null);
			process = new ProcessBuilder(executable.getPath()).start();
			out = process.getOutputStream();
			// Its messages are read and dropped, so that they never hold it up.
			final InputStream messages = process.getErrorStream();
			new Thread("driver " + id + " messages") {
				@Override
				public void run() {
					try {
						while (messages.read(new byte[512]) > 0) {
						}
					} catch (IOException e) {
						// the executable has ended
					}
				}
			}.start();
			pump = new Thread("driver " + id) {
				@Override
				public void run() {
					try {
						InputStream in = process.getInputStream();
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;) {
							target.write(buf, 0, n);
						}
						target.flush();
						status = process.waitFor();
					} catch (IOException e) {
						error = e;
						process.destroy();
					} catch (InterruptedException e) {
						process.destroy();
					}
				}
			};
			pump.start();
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			try {
				out.write(b, off, len);
			} catch (IOException e) {
				close();
				throw new DriverException(executable.getName() + ": " + e.getMessage());
			}
		}

		/** Waits up to TIMEOUT for the executable to end; throws the transport's error or the executable's failure. */
		@Override
		public void close() throws IOException {
			try {
				out.close();
			} catch (IOException e) {
				// the executable has ended; its status tells why
			}
			try {
				pump.join(TIMEOUT * 1000L);
			} catch (InterruptedException e) {
				process.destroy();
				throw new InterruptedIOException(e.getMessage());
			}
			if (pump.isAlive()) {
				process.destroy();
				throw new DriverException(executable.getName() + " did not end");
			}
			if (error != null) {
				throw error;
			}
			if (status != 0) {
				throw new DriverException(executable.getName() + " ended with status " + status);
			}
		}

	}

	/** A canvas for drawing pages into bitmaps. */
	public static class PCanvas extends Canvas {

		public PCanvas(Bitmap bitmap) {
			super(bitmap);
		}

	}

}

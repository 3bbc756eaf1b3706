/*
 * Runs the SANE library as a command for one device, building each call's arguments from the
 * device name, every setting changed so far and the call's own flags. readOptions parses the
 * library's option list into ScannerOption objects that share the settings map, so a value chosen
 * through setOption goes with every later read, preview and scan. acquire starts the scan process
 * and keeps it in a field so that cancelScan can kill it. It then decodes the output file to scale
 * a preview or return the bitmap, and reports the outcome to the callback.
 */
package com.torrofen.printservice.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Transport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Drives one SANE device: its options, previews and scans. */
public class ScanDriver {

	/** An option line of the library's option list: name, bool choices, constraint, [value] and flags. */
	private static final Pattern OPTION = Pattern.compile("^\\s+--?([\\w-]+)(?:\\[=\\(([\\w|]+)\\)\\])?\\s*(.*?)\\s*\\[([^\\]]*)\\]((?: \\[\\w+\\])*)$");
	/**
	 * Matches a range constraint such as "1..10mm (in steps of 2)": min 1, max 10, step 2; any
	 * unit after max is dropped.
	 */
	private static final Pattern RANGE = Pattern.compile("^(-?[\\d.]+)\\.\\.(-?[\\d.]+)[a-z%]*(?: \\(in steps of ([\\d.]+)\\))?$");
	/**
	 * Strips the unit from one listed value, so "300dpi" gets the id "300" while its name keeps
	 * "300dpi"; a value such as "Color" stays as it is.
	 */
	private static final Pattern UNIT = Pattern.compile("^(-?[\\d.]+)[a-z%]+$");

	private final String backend;
	private final String vendor;
	private final String model;
	private final List<IScannerOption> options = new ArrayList<IScannerOption>();
	/**
	 * Changed option values keyed by option name, in insertion order; ScannerOption writes into
	 * it, so args locks it while iterating.
	 */
	private final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/**
	 * When null, the backend string is used as the device name.
	 */
	private Transport transport;
	/**
	 * Set only while a scan runs, so that cancelScan on another thread can destroy it.
	 */
	private volatile Process process;
	/**
	 * Lets acquire report CANCEL instead of SCAN_ERROR when the killed process fails.
	 */
	private volatile boolean cancelled;

	public ScanDriver(String backend, String vendor, String model) {
		this.backend = backend;
		this.vendor = vendor;
		this.model = model;
	}

	public String getBackend() {
		return backend;
	}

	public String getVendor() {
		return vendor;
	}

	public String getModel() {
		return model;
	}

	/** Options, previews and scans go from now on to the device of this scan transport ("sane://device"). */
	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	/**
	 * Returns a copy, so callers can iterate while readOptions replaces the list.
	 */
	public synchronized List<IScannerOption> getOptions() {
		return new ArrayList<IScannerOption>(options);
	}

	/** Reads the device's options under the values set so far; false when the device cannot be opened. */
	public synchronized boolean readOptions() {
		// Options are parsed into a separate list first, so a failed read keeps the previous
		// options.
		List<IScannerOption> read = new ArrayList<IScannerOption>();
		try {
			for (String line : SaneNative.finish(SaneNative.start(args("-A"))).split("\n")) {
				ScannerOption option = parse(line);
				if (option != null)
					read.add(option);
			}
		} catch (SaneNative.SaneException e) {
			return false;
		}
		options.clear();
		options.addAll(read);
		return true;
	}

	/**
	 * Runs the blocking read on a new thread; the callback is called on that thread.
	 */
	public void readOptions(final ReadOptionsCallback callback) {
		new Thread() {
			@Override
			public void run() {
				callback.message(readOptions() ? 0 : -1);
			}
		}.start();
	}

	public synchronized IScannerOptionValue getOptionValue(String id) {
		for (IScannerOption option : options) {
			if (option.getId().equals(id)) {
				try {
					// The cast holds because readOptions stores only ScannerOption objects; an
					// option without a value gives null.
					return ((ScannerOption) option).getValue();
				} catch (SaneNative.SaneException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Only options from the last read can be set; a value id that is not among the option's
	 * possible values makes SetValue throw IllegalArgumentException.
	 */
	public synchronized boolean setOption(String id, IScannerOptionValue value) {
		for (IScannerOption option : options) {
			if (option.getId().equals(id)) {
				((ScannerOption) option).SetValue(value.getId());
				return true;
			}
		}
		return false;
	}

	/** Scans with the current options and writes the image, scaled to fit maxWidth x maxHeight, to fnames[0]. */
	public boolean scanPreview(IScanCallback callback, String[] fnames, int maxWidth, int maxHeight, boolean returnBmp) {
		// The full scan goes to a temporary file beside the preview and is deleted afterwards, on
		// success or failure.
		File scan = new File(fnames[0] + ".scan.png");
		boolean ret = acquire(callback, scan.getPath(), fnames[0], maxWidth, maxHeight, returnBmp);
		scan.delete();
		return ret;
	}

	/** Writes the scan to fnames[0] (its format named by its extension) and, when given, a preview of it to fnames[1]. */
	public boolean scan(IScanCallback callback, String[] fnames, int previewMaxWidth, int previewMaxHeight, boolean returnBmp) {
		// The second file name, when present, receives the preview; the size limits apply only to
		// it.
		return acquire(callback, fnames[0], fnames.length > 1 ? fnames[1] : null, previewMaxWidth, previewMaxHeight, returnBmp);
	}

	public void cancelScan() {
		cancelled = true;
		// Reads the field once, so acquire clearing it in between cannot lead to a null
		// dereference.
		Process p = process;
		if (p != null)
			p.destroy();
	}

	private boolean acquire(IScanCallback callback, String file, String preview, int maxWidth, int maxHeight, boolean returnBmp) {
		cancelled = false;
		Bitmap bmp = null;
		try {
			// Stored before waiting, so that cancelScan can destroy it; a destroyed process makes
			// finish throw into the catch below.
			process = SaneNative.start(args("-o", file));
			SaneNative.finish(process);
			if (preview != null || returnBmp)
				bmp = BitmapFactory.decodeFile(file);
			if (preview != null) {
				// Scale is capped at 1, so small images are never enlarged; a 2000x3000 scan with
				// a 400x400 limit gives min(0.2, 0.133), a 267x400 preview.
				float scale = Math.min(1f, Math.min((float) maxWidth / bmp.getWidth(), (float) maxHeight / bmp.getHeight()));
				// Each side is kept at no less than 1 pixel for very thin images.
				bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true);
				FileOutputStream out = new FileOutputStream(preview);
				// Written as PNG when the name ends in ".png" in any case, and as JPEG at quality
				// 90 otherwise.
				bmp.compress(preview.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			}
		} catch (Exception e) {
			// The message is stored on the error type, where callers read why the scan failed.
			ResultType.ERROR_SCANNING.setMessage(e.getMessage());
			callback.finish(cancelled ? Result.CANCEL : Result.SCAN_ERROR, null);
			return false;
		} finally {
			// Cleared on every path, so a later cancelScan does not touch a finished process.
			process = null;
		}
		callback.finish(Result.OK, returnBmp ? bmp : null);
		return true;
	}

	private List<String> args(String... extra) {
		String device = transport == null ? backend : transport.uri.getRawSchemeSpecificPart().substring(2);
		List<String> args = new ArrayList<String>(Arrays.asList("-d", device));
		synchronized (settings) {
			for (Map.Entry<String, String> e : settings.entrySet()) {
				// One-letter names take the short form "-x value"; longer names take
				// "--name=value".
				if (e.getKey().length() == 1)
					args.addAll(Arrays.asList("-" + e.getKey(), e.getValue()));
				else
					args.add("--" + e.getKey() + "=" + e.getValue());
			}
		}
		args.addAll(Arrays.asList(extra));
		return args;
	}

	/** The option of an active option line whose values can be listed; null for any other line. */
	private ScannerOption parse(String line) {
		Matcher m = OPTION.matcher(line);
		// Skips lines that don't match, options whose value or flags say inactive, and list
		// constraints ending in ",...".
		if (!m.matches() || m.group(4).equals("inactive") || m.group(5).contains("inactive") || m.group(3).contains(",..."))
			return null;
		List<IScannerOptionValue> values = new ArrayList<IScannerOptionValue>();
		Matcher r = RANGE.matcher(m.group(3));
		// A bool option lists its choices beside its name, so "--preview[=(yes|no)]" yields yes
		// and no.
		if (m.group(2) != null) {
			for (String v : m.group(2).split("\\|"))
				values.add(new ScannerOption.Value(v, v));
		} else if (r.matches()) {
			double min = Double.parseDouble(r.group(1)), max = Double.parseDouble(r.group(2));
			// A missing or non-positive step becomes 1, which also keeps the loop below finite.
			double step = r.group(3) == null || Double.parseDouble(r.group(3)) <= 0 ? 1 : Double.parseDouble(r.group(3));
			for (int i = 0; min + i * step <= max; i++) {
				double v = min + i * step;
				// Whole values print without a decimal point, so 2.0 becomes "2"; other values
				// print as float, so 0.5 becomes "0.5".
				String id = v == (long) v ? String.valueOf((long) v) : String.valueOf((float) v);
				values.add(new ScannerOption.Value(id, id));
			}
		} else if (!m.group(3).isEmpty() && !m.group(3).contains("<")) {
			for (String v : m.group(3).split("\\|")) {
				String id = UNIT.matcher(v).replaceAll("$1");
				values.add(new ScannerOption.Value(id, v));
			}
		} else {
			return null;
		}
		// When no listed value equals the bracketed current value, that value is appended, so
		// every returned option has a current value; for a range of 1..9 in steps of 2 with
		// current value "4", "4" is added.
		IScannerOptionValue current = null;
		for (IScannerOptionValue v : values)
			if (v.getId().equals(m.group(4)))
				current = v;
		if (current == null)
			values.add(current = new ScannerOption.Value(m.group(4), m.group(4)));
		return new ScannerOption(m.group(1), m.group(1), values, current, settings);
	}

}

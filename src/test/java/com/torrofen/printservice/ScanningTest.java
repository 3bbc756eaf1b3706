/*
 * Exercises scanning through the SANE library packs. packsSetUp zips the pack folders into the
 * vendor rule's data folder and installs them with a PrintersManager. discoverScanner runs a Wi-Fi
 * discovery until a scanner with a given title shows up, and the tests then read, change and
 * reload scan options before scanning. Setup results, option-read statuses and scan results all
 * land in the one results queue, so each poll reads the value the step before it produced. A
 * leftover entry would shift every later assertion.
 */
package com.torrofen.printservice;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torrofen.printservice.core.DriverFactory;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.scan.*;
import com.torrofen.TestSupport.VendorStandIn;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.printer.NetworkPrinter;

import java.io.*;
import java.nio.file.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.zip.*;


/** SANE packs from the vendor stand-in, the test scanner found, its options kept and saved, preview and scan (Debian's scanimage). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanningTest {

	/**
	 * As a ClassRule it wraps the whole class once, so both tests share one vendor whose data
	 * folder receives the pack zips.
	 */
	@ClassRule
	public static final VendorStandIn vendor = new VendorStandIn();
	/**
	 * Holds Result values as well as the integer statuses from readScanOptions, so the order of
	 * polls must match the order in which callbacks fire.
	 */
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
	private final ISetupPrinterCallback setupCallback = new ISetupPrinterCallback() {
		public void start() {
		}

		public void libraryPackInstallationProcess(int percents) {
		}

		public void finish(Result result) {
			results.add(result);
		}
	};
	/**
	 * The bitmap is ignored; only the result is queued.
	 */
	private final IScanCallback scanCallback = (result, bitmap) -> results.add(result);

	private final Context context = RuntimeEnvironment.getApplication();

	/** The SANE packs, served by the vendor stand-in, set up. */
	private PrintersManager packsSetUp() throws Exception {
		// Both the base sane pack and sane_test are zipped before any setup, since the setups
		// below fetch them from the vendor's data folder. Each name carries the CPU ABI that
		// DriverFactory reports for this context.
		for (String pack : new String[] { "sane", "sane_test" })
			zip(new File("stubs/sane", pack).toPath(), new File(vendor.data, pack + "_1_0_" + DriverFactory.getCPUABI(context, false) + ".zip"));
		PrintersManager pm = new PrintersManager(context, null);
		// The basic SANE library is installed synchronously and reports through its boolean
		// return. Only after it is in place is the Test backend's library set up on a thread, and
		// that result arrives in results.
		assertTrue(pm.setup_no_thread(DriverPackSANE.getAvailableBasicLib(context), true, setupCallback));
		pm.setup(DriverPackSANE.getAvailableLibs(context, "Test", false).get(0), true, setupCallback);
		// Installing takes longer than the other steps, hence 60 seconds. On timeout poll returns
		// null, which fails the comparison with OK.
		assertEquals(Result.OK, results.poll(60, TimeUnit.SECONDS));
		return pm;
	}

	/** The first scanner with that title that a full Wi-Fi discovery reports. */
	private static Printer discoverScanner(PrintersManager pm, String title) throws Exception {
		BlockingQueue<IPrinter> found = new LinkedBlockingQueue<IPrinter>();
		pm.startDiscoverWiFi(new IDiscoverCallback() {
			public void start() {
			}

			public void printerFound(List<IPrinter> list) {
				// Each reported list is filtered to scanners whose name starts with the title, so
				// other printers found meanwhile are ignored; the first match is what poll
				// returns.
				for (IPrinter p : list)
					if (((Printer) p).isScan() && p.getName().startsWith(title))
						found.add(p);
			}

			public void finish(Result result) {
			}
		});
		// After 30 seconds without a match this is null. Discovery is stopped either way before
		// returning.
		Printer scanner = (Printer) found.poll(30, TimeUnit.SECONDS);
		pm.stopDiscoverWiFi();
		return scanner;
	}

	@Test
	public void scannerFoundOptionsKeptAndSavedPreviewScanAndError() throws Exception {
		Printer scanner = discoverScanner(packsSetUp(), "Noname");
		assertTrue(scanner.id.iterator().next().startsWith("sane://test:0|"));
		// The callback form returns true and later posts status 0 into results. The form without a
		// callback, used below, is read back straight after it returns.
		assertTrue(scanner.readScanOptions(status -> results.add(status)));
		assertEquals(0, results.poll(30, TimeUnit.SECONDS));
		// mode and resolution are compared by the option value's id.
		assertEquals("Color", scanner.getScanOptionValue("mode").getId()); // from the pack's test.conf
		assertTrue(scanner.setScanOption("resolution", value(scanner, "resolution", "100")));
		assertTrue(scanner.readScanOptions());
		assertEquals("100", scanner.getScanOptionValue("resolution").getId());

		// The copy loaded from disk needs its transports rebuilt from the scanner's PID before
		// options can be read. Reading resolution 100 from it shows that setScanOption also saved
		// the choice.
		Printer saved = (Printer) Utils.loadCurrentPrinters();
		String pid = scanner.id.iterator().next();
		saved.updateTransports(SaneNative.printerFromPID(pid));
		saved.readScanOptions(status -> results.add(status));
		assertEquals(0, results.poll(30, TimeUnit.SECONDS));
		assertEquals("100", saved.getScanOptionValue("resolution").getId());

		scanAndPreview(scanner);

		File file = new File(context.getCacheDir(), "none.png");
		// A PID naming a device nope:0 that the backend does not have.
		Printer none = SaneNative.printerFromPID("sane://nope:0|VENDOR:x|MODEL:y|.scanner");
		assertFalse(none.scan(scanCallback, new String[] { file.getPath() }, 0, 0, false));
		// poll without a timeout returns null at once when the queue is empty, so SCAN_ERROR must
		// already be queued when scan returns false. The same holds for OK after a successful
		// scan.
		assertEquals(Result.SCAN_ERROR, results.poll());
		// The message is read from the SCAN_ERROR constant itself and has to name the failing
		// device. No output file may be left behind.
		assertTrue(Result.SCAN_ERROR.getType().getMessage().contains("nope:0"));
		assertFalse(file.exists());
	}

	@Test
	public void networkPrinterGetsItsScannerThroughSaneNetAndScansOnTheChosenTransport() throws Exception {
		PrintersManager pm = packsSetUp();
		NetworkPrinter standIn = new NetworkPrinter(Files.createTempDirectory("jobs").toFile());
		try {
			standIn.start();
			Printer p = discoverScanner(pm, NetworkPrinter.NAME);
			// At least one id must come through SANE's net backend on 127.0.0.1. On failure, the
			// message lists all ids.
			assertTrue(p.id.toString(), p.id.stream().anyMatch(id -> id.startsWith("sane://net:127.0.0.1:test:0|")));
			assertTrue(p.readScanOptions(status -> results.add(status)));
			assertEquals(0, results.poll(30, TimeUnit.SECONDS));
			// Gray here and Color from the local test device tell the two transports apart; the
			// checks after the switch rely on this.
			assertEquals("Gray", p.getScanOptionValue("mode").getId()); // saned's test backend (.ci/saned)
			assertTrue(p.setScanOption("resolution", value(p, "resolution", "100")));
			scanAndPreview(p);

			// with the local test device as a second scan transport, choosing the network one again sends the next calls there
			p.updateTransports(SaneNative.printerFromPID("sane://test:0|VENDOR:Noname|MODEL:frontend-tester|.scanner"));
			assertTrue(p.readScanOptions());
			assertEquals("Color", p.getScanOptionValue("mode").getId());
			CloudBusinessTest.setUp(pm, p);
			// setScanTransport reports through setupCallback, so its result is polled from the
			// shared queue.
			p.setScanTransport(0, setupCallback); // transports in order of connection string: net:..., then test:0
			assertEquals(Result.OK, results.poll(30, TimeUnit.SECONDS));
			assertTrue(p.readScanOptions());
			// Gray again shows that option reads went back to the network transport.
			assertEquals("Gray", p.getScanOptionValue("mode").getId());
		} finally {
			standIn.stop();
		}
	}

	/** A scan and a preview of it, of the sizes that the scanner's options (at 100 dpi) give. */
	private void scanAndPreview(Printer scanner) throws Exception {
		// Pixels are dpi times millimetres divided by 25.4, cut to int. At 100 dpi an x of 50.8
		// gives 200.
		int width = (int) (100 * Double.parseDouble(scanner.getScanOptionValue("x").getId()) / 25.4);
		int height = (int) (100 * Double.parseDouble(scanner.getScanOptionValue("y").getId()) / 25.4);
		File scan = new File(context.getCacheDir(), "scan.png"), preview = new File(context.getCacheDir(), "preview.png");
		assertTrue(scanner.scan(scanCallback, new String[] { scan.getPath() }, 0, 0, false));
		assertEquals(Result.OK, results.poll());
		assertSize(scan, width, height);
		assertTrue(scanner.scanPreview(scanCallback, new String[] { preview.getPath() }, 100, 100, false));
		assertEquals(Result.OK, results.poll());
		// The preview must fit a 100 by 100 box and keep the aspect ratio. For a 200 by 300 scan,
		// fit is min(0.5, 0.3333) = 0.3333, giving round(66.67) = 67 by 100.
		float fit = Math.min(100f / width, 100f / height);
		assertSize(preview, Math.round(width * fit), Math.round(height * fit));
	}

	/**
	 * Returns null when either the option or the value id is absent. Each option is cast to
	 * ScannerOption to reach getPossibleValues.
	 */
	private static IScannerOptionValue value(Printer p, String option, String id) {
		for (IScannerOption o : p.getScanOptions())
			if (o.getId().equals(option))
				for (IScannerOptionValue v : ((ScannerOption) o).getPossibleValues())
					if (v.getId().equals(id))
						return v;
		return null;
	}

	private static void assertSize(File file, int width, int height) {
		Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
		// Comparing width x height strings makes a failure show both sizes at once. A file
		// BitmapFactory cannot decode gives a null bitmap and fails here.
		assertEquals(width + "x" + height, bmp.getWidth() + "x" + bmp.getHeight());
	}

	/** A library pack zip with stored entries, directories first, as the pack installer reads them. */
	private static void zip(Path dir, File zip) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)); java.util.stream.Stream<Path> paths = Files.walk(dir)) {
			// Files.walk yields the root first, and skip(1) drops it. Sorting puts a parent path
			// before everything under it, since the parent is a prefix of those paths.
			for (Path p : (Iterable<Path>) paths.sorted().skip(1)::iterator) {
				byte[] data = Files.isDirectory(p) ? new byte[0] : Files.readAllBytes(p);
				// Entry names are relative to the pack folder, and directories get the trailing
				// slash that marks a zip directory entry.
				ZipEntry e = new ZipEntry(dir.relativize(p) + (Files.isDirectory(p) ? "/" : ""));
				CRC32 crc = new CRC32();
				crc.update(data);
				// ZipOutputStream rejects a STORED entry whose size and CRC are not set before
				// putNextEntry. Directories get the CRC of empty data.
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCrc(crc.getValue());
				e.setTime(Files.getLastModifiedTime(p).toMillis());
				out.putNextEntry(e);
				out.write(data);
				out.closeEntry();
			}
		}
	}

}

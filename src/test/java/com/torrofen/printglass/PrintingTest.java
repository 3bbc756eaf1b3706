package com.torrofen.printglass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static com.torrofen.TestSupport.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.google.android.glass.widget.CardScrollView;
import com.torrofen.printservice.*;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.User;
import com.torrofen.printservice.transports.TransportTypeRAW;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import stubs.vendor.VendorServer;

/** Printing from the printers screen, driver packs, options and the spooler's error paths, against a raw socket printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest {

	private final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();
	private ServerSocket raw;
	private final Context app = PrintGlass.getContext();

	@Before
	public void startPrinter() throws Exception {
		System.setProperty(Discover.TARGET_PROPERTY, "127.0.0.1");
		raw = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					try (Socket s = raw.accept()) {
						byte[] job = s.getInputStream().readAllBytes();
						if (job.length > 0)
							jobs.add(job);
					}
				}
			} catch (IOException closed) {
			}
		}).start();
	}

	@After
	public void stopPrinter() throws IOException {
		raw.close();
	}

	@Test
	public void tapOnPrinterCardPrintsThePhoto() throws Exception {
		assertNull(prefs().getString("hplip", null));
		String card = tapPrinter(printer("HP LaserJet Pro M404"), false);
		assertTrue(card, card.contains(app.getString(R.string.label_print_succesfull)));
		int[][] page = ppmPages(jobs.poll(5, TimeUnit.SECONDS)).get(0);
		assertTrue(Arrays.stream(page).flatMapToInt(Arrays::stream).filter(c -> c == Color.RED).count() > page.length * page[0].length / 3);
		assertEquals("1.0", prefs().getString("hplip", null));
		assertTrue(new File(Utils.getFilesDirInt("hplip"), "hplip").canExecute());
	}

	@Test
	public void printerStoppedAfterDiscoveryShowsError() throws Exception {
		// setup's connection check fails, and its error is shown: nothing is printed
		String card = tapPrinter(printer("HP LaserJet Pro M404"), true);
		assertFalse(card, card.contains(app.getString(R.string.label_print_succesfull)));
		assertTrue(card, card.contains(app.getString(R.string.error_transport)));
		Printer none = new Printer(0);
		none.title = "No Transport";
		card = tapPrinter(none, false);
		assertTrue(card, card.contains(app.getString(R.string.error_printer_unsupported)));
	}

	@Test
	public void packFromVendorThenOptionsAndTestPage() throws Exception {
		VendorServer vendor = vendor("stubs/libpacks");
		try {
			Printer p = printer("Zebra ZD410");
			ITransportType raw = p.getTransportTypeList().get(0);
			IDriverHandle zd410 = drivers(p).get(0);
			CompletableFuture<List<DriverHandleEntry>> tree = new CompletableFuture<>();
			PrintGlass.printersManager.getDriversList(raw, new IGetDriversCallback() {
				public void start() {}
				public void finish(List<DriverHandleEntry> d) { tree.complete(d); }
			});
			DriverHandleEntry zebra = tree.get(20, TimeUnit.SECONDS).stream().filter(e -> e.name.equals("Zebra")).findFirst().get();
			assertEquals(5, zebra.data.size());
			assertTrue(zebra.data.stream().anyMatch(e -> zd410.equals(e.driverHandle)));
			List<Integer> progress = new CopyOnWriteArrayList<>();
			assertEquals(Result.OK, setup(p, zd410, progress));
			assertFalse(progress.isEmpty());

			IPrinterOption paper = p.getOptions().get(0), mode = p.getOptions().get(1);
			p.paperAutoSelect(600, 400, ContextType.PAPER_IMAGES);
			assertEquals("photo", p.getOptionValue(paper).getId());
			p.setOptionValue(paper, p.getOptionValuesList(paper).get(0));
			assertEquals("normal", p.getOptionValue(mode).getId());
			p.setOptionValue(paper, p.getOptionValuesList(paper).get(4));
			assertEquals("high", p.getOptionValue(mode).getId());
			p.setOptionValue(mode, p.getOptionValuesList(mode).get(0));
			IPrinterContext ctx = p.getContext();
			assertEquals(Arrays.asList(288, 432, 75), Arrays.asList(ctx.getPaperWidth(), ctx.getPaperHeight(), ctx.getHResolution()));

			ActivityPrinters.currentPrinter = p;
			assertEquals(Result.OK, print(p));
			int[][] page = ppmPages(jobs.poll(5, TimeUnit.SECONDS)).get(0);
			assertEquals(ctx.getImageArea().width() * 75 / 72 + "x" + ctx.getImageArea().height() * 75 / 72, page[0].length + "x" + page.length);
			assertTrue(Arrays.stream(page).flatMapToInt(Arrays::stream).anyMatch(c -> c != Color.WHITE));

			Files.write(new File(Utils.getFilesDirInt("zebra"), "zebra").toPath(), "#!/bin/sh\nexit 3\n".getBytes());
			assertEquals(Result.PRINTING_ERROR, print(p));
			assertEquals(ResultType.ERROR_DRIVER, Result.PRINTING_ERROR.getType());
			assertEquals("zebra ended with status 3", ResultType.ERROR_DRIVER.getMessage());

			// a driver that never ends fails its job within the timeout (30 s), and the spooler goes on
			Files.write(new File(Utils.getFilesDirInt("zebra"), "zebra").toPath(), "#!/bin/sh\ncat >/dev/null\nexec sleep 600\n".getBytes());
			Printer hp = printer("HP LaserJet Pro M404");
			assertEquals(Result.OK, setup(hp, drivers(hp).get(0), new ArrayList<>()));
			long t = System.currentTimeMillis();
			CompletableFuture<Result> hung = printing(p), next = printing(hp);
			assertEquals(Result.PRINTING_ERROR, hung.get(60, TimeUnit.SECONDS));
			assertTrue(System.currentTimeMillis() - t < 35000);
			assertEquals("zebra did not end", ResultType.ERROR_DRIVER.getMessage());
			assertEquals(Result.OK, next.get(60, TimeUnit.SECONDS));
		} finally {
			vendor.stop();
		}
	}

	@Test
	public void packMissingOnVendorFailsSetup() throws Exception {
		VendorServer vendor = vendor(Files.createTempDirectory("libpacks").toString());
		try {
			Printer p = printer("Able AP1300");
			Result r = setup(p, drivers(p).get(0), new ArrayList<>());
			assertEquals(Result.SETUP_ERROR, r);
			assertEquals(ResultType.ERROR_LIBRARY_PACK_INSTALLATION, r.getType());
		} finally {
			vendor.stop();
		}
	}

	private static List<IDriverHandle> drivers(Printer p) throws Exception {
		CompletableFuture<LinkedHashMap<ITransportType, List<IDriverHandle>>> found = new CompletableFuture<>();
		PrintGlass.printersManager.findDrivers(p, new IFindDriversCallback() {
			public void start() {}
			public void finish(LinkedHashMap<ITransportType, List<IDriverHandle>> d) { found.complete(d); }
		});
		return found.get(20, TimeUnit.SECONDS).get(p.getTransportTypeList().get(0));
	}

	/** The vendor stand-in and a Wi-Fi connection. */
	private VendorServer vendor(String libpacks) throws Exception {
		VendorServer v = started(new VendorServer(Files.createTempDirectory("vendor").toFile(), new File(libpacks)));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return v;
	}

	private static Result setup(Printer p, IDriverHandle handle, List<Integer> progress) throws Exception {
		CompletableFuture<Result> done = new CompletableFuture<>();
		PrintGlass.printersManager.setup(p, handle, p.getTransportTypeList().get(0), true, callback(done, progress));
		return done.get(30, TimeUnit.SECONDS);
	}

	private static ISetupPrinterCallback callback(CompletableFuture<Result> done, List<Integer> progress) {
		return new ISetupPrinterCallback() {
			public void start() {}
			public void libraryPackInstallationProcess(int percents) { progress.add(percents); }
			public void finish(Result result) { done.complete(result); }
		};
	}

	private static Result print(Printer p) throws Exception {
		return printing(p).get(60, TimeUnit.SECONDS);
	}

	private static CompletableFuture<Result> printing(Printer p) {
		CompletableFuture<Result> done = new CompletableFuture<>();
		p.print("test", new Vector<IPage>(Collections.singletonList(new TestPage())), 1, new IPrintCallback() {
			public void start() {}
			public void startingPrintJob() {}
			public void preparePage(int pageNum) {}
			public void sendingPage(int pageNum, int progress) {}
			public boolean needCancel() { return false; }
			public void finishingPrintJob() {}
			public void finish(Result result, int pagesCount, int pagesPrinted) {
				done.complete(result == Result.OK && pagesPrinted != 1 ? Result.CANCEL : result);
			}
		});
		return done;
	}

	private String tapPrinter(Printer printer, boolean stop) throws Exception {
		serveRedPhoto(7);
		ActivityPrinters a = Robolectric.buildActivity(ActivityPrinters.class, new Intent().putExtra("imageid", 7L)).setup().get();
		String searching = app.getString(R.string.label_scan_printer);
		await("search ends", () -> !screenText(a).isEmpty() && !screenText(a).contains(searching));
		a.discoverCallback.printerFound(Collections.<IPrinter>singletonList(printer));
		a.discoverCallback.finish(Result.OK);
		shadowMainLooper().idle();
		if (stop)
			raw.close();
		CardScrollView cards = (CardScrollView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		cards.performItemClick(null, 0, 0);
		String done = app.getString(R.string.label_images_return);
		await("result card", () -> screenText(a).contains(done));
		return screenText(a);
	}

	private Printer printer(String model) {
		Printer p = new Printer(0);
		p.title = p.model = model;
		p.owner = new User();
		p.id.add(model + "._pdl-datastream._tcp.local.");
		p.addTransportType(new TransportTypeRAW("raw", "socket://127.0.0.1:" + raw.getLocalPort()));
		return p;
	}

	private static android.content.SharedPreferences prefs() {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(PrintGlass.getContext());
	}

}

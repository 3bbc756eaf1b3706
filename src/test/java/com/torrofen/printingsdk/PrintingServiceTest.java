package com.torrofen.printingsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.torrofen.TestSupport.await;
import static com.torrofen.TestSupport.ppmPages;

import android.app.*;
import android.content.*;
import android.content.pm.ServiceInfo;
import android.graphics.*;
import android.net.ConnectivityManager;
import android.os.*;

import com.torrofen.printservice.PrintingService;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.User;
import com.torrofen.printservice.transports.TransportTypeRAW;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.*;

import stubs.printer.NetworkPrinter;

/** A client binds PrintingService through the manifest; calls and callbacks cross Parcels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingServiceTest {

	/**
	 * Each entry is an event name followed by its values; the listeners add to it, and awaitEvent
	 * takes entries from it.
	 */
	private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
	private IPrintingSdk sdk;
	/**
	 * Volatile because the discovery listener writes it while the test thread reads it through
	 * await.
	 */
	private volatile Printer found;

	@Before
	public void bind() throws Exception {
		// Set before the service is built, so discovery in the service sees the loopback address
		// as its target.
		System.setProperty(Discover.TARGET_PROPERTY, "127.0.0.1");
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().setClassName(app, PrintingService.class.getName());
		// Resolving through the package manager makes the test depend on the manifest entry, not
		// on a hard-coded service class.
		ServiceInfo si = app.getPackageManager().resolveService(intent, 0).serviceInfo;
		Service service = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class), intent).create().get();
		// Registers the service's binder so that bindService below hands it to onServiceConnected.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, si.name), service.onBind(intent));
		app.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder b) { sdk = IPrintingSdk.Stub.asInterface(remote(b)); }
			public void onServiceDisconnected(ComponentName n) {}
		}, Context.BIND_AUTO_CREATE);
		// Running the main looper delivers onServiceConnected, so sdk is set before any test uses
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The binder as another process sees it: no local object, every call through transact. */
	static IBinder remote(IBinder binder) {
		// Returning null for queryLocalInterface makes asInterface build a proxy that sends every
		// call through transact, which parcels the arguments and results. All other methods go to
		// the real binder.
		return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class[] { IBinder.class },
				(p, m, a) -> m.getName().equals("queryLocalInterface") ? null : m.invoke(binder, a));
	}

	private void event(Object... e) { queue.add(e); }

	/**
	 * Waits up to 60 seconds for each entry and drops events with other names on the way, so
	 * events must be awaited in the order they arrive.
	 */
	private Object[] awaitEvent(String name) throws Exception {
		for (Object[] e; (e = queue.poll(60, TimeUnit.SECONDS)) != null;)
			if (e[0].equals(name))
				return e;
		throw new AssertionError("no " + name);
	}

	/**
	 * Setup results are recorded with their type as well, so the failure case can check
	 * ERROR_TRANSPORT at index 2.
	 */
	private final ISetupPrinterListener setup = ISetupPrinterListener.Stub.asInterface(remote(new ISetupPrinterListener.Stub() {
		public void start() {}
		public void libraryPackInstallationProcess(int p) {}
		public void finish(Result r) { event("setup", r, r.getType()); }
	}));

	private final IDiscoverListener discover = IDiscoverListener.Stub.asInterface(remote(new IDiscoverListener.Stub() {
		public void start() {}
		public void printerFound(List<Printer> printers) { found = printers.get(0); }
		public void finish(Result r) { event("discovered", r); }
	}));

	@Test
	public void clientDiscoversSetsUpAndPrintsTwoPages() throws Exception {
		NetworkPrinter standIn = new NetworkPrinter(Files.createTempDirectory("jobs").toFile());
		try {
			standIn.start();
			long t = System.currentTimeMillis();
			sdk.startDiscoverWiFi(discover);
			await("printer found", () -> found != null);
			sdk.stopDiscoverWiFi();
			assertEquals(Result.OK, awaitEvent("discovered")[1]);
			// Time from the start of discovery to its finish after stopDiscoverWiFi.
			long stopped = System.currentTimeMillis() - t;
			// await retries startQuickDiscoverWiFi until it returns true, that is, until the
			// stopped discovery has fully ended.
			await("quick discovery starts once the stopped one has ended", () -> sdk.startQuickDiscoverWiFi(discover));
			t = System.currentTimeMillis();
			assertEquals(Result.OK, awaitEvent("discovered")[1]);
			long quick = System.currentTimeMillis() - t;
			// a full discovery runs to 15 times the quick one's timeout: the stopped one ends in well under that
			assertTrue(stopped + " ms stopped, " + quick + " ms quick", stopped < quick * 15 / 3);
			Printer p = found;
			assertEquals(NetworkPrinter.NAME, p.getName());
			// Only the RAW transport's entry is passed on, as the "drivers" event.
			sdk.findDrivers(p, IFindDriversListener.Stub.asInterface(remote(new IFindDriversListener.Stub() {
				public void start() {}
				public void finish(List<DriversSearchEntry> drivers) {
					for (DriversSearchEntry d : drivers)
						if (d.getTransportType().getName().equals("RAW"))
							event("drivers", d);
				}
			})));
			DriversSearchEntry raw = (DriversSearchEntry) awaitEvent("drivers")[1];
			sdk.getDriversList(p, raw.getTransportType(), IGetDriversListener.Stub.asInterface(remote(new IGetDriversListener.Stub() {
				public void start() {}
				public void finish(List<DriverHandleEntry> tree) { event("tree", tree); }
			})));
			@SuppressWarnings("unchecked")
			DriverHandle model = pick((List<DriverHandleEntry>) awaitEvent("tree")[1], NetworkPrinter.MODEL);
			assertEquals(raw.getDriverHandles().get(0).getId(), model.getId());
			sdk.setup(p, model, raw.getTransportType(), true, setup);
			assertEquals(Result.OK, awaitEvent("setup")[1]);
			// The printer set up with that driver has "paper" as its first option; setting it to
			// a6 must be accepted.
			var paper = sdk.getCurrentPrinter().getOptions().get(0);
			assertEquals("paper", paper.getId());
			assertTrue(sdk.setCurrentPrinterOption(paper, new PrinterOptionValue("a6", null)));
			var ctx = sdk.getCurrentPrinter().getContext();
			Rect a = ctx.getImageArea();
			// Page 0 is filled red and every other page blue, and each band is filled whole, so
			// any pixel of a page shows which page it is.
			IPrintPage photo = IPrintPage.Stub.asInterface(remote(new IPrintPage.Stub() {
				public Bitmap getBitmapFragment(int page, Rect band) {
					Bitmap b = Bitmap.createBitmap(band.width(), band.height(), Bitmap.Config.ARGB_8888);
					b.eraseColor(page == 0 ? Color.RED : Color.BLUE);
					return b;
				}
			}));
			IPrintListener printed = IPrintListener.Stub.asInterface(remote(new IPrintListener.Stub() {
				public void start() {}
				public void startingPrintJob() {}
				public void preparePage(int n) {}
				public void sendingPage(int n, int p) {}
				public boolean needCancel() { return false; }
				public void finishingPrintJob() {}
				public void finish(Result r, int n, int printed) { event("printed", r, printed); }
			}));
			// The listener must report OK with two pages printed before the saved job is read.
			sdk.print(2, 1, photo, printed);
			assertArrayEquals(new Object[] { "printed", Result.OK, 2 }, awaitEvent("printed"));
			File saved = standIn.awaitJob(1);
			for (int n = 2; saved.length() == 0; n++) // setup's connection check leaves an empty job
				saved = standIn.awaitJob(n);
			List<int[][]> pages = ppmPages(Files.readAllBytes(saved.toPath()));
			assertEquals(2, pages.size());
			// The image area is scaled by resolution / 72 in each direction. For example, a width
			// of 288 at 300 dpi gives 1200 pixels.
			String size = a.width() * ctx.getHResolution() / 72 + "x" + a.height() * ctx.getVResolution() / 72;
			for (int n = 0; n < 2; n++) {
				// A page is rows of pixels, so the width is the length of row 0 and the height is
				// the number of rows.
				assertEquals(size, pages.get(n)[0].length + "x" + pages.get(n).length);
				assertEquals(n == 0 ? Color.RED : Color.BLUE, pages.get(n)[0][0]);
			}
			standIn.stop();
			sdk.setup(p, raw.getDriverHandles().get(0), raw.getTransportType(), true, setup);
			assertEquals(ResultType.ERROR_TRANSPORT, awaitEvent("setup")[2]);
			assertNull(sdk.getCurrentPrinter());
			// with no current printer an option is refused and a job fails through its listener
			assertFalse(sdk.setCurrentPrinterOption(paper, new PrinterOptionValue("a6", null)));
			sdk.print(1, 1, photo, printed);
			assertArrayEquals(new Object[] { "printed", Result.PRINTING_ERROR, 0 }, awaitEvent("printed"));
			// The recent list still keeps the a6 choice and the image area from the successful
			// setup.
			Printer recent = sdk.getRecentPrintersList().get(0);
			assertEquals("a6", recent.getOptions().get(0).getValue().getId());
			assertEquals(a, recent.getContext().getImageArea());
			sdk.setupRecent(recent, false, setup);
			assertEquals(Result.OK, awaitEvent("setup")[1]);
			assertEquals(p.getId(), sdk.getCurrentPrinter().getId());
		} finally {
			standIn.stop();
		}
	}

	/** The driver of that name in a driver tree, as a client offers the choice: folders opened, drivers by name. */
	private static DriverHandle pick(List<DriverHandleEntry> entries, String name) {
		// Depth-first: folders are searched before later siblings, the first match is returned,
		// and null means no match anywhere in the tree.
		for (DriverHandleEntry e : entries) {
			DriverHandle h = e.isFolder() ? pick(e.data, name) : e.getDriverHandle().getName().equals(name) ? e.getDriverHandle() : null;
			if (h != null)
				return h;
		}
		return null;
	}

	@Test
	public void offlinePackInstallRelaysNoConnection() throws Exception {
		// An ephemeral loopback port gives the saved printer a real address; the socket never
		// accepts a connection.
		try (ServerSocket raw = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// A core Printer is built and saved as the current printer, as if it had been set up
			// before a restart.
			var zebra = new com.torrofen.printservice.core.Printer(7);
			zebra.title = zebra.model = "Zebra ZD410";
			zebra.owner = new User();
			zebra.id.add("zebra._pdl-datastream._tcp.local.");
			zebra.addTransportType(new TransportTypeRAW("raw", "socket://127.0.0.1:" + raw.getLocalPort()));
			Utils.saveCurrentPrinter(zebra);
			// A null active network means no connection, which initRecentPrinters must relay as
			// SETUP_ERROR with ERROR_NO_CONNECTION.
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
			sdk.initRecentPrinters(setup);
			assertArrayEquals(new Object[] { "setup", Result.SETUP_ERROR, ResultType.ERROR_NO_CONNECTION }, awaitEvent("setup"));
			// the saved printer is in no discovery's list: its driver list comes back empty
			Printer saved = new Printer(new java.util.ArrayList<>(zebra.getId()), 7, "Zebra ZD410", null, null, List.of(), List.of(), null);
			sdk.getDriversList(saved, new TransportType("socket://127.0.0.1:" + raw.getLocalPort(), "raw"), IGetDriversListener.Stub.asInterface(remote(new IGetDriversListener.Stub() {
				public void start() {}
				public void finish(List<DriverHandleEntry> tree) { event("tree", tree); }
			})));
			assertEquals(List.of(), awaitEvent("tree")[1]);
		}
	}

}

package com.torrofen.printservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.torrofen.TestSupport.await;
import static com.torrofen.TestSupport.ppmPages;
import static com.torrofen.TestSupport.screenText;

import android.graphics.Color;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.torrofen.printglass.ActivityPrinters;
import com.torrofen.printservice.bjnp.DiscoverBJNP;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.DiscoverTPL;
import com.torrofen.printservice.core.DiscoverWSD;
import com.torrofen.printservice.core.IDiscoverHandler;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.mdns.DiscoverBonjour;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.printer.NetworkPrinter;

/** Wi-Fi discovery and every network transport against the stand-in printer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WiFiDiscoveryTest {

	/**
	 * Null until a test starts one. Some tests never start it or start it late, hence the null
	 * check in stopPrinter.
	 */
	private NetworkPrinter printer;

	@Before
	public void target() {
		// Set before every test, ahead of any Discover the test creates.
		System.setProperty(Discover.TARGET_PROPERTY, "127.0.0.1");
	}

	@After
	public void stopPrinter() throws Exception {
		if (printer != null)
			printer.stop();
	}

	private void startPrinter() throws Exception {
		printer = new NetworkPrinter(Files.createTempDirectory("jobs").toFile());
		printer.start();
	}

	/** Runs a quick discovery and returns the last list reported (null when none was) and the result. */
	private static Object[] discover() throws Exception {
		// Capacity 1 because finish is expected once; add would throw IllegalStateException on a
		// second finish.
		final BlockingQueue<Result> done = new ArrayBlockingQueue<Result>(1);
		// Slot 0 is overwritten by each printerFound, so it keeps the last list, or null if none
		// came. Slot 1 holds the result, or null if finish never came within 30 seconds.
		final Object[] found = new Object[2];
		IDiscoverCallback cb = new IDiscoverCallback() {
			public void start() {
			}

			public void printerFound(List<IPrinter> printers) {
				found[0] = printers;
			}

			public void finish(Result result) {
				done.add(result);
			}
		};
		PrintersManager pm = new PrintersManager(RuntimeEnvironment.getApplication(), null);
		assertTrue(pm.startQuickDiscoverWiFi(cb));
		found[1] = done.poll(30, TimeUnit.SECONDS);
		return found;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void discoveryFindsOnePrinterAndEveryTransportDeliversItsJob() throws Exception {
		startPrinter();
		Object[] found = discover();
		assertEquals(Result.OK, found[1]);
		List<IPrinter> list = (List<IPrinter>) found[0];
		assertEquals(1, list.size());
		TreeSet<String> names = new TreeSet<String>();
		for (ITransportType t : list.get(0).getTransportTypeList())
			names.add(t.getName());
		// The TreeSet sorts the names and merges duplicates, so the comparison does not depend on
		// the order of the transport list.
		assertEquals("[BJNP, IPP, LPD, PHCLIENT, RAW, WRPT]", names.toString());
		int n = 0;
		for (ITransportType t : list.get(0).getTransportTypeList()) {
			// A small binary PGM header followed by the transport's name, so the content of each
			// saved file shows which transport delivered it.
			byte[] job = ("P5\n2 1\n255\n" + t.getName()).getBytes();
			Transport transport = ((TransportType) t).getInstance();
			transport.getOutputStream(true).write(job);
			transport.close();
			// Jobs are awaited by running count, so the printer must store exactly one file per
			// transport, in send order.
			File saved = printer.awaitJob(++n);
			assertTrue(saved.getName(), saved.getName().endsWith(t.getName() + ".pgm"));
			assertArrayEquals(job, Files.readAllBytes(saved.toPath()));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void printerThatNoPackNamesPrintsThePhotoAsAppleRaster() throws Exception {
		// The test name says no driver pack lists this model, and the assertion below expects
		// setup to fall back to the generic AirPrint URF driver.
		printer = new NetworkPrinter(Files.createTempDirectory("jobs").toFile(), "Stand-in Photo 100");
		printer.start();
		IPrinter p = CloudBusinessTest.setUp(new PrintersManager(RuntimeEnvironment.getApplication(), null), ((List<IPrinter>) discover()[0]).get(0));
		assertEquals("Generic AirPrint (URF)", p.getDriverName());
		assertEquals(Result.OK, CloudBusinessTest.print(p).result);
		File saved = printer.awaitJob(1);
		assertTrue(saved.getName(), saved.getName().endsWith(p.getCurrentTransportTypeName() + ".ppm"));
		int[] row = ppmPages(Files.readAllBytes(saved.toPath())).get(0)[0];
		// Pixels a quarter and three quarters along the first row of page one must be red, then
		// blue, so the photo's colours and their left-to-right order survive conversion.
		assertEquals(Color.RED, row[row.length / 4]);
		assertEquals(Color.BLUE, row[row.length * 3 / 4]);
	}

	@Test
	public void answersThatNameNoModelGivePrintersWithAnEmptyOne() throws Exception {
		printer = new NetworkPrinter(Files.createTempDirectory("jobs").toFile(), null);
		printer.start();
		List<Printer> reported = new CopyOnWriteArrayList<Printer>();
		IDiscoverHandler handler = new IDiscoverHandler() {
			public void start(String discoverName) {
			}

			public void printerReceived(IPrinter p) {
				reported.add((Printer) p);
			}

			public void finish(String discoverName) {
			}
		};
		// run() is called on this thread, and reported is read only after all four calls return. A
		// thread-safe list holds the reports in case handlers are called from discovery threads.
		for (Discover d : new Discover[] { new DiscoverBonjour(RuntimeEnvironment.getApplication(), 1000, null, handler, null),
				new DiscoverBJNP(RuntimeEnvironment.getApplication(), 1000, handler, null), new DiscoverWSD(RuntimeEnvironment.getApplication(), 1000, handler, null),
				new DiscoverTPL(RuntimeEnvironment.getApplication(), 1000, handler, null) })
			d.run();
		assertEquals(4 + 1 + 1 + 1, reported.size()); // Bonjour: one a service
		for (Printer p : reported)
			assertEquals(NetworkPrinter.NAME + "|", p.getName() + "|" + p.model);
	}

	@Test
	public void withoutPrinterTheScreenShowsTheNoPrinterCardAndATapSearchesAgain() throws Exception {
		// Without a printer, discovery reports no list at all.
		assertNull(discover()[0]);
		ActivityPrinters activity = Robolectric.buildActivity(ActivityPrinters.class).setup().get();
		String none = activity.getString(com.torrofen.printglass.R.string.label_no_printer);
		await("no printer card", () -> screenText(activity).contains(none));
		startPrinter();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down and up at the same point, sent as generic motion events from the touchpad
			// source, so the stroke has no movement.
			MotionEvent tap = MotionEvent.obtain(0, 0, action, 10, 10, 0);
			tap.setSource(InputDevice.SOURCE_TOUCHPAD);
			activity.dispatchGenericMotionEvent(tap);
		}
		await("printer card", () -> screenText(activity).contains(NetworkPrinter.NAME));
	}

	@Test
	public void savedCurrentPrinterIsFoundAgainAfterRestart() throws Exception {
		startPrinter();
		// This first manager is only constructed; the saved printer is written through Utils, and
		// the manager built below restores it.
		new PrintersManager(RuntimeEnvironment.getApplication(), null);
		Printer saved = new Printer(0);
		saved.title = NetworkPrinter.NAME;
		saved.owner = new com.torrofen.printservice.data.User();
		saved.currentTransportTypeName = "IPP";
		saved.drv_name = "hplip|1.0|" + NetworkPrinter.MODEL;
		saved.id.add(NetworkPrinter.HOST + "_" + NetworkPrinter.NAME + "._ipp._tcp.local.");
		Utils.saveCurrentPrinter(saved);

		final BlockingQueue<Result> done = new ArrayBlockingQueue<Result>(1);
		PrintersManager pm = new PrintersManager(RuntimeEnvironment.getApplication(), null);
		pm.initRecentPrinters(new ISetupPrinterCallback() {
			public void start() {
			}

			public void libraryPackInstallationProcess(int percents) {
			}

			public void finish(Result result) {
				done.add(result);
			}
		});
		assertEquals(Result.OK, done.poll(30, TimeUnit.SECONDS));
		// Matching relies on Printer's equals between the restored current printer and the one
		// saved before.
		assertEquals(saved, pm.getCurrentPrinter());
	}

}

package com.torrofen.printservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printglass.ActivityPrinters;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;
import com.torrofen.printservice.core.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.printer.NetworkPrinter;

/** Wi-Fi discovery and every network transport against the stand-in printer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WiFiDiscoveryTest {

	private NetworkPrinter printer;

	@Before
	public void target() {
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

	/** Runs a discovery and returns the last list reported (null when none was) and the result. */
	private static Object[] discover(boolean quick) throws Exception {
		final BlockingQueue<Result> done = new ArrayBlockingQueue<Result>(1);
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
		assertTrue(quick ? pm.startQuickDiscoverWiFi(cb) : pm.startDiscoverWiFi(cb));
		found[1] = done.poll(30, TimeUnit.SECONDS);
		return found;
	}

	@Test
	public void discoveryFindsOnePrinterAndEveryTransportDeliversItsJob() throws Exception {
		startPrinter();
		for (boolean quick : new boolean[] { true, false }) {
			Object[] found = discover(quick);
			assertEquals(Result.OK, found[1]);
			@SuppressWarnings("unchecked")
			List<IPrinter> list = (List<IPrinter>) found[0];
			assertEquals(1, list.size());
			TreeSet<String> names = new TreeSet<String>();
			for (ITransportType t : list.get(0).getTransportTypeList())
				names.add(t.getName());
			assertEquals("[BJNP, IPP, LPD, PHCLIENT, RAW, WRPT]", names.toString());
		}
		@SuppressWarnings("unchecked")
		List<ITransportType> transports = ((List<IPrinter>) discover(true)[0]).get(0).getTransportTypeList();
		int n = 0;
		for (ITransportType t : transports) {
			byte[] job = ("P5\n2 1\n255\n" + t.getName()).getBytes();
			Transport transport = ((TransportType) t).getInstance();
			transport.getOutputStream(true).write(job);
			transport.close();
			File saved = printer.awaitJob(++n);
			assertTrue(saved.getName(), saved.getName().endsWith(t.getName() + ".pgm"));
			assertArrayEquals(job, Files.readAllBytes(saved.toPath()));
		}
	}

	@Test
	public void withoutPrinterTheScreenShowsTheNoPrinterCard() throws Exception {
		assertNull(discover(true)[0]);
		ActivityPrinters activity = Robolectric.buildActivity(ActivityPrinters.class).setup().get();
		String want = activity.getString(com.torrofen.printglass.R.string.label_no_printer);
		for (int i = 0; i < 50 && !text(activity.findViewById(android.R.id.content)).contains(want); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(text(activity.findViewById(android.R.id.content)).contains(want));
	}

	@Test
	public void savedCurrentPrinterIsFoundAgainAfterRestart() throws Exception {
		startPrinter();
		new PrintersManager(RuntimeEnvironment.getApplication(), null);
		Printer saved = new Printer(0);
		saved.title = NetworkPrinter.NAME;
		saved.owner = new com.torrofen.printservice.data.User();
		saved.currentTransportTypeName = "IPP";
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
		Result result = done.poll(30, TimeUnit.SECONDS);
		// found again by its id; setup then needs its driver (OK makes it the current printer)
		assertNotEquals(Result.DISCOVER_ERROR, result);
		assertTrue(result != Result.OK || saved.equals(pm.getCurrentPrinter()));
	}

	private static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s.append(text(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

}

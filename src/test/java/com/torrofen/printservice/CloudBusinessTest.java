package com.torrofen.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.torrofen.TestSupport.PHOTO;
import static com.torrofen.TestSupport.ppmPages;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.torrofen.TestSupport.VendorStandIn;
import com.torrofen.printingsdk.IDiscoverCloudListener;
import com.torrofen.printingsdk.IPrintingSdk;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Cloud and business printers against the vendor stand-in: sign-in, listing, setup after a restart, printing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudBusinessTest {

	@ClassRule
	public static final VendorStandIn vendor = new VendorStandIn();

	@BeforeClass
	public static void addUsers() {
		vendor.server.addCloudUser("alice@example.com", "tok-alice", "rt-alice", "Alice Laser");
		vendor.server.addCloudUser("bob", "tok-bob", "rt-bob", "Bob Inkjet", "Bob Photo");
		// CODE-1 is renewed to CODE-2 on use, while ACME has no renewal.
		vendor.server.addBusinessCode("CODE-1", "CODE-2", "Acme", "Acme Hall");
		vendor.server.addBusinessCode("ACME", null, "Acme", "Acme Hall");
	}

	@Test
	public void accountThroughSdkAndRefreshTokenListTheirUsersPrinters() throws Exception {
		Account alice = new Account("alice@example.com", "com.google");
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(am).addAccount(alice);
		// The account's "cloudprint" token is set, so discovery by account name signs in as alice.
		am.setAuthToken(alice, "cloudprint", "tok-alice");
		IPrintingSdk sdk = IPrintingSdk.Stub.asInterface(Robolectric.setupService(PrintingService.class).onBind(new Intent()));
		List<String> names = new ArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		// The latch is released only on OK; any other result leaves it closed, and the 30-second
		// await fails.
		sdk.startDiscoverCloud(alice.name, new IDiscoverCloudListener.Stub() {
			public void start() {}
			public void printerFound(List<com.torrofen.printingsdk.Printer> printers) {
				for (com.torrofen.printingsdk.Printer p : printers)
					names.add(p.getName());
			}
			public void showAuthorization(Intent intent) {}
			public void finish(com.torrofen.printingsdk.Result result) {
				if (result == com.torrofen.printingsdk.Result.OK)
					done.countDown();
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("Alice Laser"), names);
		// Without an account, the refresh token alone must list bob's two printers in order.
		assertEquals(Arrays.asList("Bob Inkjet", "Bob Photo"), titles(cloud(null, "rt-bob")));
	}

	@Test
	public void refusedTokenFailsAndNoSignInAsksForAuthorization() throws Exception {
		RecordingCallback c = cloud(null, "rt-unknown");
		assertEquals(Result.DISCOVER_ERROR, c.result);
		assertEquals(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED, c.result.getType());
		c = cloud(null, null);
		// With neither an account nor a token, discovery asks for authorization at the OAuth URL
		// and reports no printers.
		assertTrue(c.auth.getDataString().startsWith("http://vendor.example/oauth2/auth"));
		assertEquals(null, c.printers);
	}

	@Test
	public void businessCodeListsItsPrintersAndIsRenewedWrongCodeFails() throws Exception {
		RecordingCallback c = business("CODE-1");
		assertEquals(Arrays.asList("Acme Hall"), titles(c));
		assertEquals("CODE-2", c.renewed);
		// The renewed code is also kept in the default preferences under "BusinessAccessCode".
		assertEquals("CODE-2", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("BusinessAccessCode", null));
		c = business("WRONG");
		assertEquals(Result.DISCOVER_ERROR, c.result);
		assertEquals(ResultType.ERROR_BUSINESS_PRINTERS, c.result.getType());
	}

	@Test
	public void photoOnCloudAndBusinessPrinterReachesService() throws Exception {
		// Index 1 is "Bob Photo"; index 0 of the business list is "Acme Hall".
		printPhoto(cloud(null, "rt-bob").printers.get(1), "cloudprint-job-");
		printPhoto(business("ACME").printers.get(0), "business-job-");
	}

	@Test
	public void uploadWithoutTheOwnersPasswordIsRefused() throws Exception {
		IPrinter printer = cloud(null, "rt-bob").printers.get(0);
		((com.torrofen.printservice.core.Printer) printer).owner.password = "guess";
		RecordingCallback c = print(setUp(new PrintersManager(RuntimeEnvironment.getApplication(), null), printer));
		assertEquals(Result.PRINTING_ERROR, c.result);
		assertEquals(ResultType.ERROR_TRANSPORT, c.result.getType());
	}

	/** Finds the printer's drivers and sets it up with the first; returns the printer. */
	static IPrinter setUp(PrintersManager pm, IPrinter printer) throws Exception {
		RecordingCallback c = new RecordingCallback();
		pm.findDrivers(printer, c);
		// The drivers map keeps insertion order, so this takes the first transport and then its
		// first driver.
		Map.Entry<ITransportType, List<IDriverHandle>> drivers = c.await().drivers.entrySet().iterator().next();
		// A fresh callback is needed because the first one's latch has already been released.
		pm.setup(printer, drivers.getValue().get(0), drivers.getKey(), true, c = new RecordingCallback());
		assertEquals(Result.OK, c.await().result);
		return printer;
	}

	/** Prints the red|blue photo on the printer. */
	static RecordingCallback print(IPrinter printer) throws Exception {
		RecordingCallback c = new RecordingCallback();
		printer.print("photo", new Vector<>(Arrays.asList(PHOTO)), 1, c);
		return c.await();
	}

	/** Setup, setup again as the recent printer after a restart, then a red|blue photo printed. */
	private static void printPhoto(IPrinter printer, String jobPrefix) throws Exception {
		setUp(new PrintersManager(RuntimeEnvironment.getApplication(), null), printer);
		// A new manager stands for the app after a restart; initRecentPrinters must restore the
		// printer that was set up above.
		PrintersManager pm = new PrintersManager(RuntimeEnvironment.getApplication(), null);
		RecordingCallback c = new RecordingCallback();
		pm.initRecentPrinters(c);
		assertEquals(Result.OK, c.await().result);
		assertEquals(Result.OK, print(pm.getCurrentPrinter()).result);
		// Exactly one job file per prefix is expected, so each prefix may be printed only once in
		// the class.
		File[] jobs = vendor.data.listFiles((d, n) -> n.startsWith(jobPrefix));
		assertEquals(1, jobs.length);
		int[] row = ppmPages(Files.readAllBytes(jobs[0].toPath())).get(0)[0];
		// Pixels a quarter and three quarters along the first row must be red and blue, matching
		// the photo's left and right halves.
		assertEquals(Color.RED, row[row.length / 4]);
		assertEquals(Color.BLUE, row[row.length * 3 / 4]);
	}

	private static RecordingCallback cloud(String account, String refreshToken) throws Exception {
		RecordingCallback c = new RecordingCallback();
		new PrintersManager(RuntimeEnvironment.getApplication(), null).startDiscoverCloud(account, refreshToken, c);
		return c.await();
	}

	private static RecordingCallback business(String code) throws Exception {
		RecordingCallback c = new RecordingCallback();
		new PrintersManager(RuntimeEnvironment.getApplication(), null).startDiscoverBusiness(code, c);
		return c.await();
	}

	private static List<String> titles(RecordingCallback c) {
		return c.printers.stream().map(IPrinter::getName).collect(Collectors.toList());
	}

	/**
	 * One latch for every kind of operation: the first finish of any overload releases it, so each
	 * instance serves one operation.
	 */
	static class RecordingCallback implements IDiscoverCloudCallback, IDiscoverBusinessCallback, IFindDriversCallback, ISetupPrinterCallback, IPrintCallback {
		final CountDownLatch done = new CountDownLatch(1);
		volatile List<IPrinter> printers;
		volatile Result result;
		volatile Intent auth;
		volatile String renewed;
		volatile LinkedHashMap<ITransportType, List<IDriverHandle>> drivers;

		RecordingCallback await() throws InterruptedException {
			assertTrue(done.await(60, TimeUnit.SECONDS));
			return this;
		}

		public void start() {}
		public void printerFound(List<IPrinter> list) { printers = list; }
		public void finish(Result r) { result = r; done.countDown(); }
		public void showAuthorization(Intent i) { auth = i; }
		public String getAccessToken(String token) { return OAuth2.getAccessToken(token); }
		public void refreshToken(String code) { renewed = code; }
		public void finish(LinkedHashMap<ITransportType, List<IDriverHandle>> d) { drivers = d; done.countDown(); }
		public void libraryPackInstallationProcess(int percents) {}
		public void startingPrintJob() {}
		public void preparePage(int pageNum) {}
		public void sendingPage(int pageNum, int progress) {}
		public boolean needCancel() { return false; }
		public void finishingPrintJob() {}
		/**
		 * Routes the print result through finish(Result), so it is stored and the latch is
		 * released the same way.
		 */
		public void finish(Result r, int pages, int printed) { finish(r); }
	}

}

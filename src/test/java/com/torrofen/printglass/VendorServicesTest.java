package com.torrofen.printglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.torrofen.TestSupport.await;
import static com.torrofen.TestSupport.started;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torrofen.TestSupport.VendorStandIn;
import com.torrofen.UEH;
import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printingsdk.Result;
import com.torrofen.printingsdk.ResultType;
import com.torrofen.printservice.PrintersManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** App start, licence check, crash reports, feedback and SLS against the vendor stand-in (hosts in /etc/hosts). */
@RunWith(RobolectricTestRunner.class)
public class VendorServicesTest {

	@ClassRule
	public static final VendorStandIn vendor = new VendorStandIn();

	@Test
	public void appStartStoresRefusedLicence() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The start-up licence check runs without any call from the test, so this polls until it
		// has written "-2" under "result" in the default preferences.
		await("refused licence stored", () -> "-2".equals(prefs.getString("result", null)));
		Result r = license();
		assertEquals(Result.LICENSE_ERROR, r);
		assertEquals(ResultType.ERROR_LICENSE_CHECK, r.getType());
		assertEquals("-2", r.getType().getMessage());
	}

	@Test
	public void licenceServerDownIsLicenceError() throws Exception {
		// With the server down, the licence call must still finish through its callback, and it
		// must report the same error as a refusal.
		vendor.server.stop();
		try {
			Result r = license();
			assertEquals(Result.LICENSE_ERROR, r);
			assertEquals(ResultType.ERROR_LICENSE_CHECK, r.getType());
		} finally {
			// Restarted in finally so that the class's other tests still reach the server even
			// when an assertion above fails.
			started(vendor.server);
		}
	}

	@Test
	public void crashReportAndFeedbackReachServer() throws Exception {
		// The nanoTime suffix makes the message unique, so only the report from this call can
		// match in the data directory.
		UEH.reportThrowable(new IllegalStateException("boom-" + System.nanoTime()), "extra");
		await("crash report saved", () -> saved("report-", "boom-"));
		PrintersManager.SendFeedback(Collections.singletonMap("problem", "paper jam"));
		await("feedback saved", () -> saved("feedback-", "problem=paper jam"));
	}

	@Test
	public void slsAnswerLandsInPrefs() throws Exception {
		CountDownLatch called = new CountDownLatch(1);
		PrintGlass.printersManager.setSLSCallback(called::countDown);
		String id = "sls-" + System.nanoTime();
		PrintersManager.slsServer(id);
		// The SLS callback only signals that the answer was handled; the values are then read from
		// the "SLS" preferences.
		assertTrue(called.await(20, TimeUnit.SECONDS));
		SharedPreferences sls = RuntimeEnvironment.getApplication().getSharedPreferences("SLS", 0);
		assertEquals(50, sls.getInt("pages_allowed", 0));
		assertEquals("Welcome, " + id, sls.getString("welcome_text", null));
		// "xml" holds a count of stored answers, and the latest is at index count - 1; for
		// example, a count of 3 reads "xml2".
		assertTrue(sls.getString("xml" + (sls.getInt("xml", 0) - 1), "").contains(id));
	}

	private static Result license() throws Exception {
		AtomicReference<Result> got = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		// Only finish matters: it stores the result and releases the latch that the caller waits
		// on.
		PrintGlass.printersManager.setLicense("YOUR_LICENSE_KEY", new ISetLicenseCallback.Stub() {
			public void start() {}
			public void serverCheck() {}
			public void finish(Result result) {
				got.set(result);
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return got.get();
	}

	private static boolean saved(String prefix, String text) {
		try {
			// listFiles returns null when the directory is absent, and the NullPointerException
			// lands in the catch; together with read errors on a file still being written, this
			// yields false, so await simply polls again.
			for (File f : vendor.data.listFiles())
				if (f.getName().startsWith(prefix) && Files.readString(f.toPath()).contains(text))
					return true;
		} catch (Exception e) {
		}
		return false;
	}

}

package com.torrofen.printservice.smb;

import static org.junit.Assert.*;
import static com.torrofen.TestSupport.serveRedPhoto;

import android.content.Context;
import android.content.Intent;

import com.torrofen.printglass.utils.ImagePage;
import com.torrofen.printingsdk.IDiscoverSmbListener;
import com.torrofen.printingsdk.IPrintingSdk;
import com.torrofen.printingsdk.SmbFile;
import com.torrofen.printservice.*;
import com.torrofen.printservice.core.Discover;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/** SMB browsing, login and printing against the Samba started by .ci/samba on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmbTest {

	/**
	 * Progress callbacks that can come between the events the tests check; next() passes over
	 * them.
	 */
	private static final List<String> SKIP = Arrays.asList("start", "libraryPackInstallationProcess", "startingPrintJob", "preparePage",
			"sendingPage", "needCancel", "finishingPrintJob", "asBinder");
	/**
	 * Each entry is the method name and its first argument, or null for a call without arguments.
	 */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void target() {
		System.setProperty(Discover.TARGET_PROPERTY, "127.0.0.1");
	}

	@Test
	public void browsesSharesAndLogsInThroughSdk() throws Exception {
		IPrintingSdk sdk = IPrintingSdk.Stub.asInterface(Robolectric.buildService(PrintingService.class).create().get().onBind(new Intent()));
		com.torrofen.printingsdk.IDiscoverSmb smb = sdk.startDiscoverSmb(events(IDiscoverSmbListener.class));
		// The first listing is the root; names ending in a slash are shares or folders.
		Map<String, SmbFile> root = files(next("smbFilesFound"));
		assertEquals(new HashSet<>(Arrays.asList("public/", "private/", "photo/")), root.keySet());
		assertEquals("photo", ((List<com.torrofen.printingsdk.Printer>) next("printerFound")).get(0).getName());
		assertEquals(com.torrofen.printingsdk.Result.OK, next("finish"));
		smb.move(root.get("public/"));
		assertEquals(new HashSet<>(Arrays.asList("readme.txt", "docs/")), files(next("smbFilesFound")).keySet());
		assertEquals(Arrays.asList("public/"), smb.getPathFilesName());
		smb.moveUp();
		// Moving up lists the root again and reports its printer again, and that event is consumed
		// next.
		assertEquals(root.keySet(), files(next("smbFilesFound")).keySet());
		next("printerFound");
		smb.move(root.get("private/"));
		// The private share asks for a login. A wrong password brings the request back, and only
		// the right one lists the share.
		next("showAuthorization");
		smb.login("smbuser", "wrong");
		next("showAuthorization");
		smb.login("smbuser", "smbpass");
		assertEquals(Collections.singleton("secret.txt"), files(next("smbFilesFound")).keySet());
	}

	@Test
	public void printsPhotoIntoSambaSpool() throws Exception {
		File spool = new File("/srv/smb/spool-out");
		// Snapshot of jobs already in the spool, so only the one added by this test is counted.
		Set<String> before = new HashSet<>(Arrays.asList(spool.list()));
		PrintersManager pm = new PrintersManager(app, null);
		pm.startDiscoverSmb(events(IDiscoverSmbCallback.class));
		next("smbFilesFound");
		IPrinter printer = ((List<IPrinter>) next("printerFound")).get(0);
		assertEquals(Result.OK, next("finish"));
		ITransportType smb = printer.getTransportTypeList().get(0);
		pm.getDriversList(smb, events(IGetDriversCallback.class));
		// The drivers finish event carries a tree of DriverHandleEntry, searched by find.
		IDriverHandle hp = find((List<DriverHandleEntry>) next("finish"), "HP LaserJet Pro M404");
		pm.setup(printer, hp, smb, true, events(ISetupPrinterCallback.class));
		Result r = next("finish");
		// On failure, the message shows the result type and its text.
		assertEquals(r.getType() + " " + r.getType().getMessage(), Result.OK, r);

		// The same id 7 is used for the served photo and for the ImagePage that is printed.
		serveRedPhoto(7);
		printer.print("PrintGlass", new Vector<IPage>(Collections.singletonList(new ImagePage(app, 7L))), 1, events(IPrintCallback.class));
		assertEquals(Result.OK, next("finish"));
		Set<String> jobs = new HashSet<>(Arrays.asList(spool.list()));
		jobs.removeAll(before);
		assertEquals(1, jobs.size());
		File job = new File(spool, jobs.iterator().next());
		// The job must start with P6, the binary PPM signature. The file is deleted so later runs
		// start from the same spool.
		assertEquals("P6", new String(Files.readAllBytes(job.toPath()), 0, 2));
		job.delete();
	}

	@SuppressWarnings("unchecked")
	private <T> T events(Class<T> type) {
		// Any boolean method answers false and every other method gets null, which suits void
		// callbacks.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			events.add(new Object[] { m.getName(), a == null ? null : a[0] });
			return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	/** The first argument of the next event, which must be named name. */
	private <T> T next(String name) throws InterruptedException {
		// Each poll waits up to 30 seconds; a timeout ends the loop and fails with the expected
		// name.
		for (Object[] e; (e = events.poll(30, TimeUnit.SECONDS)) != null;)
			if (!SKIP.contains(e[0])) {
				assertEquals(name, e[0]);
				return (T) e[1];
			}
		throw new AssertionError("no " + name);
	}

	private static Map<String, SmbFile> files(List<SmbFile> list) {
		Map<String, SmbFile> m = new HashMap<>();
		for (SmbFile f : list)
			m.put(f.getName(), f);
		return m;
	}

	private static IDriverHandle find(List<DriverHandleEntry> entries, String name) {
		for (DriverHandleEntry e : entries) {
			// Entries with data are groups and are searched recursively; leaves match on name. The
			// first match in depth-first order wins.
			IDriverHandle h = e.data != null ? find(e.data, name) : name.equals(e.name) ? e.driverHandle : null;
			if (h != null)
				return h;
		}
		return null;
	}

}

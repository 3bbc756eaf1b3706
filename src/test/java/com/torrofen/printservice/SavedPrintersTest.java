/*
 * Checks that saved printers come back when a new PrintersManager is built. Three kinds are
 * covered: a custom RAW printer described in printers.xml under the PrintHand folder, a recent
 * printer saved through Utils, and the current printer chosen by a setup. Each restart is a
 * freshly constructed PrintersManager. The setup helper turns the callback-based setup into a
 * blocking call that waits for finish.
 */
package com.torrofen.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Custom printers from printers.xml and the recent and current printers come back when PrintersManager starts again. */
@RunWith(RobolectricTestRunner.class)
public class SavedPrintersTest {

	@Test
	public void customRecentAndCurrentPrintersSurviveRestart() throws Exception {
		// Port 0 lets the system pick a free loopback port, so the custom printer's connection
		// string names a listening socket. The try-with-resources keeps that socket open for the
		// whole test.
		try (ServerSocket raw = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			File dir = new File(Environment.getExternalStorageDirectory(), "PrintHand");
			dir.mkdirs();
			Files.write(new File(dir, "printers.xml").toPath(), ("<printers><printer><id>office</id><type>6</type><title>Office</title>"
					+ "<drv_name>hplip|1.0|HP LaserJet Pro M404</drv_name><transport_type.id>office</transport_type.id><transport_type.name>RAW</transport_type.name>"
					+ "<transport_type.connectionString>socket://127.0.0.1:" + raw.getLocalPort() + "</transport_type.connectionString></printer></printers>").getBytes());
			// This first manager is thrown away, and the recent list is saved through Utils rather
			// than through it. Whatever the manager at the next step reports must therefore come
			// from storage.
			new PrintersManager(RuntimeEnvironment.getApplication(), null);
			Printer lab = new Printer(0);
			lab.title = "Lab";
			lab.owner = new com.torrofen.printservice.data.User();
			lab.id.add("Lab_Printer._ipp._tcp.local.");
			Utils.saveRecentPrintersList(java.util.Collections.<IPrinter>singletonList(lab));

			PrintersManager pm = new PrintersManager(RuntimeEnvironment.getApplication(), null);
			assertEquals(Result.OK, setup(pm, null));
			List<IPrinter> recent = pm.getRecentPrintersList();
			// The test expects two entries, with the saved recent printer ahead of the custom
			// printer read from printers.xml.
			assertEquals(2, recent.size());
			assertEquals("Lab", recent.get(0).getName());
			IPrinter office = recent.get(1);
			assertEquals("Office", office.getName());
			// Only the port suffix is compared, which is enough to show the connection string came
			// from the printers.xml written in this run.
			assertTrue(office.getTransportTypeList().get(0).getConnectionString().endsWith(":" + raw.getLocalPort()));

			// the custom printer sets up with its saved driver and is still the current printer after a restart
			assertEquals(Result.OK, setup(pm, office));
			// Another restart after the Office setup; passing null makes the helper run
			// initRecentPrinters, which has to restore Office as current.
			pm = new PrintersManager(RuntimeEnvironment.getApplication(), null);
			assertEquals(Result.OK, setup(pm, null));
			assertEquals("Office", pm.getCurrentPrinter().getName());
		}
	}

	/** Sets the printer up, or with none the saved current printer (initRecentPrinters), and returns the result. */
	private static Result setup(PrintersManager pm, IPrinter printer) throws Exception {
		// Both setup paths report only through finish, which completes this future. get with a
		// 30-second timeout turns a missing finish into a TimeoutException instead of a hung test.
		CompletableFuture<Result> done = new CompletableFuture<>();
		ISetupPrinterCallback callback = new ISetupPrinterCallback() {
			public void start() {
			}

			public void libraryPackInstallationProcess(int percents) {
			}

			public void finish(Result result) {
				done.complete(result);
			}
		};
		if (printer == null)
			pm.initRecentPrinters(callback);
		else
			pm.setup(printer, false, callback);
		return done.get(30, TimeUnit.SECONDS);
	}

}

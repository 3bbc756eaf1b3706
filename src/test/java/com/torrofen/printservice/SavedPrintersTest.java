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
import java.nio.file.Files;
import java.util.List;

/** Custom printers from printers.xml and the recent printers come back when PrintersManager starts again. */
@RunWith(RobolectricTestRunner.class)
public class SavedPrintersTest {

	private static final ISetupPrinterCallback NO_CALLBACK = new ISetupPrinterCallback() {
		public void start() {
		}

		public void libraryPackInstallationProcess(int percents) {
		}

		public void finish(Result result) {
		}
	};

	@Test
	public void customAndRecentPrintersSurviveRestart() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "PrintHand");
		dir.mkdirs();
		Files.write(new File(dir, "printers.xml").toPath(), ("<printers><printer><id>office</id><type>6</type><title>Office</title>"
				+ "<transport_type.id>office</transport_type.id><transport_type.name>RAW</transport_type.name>"
				+ "<transport_type.connectionString>socket://127.0.0.1:9100</transport_type.connectionString></printer></printers>").getBytes());
		new PrintersManager(RuntimeEnvironment.getApplication(), null);
		Printer lab = new Printer(0);
		lab.title = "Lab";
		lab.owner = new com.torrofen.printservice.data.User();
		lab.id.add("Lab_Printer._ipp._tcp.local.");
		Utils.saveRecentPrintersList(java.util.Collections.<IPrinter>singletonList(lab));

		PrintersManager pm = new PrintersManager(RuntimeEnvironment.getApplication(), null);
		pm.initRecentPrinters(NO_CALLBACK);
		List<IPrinter> recent = pm.getRecentPrintersList();
		assertEquals(2, recent.size());
		assertEquals("Lab", recent.get(0).getName());
		assertEquals("Office", recent.get(1).getName());
		assertTrue(recent.get(1).getTransportTypeList().get(0).getConnectionString().endsWith(":9100"));
	}

}

package com.torrofen.printingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;

import com.torrofen.printservice.PrintingService;
import com.torrofen.printservice.core.Discover;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.printer.NetworkPrinter;

/** A client binds PrintingService through the manifest; every call and callback crosses Parcels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingServiceTest {

	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private IPrintingSdk sdk;

	@Before
	public void bind() throws Exception {
		System.setProperty(Discover.TARGET_PROPERTY, "127.0.0.1");
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().setClassName(app, PrintingService.class.getName());
		ServiceInfo si = app.getPackageManager().resolveService(intent, 0).serviceInfo;
		Service service = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class), intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(si.packageName, si.name), service.onBind(intent));
		app.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				sdk = IPrintingSdk.Stub.asInterface(remote(binder));
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(sdk);
	}

	/** The binder as another process sees it: no local object, so every call goes through transact. */
	static IBinder remote(IBinder binder) {
		return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class[] { IBinder.class },
				(p, m, a) -> m.getName().equals("queryLocalInterface") ? null : m.invoke(binder, a));
	}

	private void ev(Object... e) {
		events.add(e);
	}

	private Object[] await(String name) throws InterruptedException {
		for (Object[] e; (e = events.poll(60, TimeUnit.SECONDS)) != null;) {
			if (e[0].equals(name))
				return e;
		}
		throw new AssertionError("no " + name);
	}

	private final ISetupPrinterListener setup = ISetupPrinterListener.Stub.asInterface(remote(new ISetupPrinterListener.Stub() {
		public void start() {
		}

		public void libraryPackInstallationProcess(int percents) {
		}

		public void finish(Result r) {
			ev("setup", r, r.getType());
		}
	}));

	@Test
	public void licenceRefusedThroughBinder() throws Exception {
		sdk.setLicense("key", ISetLicenseCallback.Stub.asInterface(remote(new ISetLicenseCallback.Stub() {
			public void start() {
			}

			public void serverCheck() {
			}

			public void finish(Result r) {
				ev("licence", r, r.getType());
			}
		})));
		Object[] e = await("licence");
		assertEquals(Result.LICENSE_ERROR, e[1]);
		assertEquals(ResultType.ERROR_LICENSE_CHECK, e[2]);
	}

	@Test
	public void clientDiscoversSetsUpAndPrintsTwoPages() throws Exception {
		NetworkPrinter standIn = new NetworkPrinter(Files.createTempDirectory("jobs").toFile());
		standIn.start();
		try {
			assertTrue(sdk.startQuickDiscoverWiFi(IDiscoverListener.Stub.asInterface(remote(new IDiscoverListener.Stub() {
				public void start() {
				}

				public void printerFound(List<Printer> printers) {
					ev("found", printers.get(0));
				}

				public void finish(Result r) {
					ev("discovered", r);
				}
			}))));
			Printer p = (Printer) await("found")[1];
			assertEquals(NetworkPrinter.NAME, p.getName());
			assertEquals(Result.OK, await("discovered")[1]);

			sdk.findDrivers(p, IFindDriversListener.Stub.asInterface(remote(new IFindDriversListener.Stub() {
				public void start() {
				}

				public void finish(List<DriversSearchEntry> drivers) {
					for (DriversSearchEntry d : drivers) System.out.println("H7DBG " + d.getTransportType().getName() + " " + d.getDriverHandles().size());
					for (DriversSearchEntry d : drivers)
						if (d.getTransportType().getName().equals("RAW"))
							ev("drivers", d);
				}
			})));
			DriversSearchEntry raw = (DriversSearchEntry) await("drivers")[1];
			sdk.getDriversList(p, raw.getTransportType(), IGetDriversListener.Stub.asInterface(remote(new IGetDriversListener.Stub() {
				public void start() {
				}

				public void finish(List<DriverHandleEntry> tree) {
					ev("tree", tree);
				}
			})));
			assertTrue(((List<?>) await("tree")[1]).size() > 0);
			sdk.setup(p, raw.getDriverHandles().get(0), raw.getTransportType(), true, setup);
			assertEquals(Result.OK, await("setup")[1]);

			Printer current = sdk.getCurrentPrinter();
			assertEquals(p.getId(), current.getId());
			PrinterOption paper = current.getOptions().get(0);
			assertEquals("paper", paper.getId());
			assertTrue(sdk.setCurrentPrinterOption(paper, new PrinterOptionValue("a6", null)));
			PrinterContext ctx = sdk.getCurrentPrinter().getContext();
			sdk.print(2, 1, IPrintPage.Stub.asInterface(remote(new IPrintPage.Stub() {
				public Bitmap getBitmapFragment(int page, Rect band) {
					Bitmap b = Bitmap.createBitmap(band.width(), band.height(), Bitmap.Config.ARGB_8888);
					b.eraseColor(page == 0 ? Color.RED : Color.BLUE);
					return b;
				}
			})), IPrintListener.Stub.asInterface(remote(new IPrintListener.Stub() {
				public void start() {
				}

				public void startingPrintJob() {
				}

				public void preparePage(int pageNum) {
				}

				public void sendingPage(int pageNum, int progress) {
				}

				public boolean needCancel() {
					return false;
				}

				public void finishingPrintJob() {
				}

				public void finish(Result r, int pages, int printed) {
					ev("printed", r, printed);
				}
			})));
			Object[] printed = await("printed");
			assertEquals(Result.OK, printed[1]);
			assertEquals(2, printed[2]);
			try (DataInputStream job = new DataInputStream(new FileInputStream(standIn.awaitJob(1)))) {
				for (int colour : new int[] { Color.RED, Color.BLUE }) {
					String[] head = (job.readLine() + " " + job.readLine() + " " + job.readLine()).split(" ");
					int w = ctx.getImageArea().width() * ctx.getHResolution() / 72, h = ctx.getImageArea().height() * ctx.getVResolution() / 72;
					assertEquals("P6 " + w + " " + h + " 255", String.join(" ", head));
					byte[] px = new byte[w * h * 3];
					job.readFully(px);
					assertEquals(colour, Color.rgb(px[0] & 255, px[1] & 255, px[2] & 255));
				}
				assertEquals(-1, job.read());
			}

			standIn.stop();
			sdk.setup(p, raw.getDriverHandles().get(0), raw.getTransportType(), true, setup);
			assertEquals(ResultType.ERROR_TRANSPORT, await("setup")[2]);
			assertNull(sdk.getCurrentPrinter());
			Printer recent = sdk.getRecentPrintersList().get(0);
			assertEquals("a6", recent.getOptions().get(0).getValue().getId());
			assertEquals(ctx.getImageArea(), recent.getContext().getImageArea());
			sdk.setupRecent(recent, false, setup);
			assertEquals(Result.OK, await("setup")[1]);
			assertEquals(p.getId(), sdk.getCurrentPrinter().getId());
		} finally {
			standIn.stop();
		}
	}

}

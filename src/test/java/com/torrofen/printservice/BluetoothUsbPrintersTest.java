/*
 * Tests Bluetooth and USB printers on Robolectric's shadows, both through a PrintersManager used
 * directly and through the SDK service binder. UsbSink shadows the USB connection: it answers
 * descriptor requests with a maker and model name and keeps all bulk output. The test class itself
 * implements four callback interfaces, and each callback pushes its result into one queue that
 * next() takes from in order. printOnTheOnlyPrinter runs the shared path of discovery result,
 * drivers, setup and print, and assertPhotoJob decodes the captured bytes.
 */
package com.torrofen.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.torrofen.TestSupport.await;
import static com.torrofen.TestSupport.ppmPages;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.torrofen.printingsdk.IDiscoverListener;
import com.torrofen.printingsdk.IPrintingSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.printer.NetworkPrinter;

/** Bluetooth and USB printers (Robolectric's shadows) are discovered, set up and sent a photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothUsbPrintersTest.UsbSink.class)
public class BluetoothUsbPrintersTest implements IDiscoverCallback, IFindDriversCallback, ISetupPrinterCallback, IPrintCallback {

	/** The USB printer: names itself in its string descriptors and keeps what arrives at its bulk endpoint. */
	@Implements(UsbDeviceConnection.class)
	public static class UsbSink extends ShadowUsbDeviceConnection {
		/**
		 * Static, so every shadowed connection writes into the same buffer; it is never cleared,
		 * and it holds all bulk output sent in the class.
		 */
		static final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		@Implementation
		protected byte[] getRawDescriptors() {
			// An 18-byte device descriptor whose bytes 14 and 15, the manufacturer and product
			// string indexes, are set to 1 and 2.
			byte[] device = new byte[18];
			device[14] = 1;
			device[15] = 2;
			return device;
		}

		@Implementation
		protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
			// The low byte of value is the string index: 1 returns "Acme" and any other returns
			// "Photo 100". The answer is UTF-16LE behind a length byte and type 3. For example,
			// "Acme" is 8 bytes, so the length byte is 10.
			byte[] s = ((value & 0xff) == 1 ? "Acme" : "Photo 100").getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
			buffer[0] = (byte) (s.length + 2);
			buffer[1] = 3;
			System.arraycopy(s, 0, buffer, 2, s.length);
			return s.length + 2;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
			// Every bulk transfer is appended whatever the endpoint, and the full length is
			// returned as sent.
			bytes.write(buffer, offset, length);
			return length;
		}
	}

	/**
	 * getPicture returns null, so printing takes the bitmap path, and every requested band comes
	 * back filled with the one colour that assertPhotoJob checks.
	 */
	private static final IPage PHOTO = new IPage() {
		public Picture getPicture() {
			return null;
		}

		public Bitmap getBitmapFragment(Rect r) {
			Bitmap b = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.rgb(200, 120, 40));
			return b;
		}
	};

	/**
	 * Each callback method adds to this queue, and next() takes the entries in arrival order.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final PrintersManager pm = new PrintersManager(app, null);
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	public void start() {
	}

	/**
	 * Bluetooth discovery reports the printer list here, then its result through finish(Result).
	 */
	public void printerFound(List<IPrinter> printers) {
		events.add(printers);
	}

	public void finish(Result result) {
		events.add(result);
	}

	public void finish(LinkedHashMap<ITransportType, List<IDriverHandle>> drivers) {
		events.add(drivers);
	}

	public void libraryPackInstallationProcess(int percents) {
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

	public void finish(Result result, int pagesCount, int pagesPrinted) {
		// Recorded as text, such as "printed OK 1", so one assertEquals checks both the result and
		// the page count.
		events.add("printed " + result + " " + pagesPrinted);
	}

	@SuppressWarnings("unchecked")
	private <T> T next() throws InterruptedException {
		// Waits 30 seconds and fails on a timeout. The cast is unchecked, so a wrong event type
		// fails only where the caller uses the value.
		Object event = events.poll(30, TimeUnit.SECONDS);
		assertNotNull(event);
		return (T) event;
	}

	/** Discovery found only the printer and finished OK; it is set up with its first driver and prints the photo. */
	private void printOnTheOnlyPrinter(List<IPrinter> printers, String name) throws Exception {
		assertEquals(1, printers.size());
		assertEquals(name, printers.get(0).getName());
		// The discovery result follows the printer list.
		assertEquals(Result.OK, next());
		IPrinter printer = printers.get(0);
		pm.findDrivers(printer, this);
		// findDrivers returns drivers keyed by transport; setup uses the first driver listed for
		// the printer's first transport.
		ITransportType transport = printer.getTransportTypeList().get(0);
		pm.setup(printer, this.<LinkedHashMap<ITransportType, List<IDriverHandle>>>next().get(transport).get(0), transport, false, this);
		assertEquals(Result.OK, next());
		Vector<IPage> pages = new Vector<IPage>();
		pages.add(PHOTO);
		printer.print("photo", pages, 1, this);
		assertEquals("printed OK 1", next());
	}

	/** The job is the one photo page, whole, in Apple raster: the URF driver serves printers that no pack names. */
	private static void assertPhotoJob(byte[] job) throws IOException {
		List<byte[]> pages = NetworkPrinter.urfPages(job);
		assertEquals(1, pages.size());
		int[][] page = ppmPages(pages.get(0)).get(0);
		// The bottom-right pixel is checked, so the page must have arrived complete, up to its
		// last band.
		int[] lastRow = page[page.length - 1];
		assertEquals(Color.rgb(200, 120, 40), lastRow[lastRow.length - 1]);
	}

	private BluetoothDevice found(String address, String name, int deviceClass) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Class 0x020c is a phone and 0x0680 an imaging device in the Bluetooth class-of-device
		// encoding, so only "Photo P1" should be listed.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_CLASS, new BluetoothClass(deviceClass)));
		return device;
	}

	@Test
	public void bluetoothPrinterIsDiscoveredSetUpAndPrinted() throws Exception {
		shadowOf(adapter).setEnabled(true);
		pm.startDiscoverBluetooth(this);
		await("discovering", adapter::isDiscovering);
		found("00:11:22:33:44:01", "Phone", 0x020c);
		BluetoothDevice device = found("00:11:22:33:44:02", "Photo P1", 0x0680);
		// Running the main looper delivers the ACTION_FOUND broadcasts to discovery's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		List<IPrinter> printers = next();
		pm.stopDiscoverBluetooth();
		ByteArrayOutputStream job = new ByteArrayOutputStream();
		// The drain thread copies the RFCOMM socket's output into job until the stream ends, and
		// the join waits for it up to 30 seconds before the bytes are decoded.
		InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
		Thread drain = new Thread(() -> {
			try {
				sink.transferTo(job);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		drain.start();
		printOnTheOnlyPrinter(printers, "Photo P1");
		drain.join(30000);
		assertPhotoJob(job.toByteArray());
	}

	@Test
	public void bluetoothOffGivesErrorBluetoothThroughSdk() throws Exception {
		// With the adapter off, discovery through the SDK must finish with DISCOVER_ERROR of type
		// ERROR_BLUETOOTH.
		shadowOf(adapter).setEnabled(false);
		sdk().startDiscoverBluetooth(sdkListener);
		com.torrofen.printingsdk.Result result = next();
		assertEquals(com.torrofen.printingsdk.Result.DISCOVER_ERROR, result);
		assertEquals(com.torrofen.printingsdk.ResultType.ERROR_BLUETOOTH, result.getType());
	}

	/** A client of the SDK service; its discovery listener tells the first printer's name and the result. */
	private IPrintingSdk sdk() {
		// Builds the service and uses the binder from onBind directly, so these calls stay in the
		// same process without a remote proxy.
		return IPrintingSdk.Stub.asInterface(Robolectric.setupService(PrintingService.class).onBind(new Intent()));
	}

	private final IDiscoverListener sdkListener = new IDiscoverListener.Stub() {
		public void start() {
		}

		public void printerFound(List<com.torrofen.printingsdk.Printer> printers) {
			// Only the first printer's name is queued, followed by the result in finish.
			events.add(printers.get(0).getName());
		}

		public void finish(com.torrofen.printingsdk.Result result) {
			events.add(result);
		}
	};

	private UsbDevice usbDevice(String path, int interfaceClass, String product) {
		// Each device has one interface of the given class with two 512-byte bulk endpoints: 0x81
		// is IN (bit 7 set) and 0x02 is OUT.
		UsbInterface itf = new UsbInterface(0, 0, null, interfaceClass, 1, 2);
		itf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
		UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
		config.setInterfaces(new Parcelable[] {itf});
		UsbDevice device = new UsbDevice.Builder(path, 0x1234, 1, 0, 0, 0, "Acme", product, "1.0", new UsbConfiguration[] {config},
				"1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		// The device is added with permission granted, so discovery can open it without asking.
		shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Test
	public void usbPrinterIsDiscoveredSetUpAndPrinted() throws Exception {
		// The HID keyboard must be skipped; the printer-class device is named "Acme Photo 100"
		// from its string descriptors.
		usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_HID, "Keyboard");
		usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_PRINTER, "Photo 100");
		sdk().startDiscoverUSB(sdkListener);
		assertEquals("Acme Photo 100", next());
		assertEquals(com.torrofen.printingsdk.Result.OK, next());
		// After the SDK check, the same device is discovered again through the manager and printed
		// on; its bulk output lands in UsbSink.bytes.
		pm.startDiscoverUSB(this);
		printOnTheOnlyPrinter(next(), "Acme Photo 100");
		assertPhotoJob(UsbSink.bytes.toByteArray());
	}

}

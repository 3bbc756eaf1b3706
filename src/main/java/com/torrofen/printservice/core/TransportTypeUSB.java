package com.torrofen.printservice.core;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;

/** USB printing to the bulk OUT endpoint of the device's printer interface ("usb:///dev/bus/usb/001/002"). */
public class TransportTypeUSB extends TransportType {

	private static final int CHUNK = 16384;

	private final Context context;

	public TransportTypeUSB(Context context, String id, String connectionString) {
		super(id, "USB", connectionString);
		this.context = context;
	}

	/** The device's first interface of the printer class, or null. */
	static UsbInterface printerInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
				return device.getInterface(i);
			}
		}
		return null;
	}

	@Override
	public Transport getInstance() {
		return new Transport(connectionString) {
			@Override
			protected OutputStream open() throws Exception {
				UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				UsbDevice device = manager.getDeviceList().get(uri.getPath());
				final UsbInterface printer = device == null ? null : printerInterface(device);
				UsbEndpoint endpoint = null;
				for (int i = 0; printer != null && i < printer.getEndpointCount(); i++) {
					UsbEndpoint e = printer.getEndpoint(i);
					if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_OUT) {
						endpoint = e;
					}
				}
				if (endpoint == null) {
					throw new IOException("No USB printer at " + connectionString);
				}
				final UsbDeviceConnection connection = manager.openDevice(device);
				if (connection == null || !connection.claimInterface(printer, true)) {
					if (connection != null) {
						connection.close();
					}
					throw new IOException("Cannot open USB printer " + connectionString);
				}
				final UsbEndpoint out = endpoint;
				return new OutputStream() {
					@Override
					public void write(int b) throws IOException {
						write(new byte[] {(byte) b}, 0, 1);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						while (len > 0) {
							int n = connection.bulkTransfer(out, b, off, Math.min(len, CHUNK), TIMEOUT);
							if (n <= 0) {
								throw new IOException("USB transfer failed");
							}
							off += n;
							len -= n;
						}
					}

					@Override
					public void close() {
						connection.releaseInterface(printer);
						connection.close();
					}
				};
			}
		};
	}

}

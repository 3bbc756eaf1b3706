/*
 * Reports attached USB printers in one pass of run(). It skips devices with no printer interface
 * and reads each remaining device's names from its string descriptors. It builds a name and an id
 * from them and wraps the device in a Printer, which printer() may reject. Non-empty results go to
 * printerFound in one call. finish(OK) runs in finally, even when an exception then leaves run().
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.torrofen.printservice.IDiscoverCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.Result;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Reports the attached USB devices that have a printer class interface (with rq_pid, only those requested). */
public class DiscoverUSB extends Discover {

	private final IDiscoverCallback callback;

	public DiscoverUSB(Context context, int timeout, IDiscoverCallback callback, Set<String> rq_pid) {
		super("USB", context, timeout, null, rq_pid);
		this.callback = callback;
	}

	@Override
	public void run() {
		List<IPrinter> printers = new ArrayList<IPrinter>();
		try {
			UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			for (UsbDevice device : manager.getDeviceList().values()) {
				if (TransportTypeUSB.printerInterface(device) == null) {
					continue;
				}
				String[] names = names(manager, device);
				// For example, manufacturer "Acme" with no product gives "Acme USB Printer", and
				// neither name gives "USB Printer".
				String name = (names[0] == null ? "" : names[0] + " ") + (names[1] == null ? "USB Printer" : names[1]);
				// For example, vendor 0x1234 with product 0xab gives "1234-00ab_Acme USB
				// Printer._printer._usb.local.".
				String id = String.format("%04x-%04x_%s._printer._usb.local.", device.getVendorId(), device.getProductId(), name);
				Printer printer = printer(4, id, name, name, new TransportTypeUSB(context, id, "usb://" + device.getDeviceName()));
				if (printer != null) {
					printers.add(printer);
				}
			}
			if (!printers.isEmpty()) {
				callback.printerFound(printers);
			}
		} finally {
			callback.finish(Result.OK);
		}
	}

	/**
	 * The device's manufacturer and product from its string descriptors (USB 2.0, 9.6), in US English;
	 * null where it names none or can't be opened.
	 */
	private String[] names(UsbManager manager, UsbDevice device) {
		String[] names = new String[2];
		// The device is opened only with permission. Without permission, or when opening fails,
		// both names stay null.
		UsbDeviceConnection connection = manager.hasPermission(device) ? manager.openDevice(device) : null;
		if (connection == null) {
			return names;
		}
		try {
			byte[] descriptor = connection.getRawDescriptors();
			// Bytes 14 and 15 of the 18-byte device descriptor hold the manufacturer and product
			// string indexes, so shorter descriptors are skipped.
			for (int i = 0; i < 2 && descriptor != null && descriptor.length >= 18; i++) {
				int index = descriptor[14 + i] & 0xff;
				byte[] s = new byte[255];
				// This is a standard GET_DESCRIPTOR request (6) for a string descriptor (type 3 in
				// the high byte), with language 0x409. Index 0 means the device names none, so
				// nothing is sent.
				int n = index == 0 ? 0 : connection.controlTransfer(UsbConstants.USB_DIR_IN, 6, 0x300 | index, 0x409, s, s.length, timeout);
				if (n > 2) {
					// Byte 0 is the descriptor's length and the text starts at byte 2. The min
					// keeps a short transfer from reading past the bytes received.
					names[i] = new String(s, 2, Math.min(n, s[0] & 0xff) - 2, Charset.forName("UTF-16LE"));
				}
			}
		} finally {
			// The connection is closed even when a transfer throws.
			connection.close();
		}
		return names;
	}

}

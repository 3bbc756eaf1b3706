package com.torrofen.printservice.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.torrofen.printservice.IDiscoverCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.Result;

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
				String name = (device.getManufacturerName() == null ? "" : device.getManufacturerName() + " ")
						+ (device.getProductName() == null ? "USB Printer" : device.getProductName());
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

}

package com.torrofen.printservice.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torrofen.printservice.IDiscoverCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reports the printers (device class imaging with the printer bit) among the devices the adapter
 * finds until the timeout passes, destroy is called or, with rq_pid, one of the requested printers is
 * found.
 */
public class BTDiscover extends Discover {

	private static final int IMAGING_PRINTER = 0x80;

	private final IDiscoverCallback callback;
	private final LinkedBlockingQueue<BluetoothDevice> found = new LinkedBlockingQueue<BluetoothDevice>();

	public BTDiscover(Context context, int timeout, IDiscoverCallback callback, Set<String> rq_pid) {
		super("Bluetooth", context, timeout, null, rq_pid);
		this.callback = callback;
	}

	/** Bluetooth discovery needs an adapter that is switched on. */
	public static boolean checkBluetooth(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public void run() {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothClass cls = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
				if (device != null && cls != null && cls.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
						&& (cls.getDeviceClass() & IMAGING_PRINTER) != 0) {
					found.add(device);
				}
			}
		};
		context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		List<IPrinter> printers = new ArrayList<IPrinter>();
		List<String> ids = new ArrayList<String>();
		try {
			adapter.startDiscovery();
			long end = System.currentTimeMillis() + timeout;
			for (long left; !stopped && (left = end - System.currentTimeMillis()) > 0;) {
				BluetoothDevice device = found.poll(left, TimeUnit.MILLISECONDS);
				if (device == null) {
					continue;
				}
				String name = device.getName() != null ? device.getName() : device.getAddress();
				String id = device.getAddress() + "_" + name + "._printer._bluetooth.local.";
				Printer printer = ids.contains(id) ? null : printer(1, id, name, name, new TransportTypeBT(id, "bt://" + device.getAddress()));
				if (printer == null) {
					continue;
				}
				ids.add(id);
				printers.add(printer);
				callback.printerFound(new ArrayList<IPrinter>(printers));
				if (rq_pid != null && !rq_pid.isEmpty()) {
					break;
				}
			}
		} catch (InterruptedException e) {
			// destroy() ends the search
		} finally {
			adapter.cancelDiscovery();
			context.unregisterReceiver(receiver);
			callback.finish(Result.OK);
		}
	}

}

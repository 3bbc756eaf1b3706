package com.torrofen.printservice.bt;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.torrofen.printservice.IDiscoverCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Discover;

import java.util.Set;

public class BTDiscover extends Discover {

	private final IDiscoverCallback callback;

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
		callback.finish(Result.OK);
	}

}

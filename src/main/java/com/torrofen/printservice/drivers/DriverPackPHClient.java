package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for printers shared by the desktop print client. */
public class DriverPackPHClient extends DriverPack {

	public DriverPackPHClient(Context context) {
		super(context, "phclient_internal", "Desktop client", "1.0", "phclient",
				new String[] {},
				new String[] {},
				"Desktop Client Printer");
	}

}

package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for printers of the vendor's cloud print service. */
public class DriverPackCloud extends DriverPack {

	public DriverPackCloud(Context context) {
		super(context, "cloud_internal", "Cloud printing", "1.0", "cloud",
				new String[] {},
				new String[] {},
				"Cloud Printer");
	}

}

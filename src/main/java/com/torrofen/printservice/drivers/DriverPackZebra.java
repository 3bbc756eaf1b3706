/*
 * Declares the Zebra pack only through DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for Zebra label printers. */
public class DriverPackZebra extends DriverPack {

	/**
	 * One name and four models, then the final name "Zebra ZPL Generic" instead of null.
	 */
	public DriverPackZebra(Context context) {
		super(context, "zebra", "Zebra", "1.0", "zebra",
				new String[] {"zebra"},
				new String[] {"Zebra ZD410", "Zebra ZQ520", "Zebra GK420d", "Zebra iMZ320"},
				"Zebra ZPL Generic");
	}

}

/*
 * Declares the Datamax pack only through DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for Datamax-O'Neil and Honeywell label printers. */
public class DriverPackDatamax extends DriverPack {

	/**
	 * Its two lower-case names, "datamax" and "honeywell", match the two vendors among its three
	 * models, and the last argument is null.
	 */
	public DriverPackDatamax(Context context) {
		super(context, "datamax", "Datamax-O'Neil", "1.0", "datamax",
				new String[] {"datamax", "honeywell"},
				new String[] {"Datamax-O'Neil E-4205A", "Datamax-O'Neil microFlash 4te", "Honeywell PC42t"},
				null);
	}

}

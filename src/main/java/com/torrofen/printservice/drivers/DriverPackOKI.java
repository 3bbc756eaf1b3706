/*
 * Declares the OKI pack only through DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for OKI LED printers. */
public class DriverPackOKI extends DriverPack {

	/**
	 * One name and three models, then a final name instead of null.
	 */
	public DriverPackOKI(Context context) {
		super(context, "oki", "OKI", "1.0", "oki",
				new String[] {"oki"},
				new String[] {"OKI C332", "OKI MC363", "OKI B432"},
				"OKI Generic");
	}

}

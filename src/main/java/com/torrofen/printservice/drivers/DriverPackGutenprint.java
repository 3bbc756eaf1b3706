/*
 * Declares the Gutenprint pack only through DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for older inkjet printers that Gutenprint drives. */
public class DriverPackGutenprint extends DriverPack {

	/**
	 * Passes an empty first array while naming models of three vendors, and the last argument is
	 * null.
	 */
	public DriverPackGutenprint(Context context) {
		super(context, "gutenprint", "Gutenprint", "1.0", "gutenprint",
				new String[] {},
				new String[] {"Epson Stylus Photo R220", "Canon PIXMA iP4200", "Lexmark Z53"},
				null);
	}

}

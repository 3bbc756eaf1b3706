/*
 * Declares the Planon pack only through DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for Planon PrintStik printers. */
public class DriverPackPlanon extends DriverPack {

	/**
	 * Id and exec name are both "planon", two models follow, and the last argument is null.
	 */
	public DriverPackPlanon(Context context) {
		super(context, "planon", "Planon", "1.0", "planon",
				new String[] {"planon"},
				new String[] {"Planon PrintStik PS900", "Planon PrintStik PS910"},
				null);
	}

}

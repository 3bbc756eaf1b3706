/*
 * Declares the PRT pack only through DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for PRT portable thermal printers. */
public class DriverPackPRT extends DriverPack {

	/**
	 * One name, three models, and a null last argument.
	 */
	public DriverPackPRT(Context context) {
		super(context, "prt", "PRT", "1.0", "prt",
				new String[] {"prt"},
				new String[] {"PRT PT-562", "PRT MPT-II", "PRT MPT-III"},
				null);
	}

}

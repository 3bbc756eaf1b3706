/*
 * Declares the Brother mobile pack only through DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for Brother PocketJet, MW and RJ mobile printers. */
public class DriverPackBrotherPJMWRJ extends DriverPack {

	/**
	 * Shares the single "brother" entry with the host-based pack but lists six other models, and
	 * the last argument is null.
	 */
	public DriverPackBrotherPJMWRJ(Context context) {
		super(context, "brother_pjmwrj", "Brother PJ/MW/RJ", "1.0", "brother_pjmwrj",
				new String[] {"brother"},
				new String[] {"Brother PJ-763", "Brother PJ-773", "Brother MW-145BT", "Brother MW-260", "Brother RJ-4030", "Brother RJ-4040"},
				null);
	}

}

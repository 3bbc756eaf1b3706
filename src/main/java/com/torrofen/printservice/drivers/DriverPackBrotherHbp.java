/*
 * Declares the Brother host-based pack only through DriverPack's constructor and adds no behaviour
 * of its own.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for Brother host-based laser printers. */
public class DriverPackBrotherHbp extends DriverPack {

	/**
	 * Id and exec name match, five model names follow, and the last argument is null.
	 */
	public DriverPackBrotherHbp(Context context) {
		super(context, "brother_hbp", "Brother Host Based Printing", "1.0", "brother_hbp",
				new String[] {"brother"},
				new String[] {"Brother HL-1110", "Brother HL-1210W", "Brother DCP-1510", "Brother DCP-1610W", "Brother MFC-1910W"},
				null);
	}

}

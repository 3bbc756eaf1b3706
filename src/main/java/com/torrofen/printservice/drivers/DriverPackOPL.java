/*
 * Declares the OPL pack only through DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for laser printers of Samsung, Xerox and Kyocera. */
public class DriverPackOPL extends DriverPack {

	/**
	 * Three lower-case names, one for each vendor of its four models, then the final name "Generic
	 * PCL Laser".
	 */
	public DriverPackOPL(Context context) {
		super(context, "opl", "OPL", "1.0", "opl",
				new String[] {"samsung", "xerox", "kyocera"},
				new String[] {"Samsung ML-2160", "Samsung M2020", "Xerox Phaser 3020", "Kyocera FS-1040"},
				"Generic PCL Laser");
	}

}

/*
 * Declares the Canon BJNP pack only through DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for Canon inkjet printers reached over BJNP. */
public class DriverPackCanonBJNP extends DriverPack {

	/**
	 * Unlike the packs that end with null, this one passes the final name "Canon IJ Generic" after
	 * its four models.
	 */
	public DriverPackCanonBJNP(Context context) {
		super(context, "canon_bjnp", "Canon BJNP", "1.0", "canon_bjnp",
				new String[] {"canon"},
				new String[] {"Canon PIXMA MG3600", "Canon PIXMA MG5700", "Canon PIXMA iP7200", "Canon PIXMA TS5000"},
				"Canon IJ Generic");
	}

}

package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for network printers that take Apple raster (URF); its generic driver serves any printer. */
public class DriverPackURF extends DriverPack {

	public DriverPackURF(Context context) {
		super(context, "urf_internal", "AirPrint raster", "1.0", "urf",
				new String[] {},
				new String[] {},
				"Generic AirPrint (URF)");
	}

}

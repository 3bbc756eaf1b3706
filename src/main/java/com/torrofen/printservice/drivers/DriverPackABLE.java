/*
 * Declares the Able pack only by passing fixed identity data to DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for Able thermal receipt printers. */
public class DriverPackABLE extends DriverPack {

	/**
	 * Id and exec name are both "able", and the last argument is null.
	 */
	public DriverPackABLE(Context context) {
		super(context, "able", "Able portable printers", "1.0", "able",
				new String[] {"able"},
				new String[] {"Able AP1300", "Able AP1400"},
				null);
	}

}

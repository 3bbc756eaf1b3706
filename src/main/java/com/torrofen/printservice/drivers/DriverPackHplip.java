/*
 * Declares the HPLIP pack only through DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for HP inkjet and laser printers. */
public class DriverPackHplip extends DriverPack {

	/**
	 * Two lower-case names, "hp" and "hewlett", come before five models and the final name "HP
	 * Generic PCL".
	 */
	public DriverPackHplip(Context context) {
		super(context, "hplip", "HPLIP", "1.0", "hplip",
				new String[] {"hp", "hewlett"},
				new String[] {"HP DeskJet 2130", "HP OfficeJet Pro 8610", "HP LaserJet Pro M404", "HP ENVY 4520", "HP Photosmart 5520"},
				"HP Generic PCL");
	}

}

/*
 * Declares the Epson ESC/P-R pack only through DriverPack's constructor.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for Epson inkjet printers (ESC/P-R). */
public class DriverPackEscpr extends DriverPack {

	/**
	 * Lists five models under the one name "epson" and ends with a final name instead of null.
	 */
	public DriverPackEscpr(Context context) {
		super(context, "escpr", "Epson ESC/P-R", "1.0", "escpr",
				new String[] {"epson"},
				new String[] {"Epson XP-440", "Epson XP-630", "Epson WF-2630", "Epson L355", "Epson ET-2650"},
				"Epson ESC/P-R Generic");
	}

}

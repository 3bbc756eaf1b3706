package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;

/** Drivers for printers of the vendor's business print service. */
public class DriverPackBusiness extends DriverPack {

	public DriverPackBusiness(Context context) {
		super(context, "business_internal", "Business printing", "1.0", "business",
				new String[] {},
				new String[] {},
				"Business Printer");
	}

}

/*
 * Pairs an id, which PrinterOption.setValue matches on, with a display name; neither changes after
 * construction.
 */
package com.torrofen.printservice.data;

import com.torrofen.printservice.IPrinterOptionValue;

public class PrinterOptionValue implements IPrinterOptionValue {

	private String id;
	private String name;

	public PrinterOptionValue(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

}

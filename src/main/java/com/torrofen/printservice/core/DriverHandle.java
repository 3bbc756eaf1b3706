/*
 * Identifies one driver of a pack so it can be listed and picked. Equality and hashing go by
 * printerId only.
 */
package com.torrofen.printservice.core;

import com.torrofen.printservice.IDriverHandle;

public class DriverHandle implements IDriverHandle {

	/** Display name; DriverFactory appends the pack name to names that two packs share. */
	public String printerName;
	private final String printerId;
	private final boolean generic;
	private final DriverPack driverPack;

	public DriverHandle(DriverPack driverPack, String printerId, String printerName, boolean generic) {
		this.driverPack = driverPack;
		this.printerId = printerId;
		this.printerName = printerName;
		this.generic = generic;
	}

	public DriverPack getDriverPack() {
		return driverPack;
	}

	/** "<exec name>|<version>|<model>" */
	@Override
	public String getPrinterId() {
		return printerId;
	}

	@Override
	public String getPrinterName() {
		return printerName;
	}

	@Override
	public boolean isGeneric() {
		return generic;
	}

	@Override
	public boolean equals(Object o) {
		// Handles with the same id are equal whatever their display names or packs.
		return (o instanceof DriverHandle) && printerId.equals(((DriverHandle) o).printerId);
	}

	@Override
	public int hashCode() {
		return printerId.hashCode();
	}

}

/*
 * Minimal view of a printer option as an id string plus a name string.
 */
package com.torrofen.printservice;

public interface IPrinterOption {

	public String getId();
	
	public String getName();
	
}

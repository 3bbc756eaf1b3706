/*
 * Coarse outcomes, each holding a finer ResultType that defaults to EMPTY and can be replaced
 * through setType.
 */
package com.torrofen.printservice;

public enum Result {

	OK, 
	CANCEL, 
	DISCOVER_ERROR, 
	PRINTING_ERROR, 
	SETUP_ERROR, 
	SCAN_ERROR;

	private ResultType type = ResultType.EMPTY;
	
	public void setType(ResultType type) {
		this.type = type;
	}
	
	public ResultType getType() {
		// OK and SCAN_ERROR return fixed codes whatever type was stored.
		switch (this) {
		case OK: return ResultType.OK;
		case SCAN_ERROR: return ResultType.ERROR_SCANNING;
		default: return type;
		}
	}
	
}

/*
 * Outcome codes for SDK operations, each holding a message that callers set and read back.
 */
package com.torrofen.printingsdk;

public enum ResultType {

	OK, 
	CANCEL, 
	EMPTY, 
	ERROR_EXCEPTION,
	ERROR_ETHERNET,
	ERROR_BLUETOOTH,
	ERROR_CLOUD,
	ERROR_CLOUD_AUTHORIZATION_FAILED,
	ERROR_SMB,
	ERROR_TRANSPORT,
	ERROR_DRIVER,
	ERROR_LIBRARY_PACK_NOT_INSTALLED,
	ERROR_LIBRARY_PACK_INSTALLATION,
	ERROR_INTERNAL,
	ERROR_UNAUTHORIZED,
	ERROR_PRINTER_UNSUPPORTED,
	ERROR_PRINTER_OFF_NETWORK_UNREACHABLE,
	ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE,
	ERROR_FREE_VERSION,
	ERROR_LICENSE_CHECK,
	ERROR_BUSINESS_PRINTERS,
	ERROR_NO_CONNECTION,
	ERROR_SCANNING;

	/**
	 * An enum constant is a single instance, so a message set on it is seen everywhere until
	 * replaced; null leaves it unchanged.
	 */
	private String message = "";
	
	public void setMessage(String message) {
		if (message != null) {
			this.message = message;
		}
	}
	
	public String getMessage() {
		switch (this) {
		// OK ignores any stored message.
		case OK: return "OK";
		default: return message;
		}
	}
	
}

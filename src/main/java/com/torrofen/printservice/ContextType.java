/*
 * Declares three context constants that carry no fields or behaviour of their own.
 */
package com.torrofen.printservice;

public enum ContextType {

	PAPER,
	PAPER_FILES,
	PAPER_IMAGES
	
}

/*
 * Receives the outcome of a background option read: 0 when read, -1 when not.
 */
package com.torrofen.printservice.scan;

public interface ReadOptionsCallback {

	void message(int status);

}

/*
 * Adds refreshToken to the discovery callback; it receives an authorization URL string.
 */
package com.torrofen.printservice;

public interface IDiscoverBusinessCallback extends IDiscoverCallback {
	
	void refreshToken(String authUrl);

}

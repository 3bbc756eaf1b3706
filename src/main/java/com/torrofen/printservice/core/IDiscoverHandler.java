/*
 * Receives a discovery's start, each printer it finds, and its finish, each keyed by discoverName.
 */
package com.torrofen.printservice.core;

import com.torrofen.printservice.IPrinter;

public interface IDiscoverHandler {

	void start(String discoverName);

	void printerReceived(IPrinter printer);

	void finish(String discoverName);

}

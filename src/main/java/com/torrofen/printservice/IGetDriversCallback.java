/*
 * Callback pair for a driver lookup: start marks its beginning and finish hands over the resulting
 * list.
 */
package com.torrofen.printservice;

import java.util.List;

public interface IGetDriversCallback {
	
	void start();
	
	void finish(List<DriverHandleEntry> drivers);

}

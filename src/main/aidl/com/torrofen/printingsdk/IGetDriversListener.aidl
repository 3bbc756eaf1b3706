package com.torrofen.printingsdk;

import com.torrofen.printingsdk.DriverHandleEntry;

interface IGetDriversListener {
	void start();
	void finish(in List<DriverHandleEntry> drivers);
}

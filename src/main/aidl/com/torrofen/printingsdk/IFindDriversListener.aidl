package com.torrofen.printingsdk;

import com.torrofen.printingsdk.DriversSearchEntry;

interface IFindDriversListener {
	void start();
	void finish(in List<DriversSearchEntry> drivers);
}

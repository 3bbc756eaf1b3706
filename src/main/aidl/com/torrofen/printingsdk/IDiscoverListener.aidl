package com.torrofen.printingsdk;

import com.torrofen.printingsdk.Printer;
import com.torrofen.printingsdk.Result;

interface IDiscoverListener {
	void start();
	void printerFound(in List<Printer> printers);
	void finish(in Result result);
}

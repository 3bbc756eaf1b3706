package com.torrofen.printingsdk;

import com.torrofen.printingsdk.Result;

interface ISetupPrinterListener {
	void start();
	void libraryPackInstallationProcess(int percents);
	void finish(in Result result);
}

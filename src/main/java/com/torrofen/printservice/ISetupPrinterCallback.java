package com.torrofen.printservice;

public interface ISetupPrinterCallback {

	void start();

	void libraryPackInstallationProcess(int percents);

	void finish(Result result);

}

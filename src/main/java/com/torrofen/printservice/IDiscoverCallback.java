package com.torrofen.printservice;

import java.util.List;

public interface IDiscoverCallback {

	void start();

	void printerFound(List<IPrinter> listPrinters);

	void finish(Result result);

}

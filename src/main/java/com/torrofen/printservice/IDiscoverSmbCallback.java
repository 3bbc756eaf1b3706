package com.torrofen.printservice;

import java.util.List;

public interface IDiscoverSmbCallback {

	void start();

	void printerFound(List<IPrinter> listPrinters);

	void smbFilesFound(List<ISmbFile> smbFiles);

	void showAuthorization();

	void finish(Result result);

}

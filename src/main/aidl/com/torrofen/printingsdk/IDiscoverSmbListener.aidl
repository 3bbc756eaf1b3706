package com.torrofen.printingsdk;

import com.torrofen.printingsdk.Printer;
import com.torrofen.printingsdk.Result;
import com.torrofen.printingsdk.SmbFile;

interface IDiscoverSmbListener {
	void start();
	void printerFound(in List<Printer> printers);
	void smbFilesFound(in List<SmbFile> smbFiles);
	void showAuthorization();
	void finish(in Result result);
}

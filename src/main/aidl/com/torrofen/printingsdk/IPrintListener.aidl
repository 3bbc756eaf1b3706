package com.torrofen.printingsdk;

import com.torrofen.printingsdk.Result;

interface IPrintListener {
	void start();
	void startingPrintJob();
	void preparePage(int pageNum);
	void sendingPage(int pageNum, int progress);
	boolean needCancel();
	void finishingPrintJob();
	void finish(in Result result, int pagesCount, int pagesPrinted);
}

package com.torrofen.printservice;

public interface IPrintCallback {

	void start();

	void startingPrintJob();

	void preparePage(int pageNum);

	void sendingPage(int pageNum, int progress);

	boolean needCancel();

	void finishingPrintJob();

	void finish(Result result, int pagesCount, int pagesPrinted);

}

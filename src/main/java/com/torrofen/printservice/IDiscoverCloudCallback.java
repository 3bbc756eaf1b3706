package com.torrofen.printservice;

import android.content.Intent;

import java.util.List;

public interface IDiscoverCloudCallback {

	void start();

	void printerFound(List<IPrinter> listPrinters);

	void finish(Result result);

	void showAuthorization(Intent intent);

	String getAccessToken(String refreshToken);

}

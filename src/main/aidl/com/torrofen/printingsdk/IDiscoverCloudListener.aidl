package com.torrofen.printingsdk;

import android.content.Intent;
import com.torrofen.printingsdk.Printer;
import com.torrofen.printingsdk.Result;

interface IDiscoverCloudListener {
	void start();
	void printerFound(in List<Printer> printers);
	void showAuthorization(in Intent intent);
	void finish(in Result result);
}

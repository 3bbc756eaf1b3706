package com.torrofen.printingsdk;

import com.torrofen.printingsdk.Result;

interface ISetLicenseCallback {
	void start();
	void serverCheck();
	void finish(in Result result);
}

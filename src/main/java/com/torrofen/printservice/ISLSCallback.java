package com.torrofen.printservice;

public interface ISLSCallback {

	void serviceDiscovered();

}

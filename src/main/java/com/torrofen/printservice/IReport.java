package com.torrofen.printservice;

public interface IReport {

	void reportThrowable(Throwable t);

	void reportThrowable(Throwable t, String customData);

}

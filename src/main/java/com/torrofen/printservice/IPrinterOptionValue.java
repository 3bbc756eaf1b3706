package com.torrofen.printservice;

public interface IPrinterOptionValue {

	public String getId();

	public String getName();

}

package com.torrofen.printservice;

public interface IDriverHandle {

	public String getPrinterId();

	public String getPrinterName();

	public boolean isGeneric();

}

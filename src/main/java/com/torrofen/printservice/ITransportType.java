package com.torrofen.printservice;

public interface ITransportType {

	public String getId();

	public String getName();

	public String getConnectionString();

}

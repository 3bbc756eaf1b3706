package com.torrofen.printservice;

public interface ISmbFile {

	int getType();

	String getName();

	String getPath();

	String getServer();

}

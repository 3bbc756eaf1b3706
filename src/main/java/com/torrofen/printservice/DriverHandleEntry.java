package com.torrofen.printservice;

import java.util.Vector;

public class DriverHandleEntry {

	private static final int TYPE_DRIVER = 0;
	public static final int TYPE_FOLDER = 1;

	public String name;
	public int type_rid;
	public IDriverHandle driverHandle;
	/** Child entries of a folder; null for a leaf. */
	public Vector<DriverHandleEntry> data;

	public DriverHandleEntry(String name, boolean isFolder, IDriverHandle driverHandle) {
		this.name = name;
		this.driverHandle = driverHandle;
		type_rid = isFolder ? TYPE_FOLDER : TYPE_DRIVER;
		data = isFolder ? new Vector<DriverHandleEntry>() : null;
	}

}

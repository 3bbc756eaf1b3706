package com.torrofen.printservice.core;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of printer drivers shipped together. Packs whose id has no "internal" in it come as a
 * library pack that DriverFactory installs.
 */
public abstract class DriverPack {

	protected Context context;
	protected String id;
	protected String name;
	protected String version;
	protected String execName;
	/** Makers whose printers get the generic driver; empty means any printer. */
	protected List<String> vendors = new ArrayList<String>();
	protected List<String> models = new ArrayList<String>();
	protected String genericName;

	protected DriverPack(Context context, String id, String name, String version, String execName, String[] vendors, String[] models, String genericName) {
		this.context = context;
		this.id = id;
		this.name = name;
		this.version = version;
		this.execName = execName;
		this.vendors = Arrays.asList(vendors);
		this.models = Arrays.asList(models);
		this.genericName = genericName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getExecName() {
		return execName;
	}

	public List<DriverHandle> getDriverHandlesList() {
		ArrayList<DriverHandle> list = new ArrayList<DriverHandle>();
		for (String model : models) {
			list.add(handle(model, false));
		}
		if (genericName != null) {
			list.add(handle(genericName, true));
		}
		return list;
	}

	/**
	 * The drivers of the models named in the printer's model or title; the generic driver when
	 * none is and the printer's maker is one of this pack's.
	 */
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		String text = (printer.model + " " + printer.title).toLowerCase();
		String flat = text.replaceAll("[^a-z0-9]", "");
		for (String model : models) {
			if (flat.contains(model.toLowerCase().replaceAll("[^a-z0-9]", ""))) {
				list.add(handle(model, false));
			}
		}
		if (list.isEmpty() && genericName != null) {
			boolean vendor = vendors.isEmpty();
			List<String> words = Arrays.asList(text.split("[^a-z0-9]+"));
			for (String v : vendors) {
				vendor |= words.contains(v);
			}
			if (vendor) {
				list.add(handle(genericName, true));
			}
		}
		return list;
	}

	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return createDriver(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport);
	}

	/** The driver saved with a printer, when its id belongs to this pack; otherwise null. */
	public Driver getDriver(String driverId, String driverName, Transport transport) {
		if (driverId == null || !driverId.startsWith(execName + "|")) {
			return null;
		}
		return createDriver(driverId, driverName, transport);
	}

	protected Driver createDriver(String driverId, String driverName, Transport transport) {
		Driver driver = new Driver(context, driverId, driverName);
		if (!id.contains("internal")) {
			driver.executable = new File(Utils.getFilesDirInt(execName), id);
		}
		driver.setTransport(transport);
		return driver;
	}

	private DriverHandle handle(String model, boolean generic) {
		return new DriverHandle(this, execName + "|" + version + "|" + model, model, generic);
	}

}

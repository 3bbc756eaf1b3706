package com.torrofen.printservice.scan;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Facade over the SANE library of the installed SANE pack; each call runs the library with its arguments. */
public class SaneNative {

	public static class SaneException extends Exception {

		public SaneException(String message) {
			super(message);
		}

	}

	private static final Pattern IPV4 = Pattern.compile("(\\d{1,3}\\.){3}\\d{1,3}");

	/** 0 once the library is loaded, negative before. */
	private static volatile int status = -1;
	private static File lib;
	/** Device names by handle; a closed handle holds null. */
	private static final List<String> devices = new ArrayList<String>();

	public static synchronized void saneInit(String libPath, Context context) {
		lib = new File(libPath, DriverPackSANE.getAvailableBasicLib(context).getId());
		status = 0;
		try {
			run("-V");
		} catch (SaneException e) {
			status = -1;
		}
	}

	public static int libStatus() {
		return status;
	}

	/** Returns a handle >= 0 for the device, or a negative status when it does not open. */
	public static synchronized int open(String devName) {
		if (status != 0)
			return status;
		try {
			run("-d", devName, "-n");
		} catch (SaneException e) {
			return -1;
		}
		devices.add(devName);
		return devices.size() - 1;
	}

	public static synchronized void close(int handle) {
		if (handle >= 0 && handle < devices.size())
			devices.set(handle, null);
	}

	/** The IPv4 address inside a sane:// connection string; the device name when it holds none. */
	public static String extractIPfromSaneString(String connectionString) {
		Matcher m = IPV4.matcher(connectionString);
		return m.find() ? m.group() : connectionString.substring("sane://".length()).split("\\|")[0];
	}

	/** Builds a scanner from "sane://dev|TITLE:t|VENDOR:v|MODEL:m|.scanner". */
	public static Printer printerFromPID(String pid) {
		String[] parts = pid.split("\\|");
		final String devName = parts[0].substring("sane://".length());
		String vendor = "";
		Printer printer = new Printer(0);
		printer.id.add(pid);
		printer.title = devName;
		printer.model = "";
		printer.owner = new User();
		for (String part : parts) {
			if (part.startsWith("TITLE:"))
				printer.title = part.substring(6);
			else if (part.startsWith("VENDOR:"))
				vendor = part.substring(7);
			else if (part.startsWith("MODEL:"))
				printer.model = part.substring(6);
		}
		printer.setScanDriver(new ScanDriver(devName, vendor, printer.model));
		printer.addScanTransportType(new TransportType(pid, "SANE", "sane://" + devName) {
			@Override
			public Transport getInstance() {
				return new Transport(connectionString) {
					@Override
					protected OutputStream open() throws Exception {
						int handle = SaneNative.open(devName);
						if (handle < 0)
							throw new SaneException("open of device " + devName + " failed");
						SaneNative.close(handle);
						return new ByteArrayOutputStream();
					}
				};
			}
		});
		return printer;
	}

	/** Lines "device|vendor|model" of the devices the library finds. */
	static List<String[]> getDevices() throws SaneException {
		List<String[]> list = new ArrayList<String[]>();
		for (String line : run("-f", "%d|%v|%m%n").split("\n")) {
			String[] dev = line.split("\\|");
			if (dev.length == 3)
				list.add(dev);
		}
		return list;
	}

	static String run(String... args) throws SaneException {
		return finish(start(Arrays.asList(args)));
	}

	static Process start(List<String> args) throws SaneException {
		if (status != 0)
			throw new SaneException("SANE library not loaded");
		List<String> cmd = new ArrayList<String>();
		cmd.add(lib.getAbsolutePath());
		cmd.addAll(args);
		try {
			return new ProcessBuilder(cmd).redirectErrorStream(true).start();
		} catch (IOException e) {
			throw new SaneException(e.getMessage());
		}
	}

	/** Waits for the call and returns its output; a failed call throws with its last line. */
	static String finish(Process process) throws SaneException {
		try {
			String out = new String(Utils.readAll(process.getInputStream()));
			if (process.waitFor() == 0)
				return out;
			String[] lines = out.trim().split("\n");
			throw new SaneException(lines[lines.length - 1]);
		} catch (IOException | InterruptedException e) {
			throw new SaneException(String.valueOf(e.getMessage()));
		}
	}

}

package com.torrofen.printservice.scan;

import android.content.Context;

import com.torrofen.printservice.core.Printer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Static facade over the SANE library of the installed SANE pack. */
public class SaneNative {

	public static class SaneException extends Exception {

		public SaneException(String message) {
			super(message);
		}

	}

	private static final Pattern IPV4 = Pattern.compile("(\\d{1,3}\\.){3}\\d{1,3}");

	/** 0 once the library is loaded, negative before. */
	private static int status = -1;
	private static String libPath;
	/** Device names by handle; a closed handle holds null. */
	private static final List<String> devices = new ArrayList<String>();

	public static synchronized void saneInit(String libPath, Context context) {
		SaneNative.libPath = libPath;
		status = new File(libPath, "sane/etc/sane.d/dll.conf").isFile() ? 0 : -1;
	}

	public static synchronized int libStatus() {
		return status;
	}

	/** Returns a handle >= 0 for the device, or a negative status. */
	public static synchronized int open(String devName) {
		if (status != 0)
			return status;
		devices.add(devName);
		return devices.size() - 1;
	}

	public static synchronized void close(int handle) {
		if (handle >= 0 && handle < devices.size())
			devices.set(handle, null);
	}

	/** The IPv4 address inside a sane:// connection string, or null. */
	public static String extractIPfromSaneString(String connectionString) {
		Matcher m = IPV4.matcher(connectionString);
		return m.find() ? m.group() : null;
	}

	/** Builds a scanner from "sane://dev|TITLE:t|VENDOR:v|MODEL:m|.scanner". */
	public static Printer printerFromPID(String pid) {
		String[] parts = pid.split("\\|");
		String devName = parts[0].substring("sane://".length());
		String vendor = "";
		Printer printer = new Printer(0);
		printer.id.add(pid);
		printer.title = devName;
		printer.model = "";
		for (String part : parts) {
			if (part.startsWith("TITLE:"))
				printer.title = part.substring(6);
			else if (part.startsWith("VENDOR:"))
				vendor = part.substring(7);
			else if (part.startsWith("MODEL:"))
				printer.model = part.substring(6);
		}
		printer.setScanDriver(new ScanDriver(devName, vendor, printer.model));
		return printer;
	}

}

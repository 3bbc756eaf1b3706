package com.torrofen.printservice.scan;

import android.content.Context;

import com.torrofen.printservice.core.DriverPack;
import com.torrofen.printservice.core.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A library pack of SANE scanner backends. The basic pack holds the SANE library and its dll.conf;
 * every other pack lives beside it in a directory named by its exec name.
 */
public class DriverPackSANE extends DriverPack {

	/** A SANE backend of a pack, found by name fragments of a discovered printer. */
	public static class Backend {

		private final String backend;
		private final String vendor;
		private final String devicePattern;
		private final String[] keywords;

		/** devicePattern is the SANE device name with %s for the device's IP address. */
		public Backend(String backend, String vendor, String devicePattern, String... keywords) {
			this.backend = backend;
			this.vendor = vendor;
			this.devicePattern = devicePattern;
			this.keywords = keywords;
		}

		public String getName() {
			return vendor;
		}

		public String getIdFromIP(String ip) {
			return String.format(devicePattern, ip);
		}

		@Override
		public String toString() {
			return backend;
		}

	}

	private static final String BASIC_EXEC_NAME = "sane";

	private final boolean basic;
	private final List<Backend> backends;

	public DriverPackSANE(Context context, String id, String publicName, String execName, String version, boolean basic, Backend... backends) {
		super(context, id, publicName, version, execName, new String[0], new String[0], null);
		this.basic = basic;
		this.backends = Arrays.asList(backends);
	}

	private static List<DriverPackSANE> packs(Context context) {
		List<DriverPackSANE> list = new ArrayList<DriverPackSANE>();
		list.add(new DriverPackSANE(context, "libsane", "SANE", BASIC_EXEC_NAME, "1.0", true));
		// SANE's test backend here, and through SANE's net backend the one that a printer's scanner serves at its address
		list.add(new DriverPackSANE(context, "libsane-test", "Test", "sane_test", "1.0", false, new Backend("test", "Noname", "test:0"),
				new Backend("net", "Noname", "net:%s:test:0", "Stand-in")));
		return list;
	}

	public static DriverPackSANE getAvailableBasicLib(Context context) {
		return getAvailableLibs(context, null, true).get(0);
	}

	public static List<DriverPackSANE> getAvailableLibs(Context context) throws IOException {
		return getAvailableLibs(context, null, false);
	}

	/** The packs of the given public name (all when null); only the basic ones when basicOnly. */
	public static List<DriverPackSANE> getAvailableLibs(Context context, String publicName, boolean basicOnly) {
		List<DriverPackSANE> list = packs(context);
		for (Iterator<DriverPackSANE> it = list.iterator(); it.hasNext();) {
			DriverPackSANE dp = it.next();
			if ((basicOnly && !dp.basic) || (publicName != null && !publicName.equals(dp.name)))
				it.remove();
		}
		return list;
	}

	/** Maps each lower-case name fragment of the packs' backends to its backend. */
	public static Map<String, Backend> getDiscoverBackendsList(Context context, List<DriverPackSANE> driverPacks) throws IOException {
		Map<String, Backend> map = new HashMap<String, Backend>();
		for (DriverPackSANE dp : driverPacks)
			for (Backend backend : dp.backends)
				for (String keyword : backend.keywords)
					map.put(keyword.toLowerCase(), backend);
		return map;
	}

	public Iterator<Backend> getBackendsIterator() {
		return backends.iterator();
	}

	/** The basic pack's directory, which holds sane/etc/sane.d/dll.conf. */
	public String getLibPath() {
		return Utils.getFilesDirInt(BASIC_EXEC_NAME).getAbsolutePath();
	}

	/** The "name|version" form that the library pack installer takes. */
	public String getPrinterDriverPack() {
		return execName + "|" + version;
	}

	public String getPublicName() {
		return name;
	}

	public boolean isBasic() {
		return basic;
	}

}

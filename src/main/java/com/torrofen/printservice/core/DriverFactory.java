/*
 * Chooses printer driver packs for a transport, checks that each pack's native library bundle is
 * installed, and installs missing bundles from app assets or by HTTP download. Lookups
 * (getDriverHandle, getDriver, getDriverHandlesList) start from getDriverPack, which fixes the
 * order in which packs are consulted. getDriver and setupNativeDriver route through
 * driverPackInstalled. That calls installDrvLibPack, which finds the zip by name, wraps its stream
 * in ProgressStream for percentage callbacks, and unpacks it into the internal and external files
 * directories. The shared SharedPreferences record the installed version of each pack, and those
 * records decide whether a later check reinstalls.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import com.torrofen.printservice.DriverHandleEntry;
import com.torrofen.printservice.IDriverHandle;
import com.torrofen.printservice.ISetupPrinterCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.drivers.DriverPackABLE;
import com.torrofen.printservice.drivers.DriverPackBrotherHbp;
import com.torrofen.printservice.drivers.DriverPackBrotherPJMWRJ;
import com.torrofen.printservice.drivers.DriverPackBusiness;
import com.torrofen.printservice.drivers.DriverPackCanonBJNP;
import com.torrofen.printservice.drivers.DriverPackCloud;
import com.torrofen.printservice.drivers.DriverPackDatamax;
import com.torrofen.printservice.drivers.DriverPackEscpr;
import com.torrofen.printservice.drivers.DriverPackGutenprint;
import com.torrofen.printservice.drivers.DriverPackHplip;
import com.torrofen.printservice.drivers.DriverPackOKI;
import com.torrofen.printservice.drivers.DriverPackOPL;
import com.torrofen.printservice.drivers.DriverPackPHClient;
import com.torrofen.printservice.drivers.DriverPackPRT;
import com.torrofen.printservice.drivers.DriverPackPlanon;
import com.torrofen.printservice.drivers.DriverPackURF;
import com.torrofen.printservice.drivers.DriverPackZebra;
import com.torrofen.printservice.scan.DriverPackSANE;
import com.torrofen.printservice.transports.TransportTypeBusiness;
import com.torrofen.printservice.transports.TransportTypeCloud;
import com.torrofen.printservice.transports.TransportTypePHClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DriverFactory {
	/**
	 * Download base URLs, tried in array order. The zip file name is appended directly, so each
	 * entry must end with a slash.
	 */
	private static final String[] DOWNLOAD_PATH_PREFIXES = {"https://libs-primary.example/android/libpacks/", "https://libs-mirror.example/android/libpacks/"};
	
	/**
	 * Orders handles so that non-generic ones come first. isGeneric maps to 1 or 0, so the
	 * difference is -1, 0 or 1, and two handles of the same kind compare equal.
	 */
	Comparator<IDriverHandle> iDriverHandleComparator = new Comparator<IDriverHandle>() {
        
        @Override
        public int compare(IDriverHandle dhLeft, IDriverHandle dhRight) {
            
            int left = dhLeft.isGeneric() ? 1 : 0;
            
            return left - (dhRight.isGeneric() ? 1 : 0);
        }
    };
	
	/**
	 * One instance per pack, built once in the constructor and reused by every lookup. The same
	 * pack object can appear in handles and drivers returned from different calls.
	 */
	private DriverPackBrotherPJMWRJ 	driverPackBrotherPJMWRJ;
	private DriverPackBrotherHbp		driverPackBrotherHbp;
	private DriverPackCanonBJNP			driverPackCanonBJNP;
	private DriverPackURF 				driverPackURF;
	private DriverPackOPL 				driverPackOPL;
	private DriverPackEscpr 			driverPackEscpr;
	private DriverPackGutenprint 		driverPackGutenprint;
	private DriverPackHplip 			driverPackHplip;
	private DriverPackCloud 			driverPackCloud;
	private DriverPackPHClient 			driverPackPHClient;
	private DriverPackPlanon 			driverPackPlanon;
	private DriverPackPRT				driverPackPRT;
	private DriverPackABLE				driverPackABLE;
	private DriverPackOKI				driverPackOKI;
	private DriverPackZebra				driverPackZebra;
	private DriverPackDatamax			driverPackDatamax;
	private DriverPackBusiness			driverPackBusiness;

	private Context context;
	/**
	 * Holds the last installed version of each library pack. driverPackInstalled reads it and
	 * installDrvLibPack writes it.
	 */
	private SharedPreferences prefs;

	public DriverFactory(Context context, SharedPreferences prefs) {
		driverPackBrotherPJMWRJ = new DriverPackBrotherPJMWRJ(context);
		driverPackBrotherHbp = new DriverPackBrotherHbp(context);
		driverPackCanonBJNP = new DriverPackCanonBJNP(context);
		driverPackURF = new DriverPackURF(context);
		driverPackOPL = new DriverPackOPL(context);
		driverPackEscpr = new DriverPackEscpr(context);
		driverPackGutenprint = new DriverPackGutenprint(context);
		driverPackHplip = new DriverPackHplip(context);
		driverPackCloud = new DriverPackCloud(context);
		driverPackPHClient = new DriverPackPHClient(context);
		driverPackPlanon = new DriverPackPlanon(context);
		driverPackPRT = new DriverPackPRT(context);
		driverPackABLE = new DriverPackABLE(context);
		driverPackOKI = new DriverPackOKI(context);
		driverPackZebra = new DriverPackZebra(context);
		driverPackDatamax = new DriverPackDatamax(context);
		driverPackBusiness = new DriverPackBusiness(context);

		this.context = context;
		this.prefs = prefs;
	}
	
	
	
	/**
	 * Cloud, PHClient and Business transports each get their single dedicated pack. Any other
	 * transport gets the local packs in this fixed order, and the order sets priority in getDriver
	 * and the pre-sort order in getDriverHandle.
	 */
	private List<DriverPack> getDriverPack(TransportType transportType) {
		LinkedList<DriverPack> driverPackList = new LinkedList<DriverPack>();
		
		if (transportType instanceof TransportTypeCloud) {
			driverPackList.add(driverPackCloud);
		} else if (transportType instanceof TransportTypePHClient) {
			driverPackList.add(driverPackPHClient);
		}  else if (transportType instanceof TransportTypeBusiness) {
			driverPackList.add(driverPackBusiness);
		} else {
			driverPackList.add(driverPackBrotherPJMWRJ);
			driverPackList.add(driverPackPlanon);
			driverPackList.add(driverPackPRT);
			driverPackList.add(driverPackABLE);
			driverPackList.add(driverPackOKI);
			driverPackList.add(driverPackZebra);
			driverPackList.add(driverPackDatamax);
			driverPackList.add(driverPackBrotherHbp);
			driverPackList.add(driverPackCanonBJNP);
			driverPackList.add(driverPackOPL);
			driverPackList.add(driverPackEscpr);
			driverPackList.add(driverPackHplip);
			driverPackList.add(driverPackGutenprint);
			driverPackList.add(driverPackURF);
		}
		
		return driverPackList;
	}
	
	/**
	 * Collects every handle the transport's packs offer for this printer, skipping nulls and
	 * handles already in the list (by equals). The sort then moves generic handles behind specific
	 * ones.
	 */
	public List<IDriverHandle> getDriverHandle(TransportType transportType, Printer printer) {
		List<DriverPack> driverPackList = getDriverPack(transportType);
		
		List<IDriverHandle> driverHandleList = new ArrayList<IDriverHandle>();
		for (DriverPack driverPack : driverPackList) {
			List<DriverHandle> driverPackHandleList = driverPack.getDriverHandle(printer);
			for (DriverHandle driverHandle : driverPackHandleList) {
				if ((driverHandle != null) && (!driverHandleList.contains(driverHandle))) {
					driverHandleList.add(driverHandle);
				}
			}
		}
		// Collections.sort is stable. Within the specific group and within the generic group,
		// handles keep the pack order from getDriverPack.
		Collections.sort(driverHandleList, iDriverHandleComparator);
		
		return driverHandleList;
	}
	
	/**
	 * Unpacks the handle's pack and printer id, then uses the defaults from the four-argument
	 * overload: bundled assets are considered, and the zip is CPU- and PIE-specific.
	 */
	public boolean driverPackInstalled(DriverHandle driverHandle, boolean forceInstall, ISetupPrinterCallback callback) throws Exception {
		return driverPackInstalled(driverHandle.getDriverPack(), driverHandle.getPrinterId(), forceInstall, callback);
	}

	/**
	 * Returns true when the pack needs no libraries, when its recorded version and executable are
	 * both present, or after a successful install. Install failures are thrown, not returned as
	 * false. With ignoreLibsIncluded set, only forceInstall can start an install.
	 */
	public boolean driverPackInstalled(DriverPack driverPack, String printerDriverId, boolean forceInstall, ISetupPrinterCallback callback, boolean ignoreLibsIncluded, boolean cpuSpecific, boolean pieSpecific) throws Exception {
		boolean installed = true;
		String driverPackName = driverPack.getId();
		// Packs whose id contains "internal" skip all checks and count as installed.
		if (!driverPackName.contains("internal")) {
			String driverPackVersion = driverPack.getVersion();
			String driverPackExecName = driverPack.getExecName();
			
			// A recorded version that differs from the pack's current one marks the pack not
			// installed, even if the executable is still on disk. This is how an update triggers a
			// reinstall.
			String lib_version = prefs.getString(driverPackExecName, "");
			
			if (!driverPackVersion.equals(lib_version)) {
				installed = false;
			} else {
				// The executable is looked for under the internal files directory for the exec
				// name, in a file named after the pack id.
				File exe = new File(Utils.getFilesDirInt(driverPackExecName), driverPackName);
				if (!exe.exists()) {
					installed = false;
				}
			}
			
			boolean isAvailable = false;
			if (!ignoreLibsIncluded) {
				try {
					// Assets under "data" whose names contain the exec name mean a zip ships
					// inside the app, so installing needs no forceInstall.
					String[] list = context.getAssets().list("data");
					for (int j = 0; j < list.length; j++) {
						if (list[j].contains(driverPackExecName)) {
							isAvailable = true;
							break;
						}
					}
				} catch (IOException e) {
					// do nothing
				}
			}
			
			// installed is set to true right after the call, because installDrvLibPack signals
			// failure only by throwing.
			if (!installed &&(forceInstall || isAvailable)) {
				installDrvLibPack(printerDriverId, cpuSpecific, pieSpecific, driverPackName, driverPackVersion, callback);
				installed = true;
			}
		}
		return installed;
	}

	/**
	 * Same check with the zip name always CPU- and PIE-specific.
	 */
	public boolean driverPackInstalled(DriverPack driverPack, String printerDriverId, boolean forceInstall, ISetupPrinterCallback callback, boolean ignoreLibsIncluded) throws Exception {
		return driverPackInstalled(driverPack, printerDriverId, forceInstall, callback, ignoreLibsIncluded, true, true);
	}

	/**
	 * Lets callers choose whether the zip name carries a CPU suffix; bundled assets are still
	 * considered.
	 */
	public boolean driverPackInstalled(DriverPack driverPack, String printerDriverId, boolean forceInstall, boolean cpuSpecific, ISetupPrinterCallback callback) throws Exception {
		return driverPackInstalled(driverPack, printerDriverId, forceInstall, callback, false, cpuSpecific, true);
	}

	/**
	 * Most callers use this form: bundled assets are considered, and the zip is CPU- and
	 * PIE-specific.
	 */
	public boolean driverPackInstalled(DriverPack driverPack, String printerDriverId, boolean forceInstall, ISetupPrinterCallback callback) throws Exception {
		return driverPackInstalled(driverPack, printerDriverId, forceInstall, callback, false);
	}

	/**
	 * The first pack in priority order that both knows the driver name and has its libraries
	 * installed wins. A pack whose libraries are missing, or whose check throws, is passed over
	 * and the search goes on. The result is null when no pack qualifies.
	 */
	public Driver getDriver(TransportType transportType, Printer printer, ISetupPrinterCallback callback) {
		List<DriverPack> driverPackList = getDriverPack(transportType);
		Driver driver = null;
		
		for (DriverPack driverPack : driverPackList) {
			driver = driverPack.getDriver(printer.drv_name, printer.drv_readable_name, transportType.getInstance());
			if (driver != null) {
				try {
					// forceInstall is false here, so a library is installed only if a matching zip
					// ships in the assets. Otherwise this pack is skipped.
					if (driverPackInstalled(driverPack, printer.drv_name, false, callback)) {
						return driver;
					} else {
						driver = null;
					}
				} catch (Exception e) {
					driver = null;
				}
			}
		}
		
		return driver;
	}
	
	/**
	 * Only works for scanner packs: any other pack fails the cast, and the exception is caught and
	 * returned as false. Bundled assets are ignored, and the zip name has the CPU suffix but no
	 * PIE suffix.
	 */
	public boolean setupNativeDriver(DriverPack driverPack, boolean forceInstall, ISetupPrinterCallback callback) {
		boolean driverPackInstalled = false;
		
		try {
			if (driverPackInstalled(driverPack, ((DriverPackSANE) driverPack).getPrinterDriverPack(), forceInstall, callback, true, true, false)) {
				driverPackInstalled = true;
			}
		} catch (Exception e) {
			driverPackInstalled =  false;
		}
		
		return driverPackInstalled;
	}
	
	/**
	 * Builds a tree of entries for a picker. Handles from all packs are keyed by lowercased
	 * printer name in a TreeMap, so the walk below sees them in alphabetical order and can group
	 * neighbours by shared leading words.
	 */
	public List<DriverHandleEntry> getDriverHandlesList(TransportType transportType) {
		List<DriverPack> driverPackList = getDriverPack(transportType);
		
		TreeMap<String,IDriverHandle> driverHandleTreeMap = new TreeMap<String,IDriverHandle>();
		List<DriverHandle> driverPackDriverHandleList =  new ArrayList<DriverHandle>();
		for (DriverPack driverPack : driverPackList) {
			driverPackDriverHandleList.clear();
			driverPackDriverHandleList = driverPack.getDriverHandlesList();
			for (DriverHandle driverHandle : driverPackDriverHandleList) {
				// put returns any handle already stored under the same lowercased name. Handles
				// with the same name from the same pack simply replace each other.
				IDriverHandle previousDriver = driverHandleTreeMap.put(driverHandle.printerName.toLowerCase(), driverHandle);

				// On a clash between two packs, both handles get the pack name appended. For
				// example, "Foo X" from packs A and B becomes "Foo X (A)" and "Foo X (B)", and
				// both stay in the map under the new keys.
				if (previousDriver != null && !driverHandle.getDriverPack().getName().equals(((DriverHandle)previousDriver).getDriverPack().getName())) {
					((DriverHandle)previousDriver).printerName = ((DriverHandle)previousDriver).printerName + " (" + ((DriverHandle)previousDriver).getDriverPack().getName() + ")";
					driverHandleTreeMap.put(((DriverHandle)previousDriver).printerName.toLowerCase(), previousDriver);
					
					IDriverHandle removedDriver = driverHandleTreeMap.remove(driverHandle.printerName.toLowerCase());
					((DriverHandle)removedDriver).printerName = ((DriverHandle)removedDriver).printerName + " (" + ((DriverHandle)removedDriver).getDriverPack().getName() + ")";
					driverHandleTreeMap.put(((DriverHandle)removedDriver).printerName.toLowerCase(), removedDriver);
				}
			}
		}
		
		//create list of printer groups
		Vector<DriverHandleEntry> data = new Vector<DriverHandleEntry>();
		// Stack of open groups, at most three deep: first word, then up to the second space or
		// hyphen, then up to the third space. groups.get(0) is the outermost group.
		ArrayList<DriverHandleEntry> groups = new ArrayList<DriverHandleEntry>();
		for (Iterator<String> iterator = driverHandleTreeMap.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			DriverHandleEntry entry = new DriverHandleEntry(driverHandleTreeMap.get(key).getPrinterName(), false, driverHandleTreeMap.get(key));
			int grp;
			// Pops groups until the top one is a word prefix of the key, meaning its name is
			// followed by a space or hyphen. If the stack empties, grp ends at -1.
			while ((grp = groups.size() - 1) >= 0) {
				String gname = groups.get(grp).name.toLowerCase();
				if (key.startsWith(gname) && (key.startsWith(gname + " ") || key.startsWith(gname + "-"))) {
					break;
				} else {
					DriverHandleEntry dhe = groups.remove(grp);
					// A closed inner group holding a single child is turned into that child by
					// copying the child's fields, so one-item groups do not appear below the top
					// level.
					if (dhe.data.size() == 1 && groups.size() > 0) {
						DriverHandleEntry dhe2 = dhe.data.elementAt(0);
						dhe.driverHandle = dhe2.driverHandle;
						dhe.name = dhe2.name;
						dhe.type_rid = dhe2.type_rid;
						dhe.data = dhe2.data;
					}
				}
			}
			// Fewer than two groups still open means deeper groups may still need creating for
			// this name. Names without a space (pos <= 0) are not grouped at all.
			if (grp < 2) {
				int pos= entry.name.indexOf(" ");
				if (pos > 0) {
					DriverHandleEntry dhe;
					if (grp < 0) {
						dhe = new DriverHandleEntry(entry.name.substring(0, pos).trim(), true, null);
						if (data.size() > 0) {
							DriverHandleEntry dhe2 = data.lastElement();
							// Leaf entries have a null data vector. If the previous top-level leaf
							// is named exactly like the new first-word group, it moves inside that
							// group.
							if (dhe2.data == null && dhe2.name.equalsIgnoreCase(dhe.name)) {
								dhe.data.add(data.remove(data.size() - 1));
							}
						}
						data.add(dhe);
						groups.add(dhe);
					} else {
						dhe = groups.get(0);
					}
					// The second level ends at the next space, or at the next hyphen if there is
					// no further space. For example, "Brother HL-1110" gives pos 7, pos2 10, and
					// the groups "Brother" and "Brother HL".
					int pos2 = entry.name.indexOf(" ", pos + 1);
					if (pos2 < 0) {
						pos2 = entry.name.indexOf("-", pos + 1);
					}
					int pos3 = entry.name.indexOf(" (", pos + 1);
					// A break that starts the " (Pack)" suffix added above does not open a group,
					// so pack-name variants stay side by side.
					if (pos2 > 0 && pos2 != pos3) {
						DriverHandleEntry dhe2;
						if (grp < 1) {
							dhe2 = new DriverHandleEntry(entry.name.substring(0, pos2).trim(), true, null);
							if (dhe.data.size() > 0) {
								DriverHandleEntry subentry = dhe.data.lastElement();
								if (subentry.data == null && subentry.name.equalsIgnoreCase(dhe2.name)) {
									dhe2.data.add(dhe.data.remove(dhe.data.size() - 1));
								}
								// If the previous child is a group holding one item, that item
								// replaces it, with the same collapsing as at pop time.
								if (subentry.data != null && subentry.data.size() == 1) {
									dhe.data.set(dhe.data.size() - 1, subentry.data.get(0));
								}
							}
							dhe.data.add(dhe2);
							groups.add(dhe2);
						} else {
							dhe2 = groups.get(1);
						}
						// Third level: up to the next space after pos2, again not at a " ("
						// suffix. Its group is pushed but not reused by later names, because grp <
						// 2 rebuilds it each time.
						int pos4 = entry.name.indexOf(" ", pos2 + 1);
						int pos5 = entry.name.indexOf(" (", pos2 + 1);
						if (pos4 > 0 && pos4 != pos5) {
							DriverHandleEntry dhe3 = new DriverHandleEntry(entry.name.substring(0, pos4).trim(), true, null);
							if (dhe2.data.size() > 0) {
								DriverHandleEntry subentry = dhe2.data.lastElement();
								if (subentry.data == null && subentry.name.equalsIgnoreCase(dhe3.name)) {
									dhe3.data.add(dhe2.data.remove(dhe2.data.size() - 1));
								}
								if (subentry.data != null && subentry.data.size() == 1) {
									dhe2.data.set(dhe2.data.size() - 1, subentry.data.get(0));
								}
							}
							dhe2.data.add(dhe3);
							groups.add(dhe3);
						}
					}
				}
				// The entry goes into the deepest group now open. For example, "Brother HL-2270DW"
				// following "Brother HL-1110" finds "Brother HL" still open and joins it.
				grp = groups.size() - 1;
			}
			// Entries that opened no group stay at the top level of the result.
			if (grp < 0) {
				data.add(entry);
			} else {
				groups.get(grp).data.add(entry);
			}
		}
		
		return data;
	}
	
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return driverHandle.getDriverPack().getDriver(driverHandle, transport);
	}
	
	/**
	 * PIE-specific form of the zip-name variant below.
	 */
	private void installDrvLibPack(String printerDriverId, boolean cpuSpecific, String driverPackName, String driverPackVersion, ISetupPrinterCallback callback) throws Exception {
		installDrvLibPack(printerDriverId, cpuSpecific, true, driverPackName, driverPackVersion, callback);
	}
	
	/**
	 * printerDriverId must hold "name|version". Fewer than two parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void installDrvLibPack(String printerDriverId, boolean cpuSpecific, boolean pieSpecific, String driverPackName, String driverPackVersion, ISetupPrinterCallback callback) throws Exception {
		String[] parts = printerDriverId.split("\\|");
		// Dots and hyphens in the version become underscores. For example, "hplip|3.2-1" with
		// cpuSpecific on an ARM device at SDK 21+ gives "hplip_3_2_1_arm_pie.zip".
		String zipName = parts[0] + "_" + parts[1].replaceAll("\\.", "_").replaceAll("\\-", "_");
		if (cpuSpecific) {
			zipName += "_" + getCPUABI(context, pieSpecific);
		}
		zipName += ".zip";
		AssetManager am = context.getAssets();
		try {
			// look for local asset
			AssetFileDescriptor afd = am.openFd("data/" + zipName);
			try {
				afd.getFileDescriptor();
				// openFd throws FileNotFoundException for a missing asset, and also for one stored
				// compressed in the APK. Either way the download path below runs.
				installDrvLibPack(printerDriverId, driverPackName, new ProgressStream(new BufferedInputStream(afd.createInputStream(), 4096), (int)afd.getLength(), callback));
			} finally {
				afd.close();
			}
		} catch (FileNotFoundException e) {
			// no bundled asset: download the pack, trying each mirror up to 4 rounds
			if (isOnline()) {
				PowerManager.WakeLock wakeLock = null;
				try {
					PowerManager pm = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
					// The wake lock keeps the device from sleeping during the download and is
					// released in the outer finally, whether the download succeeds or fails.
					wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "PrintService");
					wakeLock.acquire();
					HttpURLConnection httpConnection = null;
					int conn_attempt = 0;
					int pref_index = 0;
					try {
						while (true) {
							try {
								// Each attempt opens a fresh connection to the current mirror. The
								// inner finally disconnects it and clears the variable before the
								// next pass.
								URL url = new URL(DOWNLOAD_PATH_PREFIXES[pref_index] + zipName);
								httpConnection = (HttpURLConnection) url.openConnection();
								httpConnection.setConnectTimeout(30000);
								httpConnection.setReadTimeout(30000);
								httpConnection.setDoInput(true);
								httpConnection.setDoOutput(false);
								httpConnection.setRequestMethod("GET");
								httpConnection.setRequestProperty("Connection", "close");
								httpConnection.setRequestProperty("User-Agent", this.getUserAgent());
								int response_code = httpConnection.getResponseCode();
								// Only a 200 response is unpacked. Any other status moves to the
								// next mirror like an I/O error does, but the last failure throws
								// a server-unavailable message instead of rethrowing.
								if (response_code == HttpURLConnection.HTTP_OK) {	
									InputStream input = httpConnection.getInputStream();
									int length = httpConnection.getContentLength();
									installDrvLibPack(printerDriverId, driverPackName, new ProgressStream(input, length, callback));
									break;
								} else {
									if (pref_index < (DOWNLOAD_PATH_PREFIXES.length - 1)) {
										pref_index++;
									} else if (conn_attempt < 3) {
										pref_index = 0;
										conn_attempt++;
										Thread.sleep(500);
									} else {
										httpConnection.getResponseMessage();
										throw new Exception(context.getString(R.string.error_server_unavailable));
									}
								}
							} catch (IOException ex) {
								// With two prefixes and conn_attempt going from 0 to 3, at most
								// eight requests are made before the last IOException is rethrown.
								if (pref_index < (DOWNLOAD_PATH_PREFIXES.length - 1)) {
									pref_index++;
								} else if (conn_attempt < 3) {
									pref_index = 0;
									conn_attempt++;
									Thread.sleep(500);
								} else {
									throw ex;
								}
							} finally {
								if (httpConnection != null) {
									try {
										httpConnection.disconnect();
									} catch (Exception iex) {
										iex.printStackTrace();
									}
									httpConnection = null;
								}
							}
						}
					} finally {
						if (httpConnection != null) {
							try {
								httpConnection.disconnect();
							} catch (Exception iex) {
								iex.printStackTrace();
							}
							httpConnection = null;
						}
					}
				} catch (Exception e2) {
					throw e2;
				} finally {
					// A failed release is reported and rethrown, and it then replaces any
					// exception from the download.
					if (wakeLock != null) {
						try {
							wakeLock.release();
						} catch (Exception e3) {
							PrintersManager.reportThrowable(e3);
							throw e3;
						}
					}
				}
			} else {
				// With no active network and no bundled zip, the install fails at once without
				// trying any mirror.
				throw new Exception("no connection");
			}
		} catch (Exception e) {
			// unexpected error
			throw e;
		}
	}
	
	/**
	 * Counts bytes handed to the reader and reports whole percentages of the expected length,
	 * calling back only when the value changes.
	 */
	private class ProgressStream extends BufferedInputStream {
		private int total;
		private int current;
		private int last;
		private ISetupPrinterCallback callback;
		
		public ProgressStream(InputStream in, int length, ISetupPrinterCallback callback) throws IOException {
			super(in, 4096);
			total = length;
			current = 0;
			last = 0;
			this.callback = callback;
		}
		
		@Override
		public int read() throws IOException {
			int rc = super.read();
			if (rc != -1) {
				current++;
				inform();
			}
			return rc;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			// Delegates to the three-argument read so the bytes are counted once.
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int byteoffset, int bytecount)
				throws IOException {
			int rc = super.read(buffer, byteoffset, bytecount);
			if (rc != -1) {
				current += rc;
				inform();
			}
			return rc;
		}
		
		private void inform() {
			if (total != -1) {
				// Multiplying as long keeps current * 100 from overflowing an int once more than
				// about 21 MB has been read. For example, 500000 of 2000000 bytes gives 25. A
				// total of -1, meaning the server sent no length, turns reports off.
				int percentile = (int) ((current * 100L) / total);
				if (percentile != last) {
					last = percentile;
					callback.libraryPackInstallationProcess(percentile);
				}
			}
		}
	}
	
	/**
	 * Unpacks the zip stream into the files directories for the pack name. Existing files whose
	 * timestamp matches their entry are left in place. It then marks the executable and records
	 * the version.
	 */
	private void installDrvLibPack(String printerDriverId, String driverPackName, InputStream inputStream) throws Exception {
		String[] parts = printerDriverId.split("\\|");
		ZipInputStream zis = new ZipInputStream(inputStream);
		File files_dir_int = Utils.getFilesDirInt(parts[0]);
		File files_dir_ext = Utils.getFilesDirExt(parts[0]);
		byte data[] = new byte[4096];
		ZipEntry zipEntry;
		while ((zipEntry = zis.getNextEntry()) != null) {
			String entryName = zipEntry.getName(); 
			File entryFile;
			// Entries must start with "phone/" (internal directory) or "sdcard/" (external
			// directory), and the prefix is removed. For example, "phone/bin/tool" becomes
			// bin/tool under the internal directory. All other entries are skipped.
			if (entryName.startsWith("phone")) {
				entryName = entryName.substring(5);
				if (entryName.startsWith("/")) {
					entryFile = new File(files_dir_int, entryName.substring(1));
				} else {
					continue;
				}
			} else if (entryName.startsWith("sdcard")) {
				entryName = entryName.substring(6);
				if (entryName.startsWith("/")) {
					entryFile = new File(files_dir_ext, entryName.substring(1));
				} else {
					continue;
				}
			} else {
				continue;
			}
			// Skips entries whose canonical path resolves outside the base directory chosen here,
			// for example names that climb out with "..".
			if (!isWithinDir(entryFile.getPath().startsWith(files_dir_int == null ? "" : files_dir_int.getPath()) && entryName.equals(zipEntry.getName().substring(5)) ? files_dir_int : files_dir_ext, entryFile)) {
				continue;
			}
			// The timestamp is compared with the entry's own time, which is written back below, so
			// reinstalling the same zip rewrites no unchanged files.
			if (!entryFile.exists() || entryFile.lastModified() != zipEntry.getTime()) {
				if (!zipEntry.isDirectory()) {
					// process file
					int count = 0;
					BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(entryFile), 16386);
					try {
						// an entry whose size follows its data (-1 until then) is read to its end, where the size is filled in
						while (count != zipEntry.getSize()) {
							int d = zis.read(data);
							if (d > 0) {
								fos.write(data, 0, d);
								count += d;
							} else if (d == -1 && count != zipEntry.getSize()) {
								throw new Exception("Unexpected end of archive");
							}
						}
					} finally {
						fos.close();
					}
				} else if (!entryFile.exists() && !entryFile.mkdirs()) {
					throw new Exception("Can't make directory " + entryFile.getAbsolutePath());
				}
				entryFile.setLastModified(zipEntry.getTime());
			}
		}
		// An empty pack name skips the permission step, because there is then no executable to
		// mark.
		if (driverPackName.length() > 0) {
			File exeFile = new File(files_dir_int, driverPackName);
			boolean status = false;

			try {
				// Calls File.setExecutable(true) by reflection. If the method is missing, status
				// stays false and the FileUtils fallback runs.
				Method setExecutable_m = exeFile.getClass().getMethod("setExecutable", Boolean.TYPE);
				status = (Boolean) setExecutable_m.invoke(exeFile, true);
			} catch (java.lang.NoSuchMethodException e) {
				// do nothing
			} catch (Exception e) {
				throw e;
			}

			if (!status) {
				try {
					Class<?> fileUtils_c = Class.forName("android.os.FileUtils");
					Method setPermissions = fileUtils_c.getMethod("setPermissions", String.class, int.class, int.class, int.class);
					// Mode 0100777 is octal: a regular file with read, write and execute for
					// owner, group and others.
					setPermissions.invoke(null, exeFile.getAbsolutePath(), 0100777, -1, -1);
				} catch (Exception e) {
					throw e;
				}
			}
		}
		// The version is written last, so a failed extraction leaves the old record and the next
		// check will retry.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(parts[0], parts[1]);
		editor.commit();
	}
	
	/**
	 * Compares canonical paths, so "..", "." and symlinks are resolved before the check. A null
	 * dir falls back to the process's working directory.
	 */
	private static boolean isWithinDir(File dir, File file) throws IOException {
		String base = (dir != null ? dir : new File("")).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator keeps "/x/files2" from matching the base "/x/files".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	
	/**
	 * Reads Build.CPU_ABI by reflection and falls back to "arm" when the field is absent, null or
	 * unreadable.
	 */
	public static String getRawCPUABI() {
		try {
			Field field = Build.class.getField("CPU_ABI");
			String str = (String) field.get(null);
			if (str != null)
				return str;
		} catch (final NoSuchFieldException e) {
			// do nothing
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		return "arm";
	}
	
	/**
	 * Builds the ABI suffix used in zip names. Any ABI string containing "arm" maps to arm, one
	 * containing "mips" maps to mips, and anything else maps to x86. For example, an x86 device at
	 * SDK 23 with pieSpecific and no TV feature gives "x86_pie".
	 */
	public static String getCPUABI(Context context, boolean pieSpecific) {
		String model = android.os.Build.MODEL;

		String abi = getRawCPUABI();
		
		String result = "arm";
		if (abi.toLowerCase().indexOf("arm") > -1) {
			result = "arm";
		} else {
			result = "mips";
			if (abi.toLowerCase().indexOf("mips") < 0) {
				result = "x86";
			}
		}
		
		// These models are forced to the ARM build whatever ABI they report.
		if ("VAP430".equals(model) || "NSZ-GS7/GX70".equals(model) || "NX008HI".equals(model) || "NX008HD8".equals(model) || "NX008HD8G".equals(model) || "PMP5580C".equals(model) || "PMP5770D".equals(model)) {
			result = "arm";
		}
		
		try {
			Field field = Build.VERSION.class.getField("SDK_INT");
			// The "_pie" suffix is added only when pieSpecific is set and SDK_INT is 21 or higher.
			if (pieSpecific && (field.getInt(null) >= 21)) {
				result += "_pie";
			}
		} catch (final NoSuchFieldException e) {
			// do nothing
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		
		try {
			String os_name = System.getProperty("os.name");
			// Prefixes are applied in this order, so a device with both features gets "gtv_bb_" in
			// front of the base ABI.
			if ("qnx".equals(os_name)) {
				result = "bb_" + result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		
		try {
			Method m = PackageManager.class.getMethod("hasSystemFeature", String.class);
			if ((Boolean) m.invoke(context.getPackageManager(), "com.google.android.tv")) {
				result = "gtv_" + result;
			}
		} catch (NoSuchMethodException nsme) {
			// do nothing
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		
		return result;
    }
	
	/**
	 * Sent with every download request; the version part is empty if the package lookup fails.
	 */
	public String getUserAgent() {
		String app_pack = this.context.getApplicationInfo().packageName;
		return "Android_PrintService_" + app_pack + "_" + this.getVersion();
	}
	
	private String getVersion() {
		String version = "";
		try {
			version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		return version;
	}
	
	/**
	 * True when there is an active network that is connected or in the process of connecting. It
	 * says nothing about whether the mirrors can be reached.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =(ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}

}

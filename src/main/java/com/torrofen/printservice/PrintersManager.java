/*
 * Coordinates printer discovery over network, Bluetooth, USB, SMB, cloud and business channels,
 * driver lookup and installation, the persisted current and recent printer selection, scanner
 * backend setup, device identification and server-side license and service checks. Discovery
 * workers report back through callbacks; to restore a saved printer, initCurrentPrinter starts a
 * short discovery chosen by printer type and wraps the caller's setup callback in one of the
 * Discover*Callback classes. When the saved printer reappears, that wrapper calls a setup
 * overload, which probes the transport, attaches a driver on a background thread and, on success,
 * calls setCurrentPrinter to persist the choice. The static context and report are assigned by the
 * constructor, so the static helpers (device id, license, feedback) work only after an instance
 * has been created. The callStartSetup flag is shared by all setup paths and keeps
 * callback.start() from being reported twice per setup.
 */
package com.torrofen.printservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printservice.bjnp.DiscoverBJNP;
import com.torrofen.printservice.bt.BTDiscover;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.DiscoverBusiness;
import com.torrofen.printservice.core.DiscoverCloud;
import com.torrofen.printservice.core.DiscoverTPL;
import com.torrofen.printservice.core.DiscoverUSB;
import com.torrofen.printservice.core.DiscoverWSD;
import com.torrofen.printservice.core.DriverFactory;
import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.DriverPack;
import com.torrofen.printservice.core.IDiscoverHandler;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.XmlUtil;
import com.torrofen.printservice.mdns.DiscoverBonjour;
import com.torrofen.printservice.scan.DiscoverSANE;
import com.torrofen.printservice.scan.DriverPackSANE;
import com.torrofen.printservice.scan.ReadOptionsCallback;
import com.torrofen.printservice.scan.SaneNative;
import com.torrofen.printservice.smb.DiscoverSmb;
import com.torrofen.printservice.snmp.DiscoverSNMP;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.NodeList;

/**
 * Each new instance overwrites the static context and report, so the static helpers always use the
 * most recently constructed manager's values.
 */
public class PrintersManager {
	public static final String SCAN_RESULT = "scan_result";
	public static final String OPTION_BITDEPTH = "option_bitdepth";
	public static final String OPTION_PREVIEW = "option_preview";
	public static final String OPTION_RESOLUTION = "option_resolution";
	public static final String OPTION_MODE = "option_mode";
	public static final String DEVICE_VENDOR = "device_vendor";
	public static final String DEVICE_MODEL_SANE = "device_model_sane";
	public static final String DRIVER_NAME = "driver_name";
	public static final String DEVICE_MODEL_PH = "device_model_ph";
	public static final String ERROR_DETAILS = "error_details";
	public static final int PROTOCOLS_NUMBER = 6;
	private static final String FLURRY_SCAN_EVENT = "scan_result";
	private static final String ANDROID_VERSION = "android_version";
	private static final String PRINTHAND_VERSION = "printhand_version";
	private static final String PHONE_MODEL = "phone_model";

	/**
	 * Ids already passed to slsServer during this process; a repeated id skips the renew-time
	 * check and never triggers a new request.
	 */
	private static Set<String> SLS_ID = new HashSet<String>();

	/**
	 * Static, so it is shared by all instances; slsServer notifies it after a successful response.
	 */
	private static ISLSCallback slsCallback;

	/**
	 * Set by the constructor and read by every static method here, which therefore need at least
	 * one instance to have been created.
	 */
	private static Context context;
	/**
	 * May be null; both reportThrowable overloads then drop the error silently.
	 */
	private static IReport report;
	/**
	 * When false, the next setup thread skips callback.start() and flips the flag to true, because
	 * the caller has already called start itself; later setup threads and every discover
	 * callback's finish leave it true, so further setups report start normally.
	 */
	private boolean callStartSetup;

	/**
	 * Network discovery workers for the current run; the list also serves as the lock for starting
	 * and stopping them, and DiscoverHandler compares its size against the number of finished
	 * workers.
	 */
	private List<Discover> discoverWiFi;
	private Discover discoverUSB;
	private Discover discoverBT;
	private Discover discoverCloud;
	private Discover discoverBusiness;
	private Discover discoverSmb;

	/**
	 * Printers collected in the current discovery run; cleared at each Wi-Fi or USB start and
	 * guarded by its own monitor in DiscoverHandler.printerReceived.
	 */
	private List<IPrinter> listPrinters;

	private DriverFactory driverFactory;

	/**
	 * Last chosen printer, which may not have finished setup yet; getCurrentPrinter filters out
	 * that case.
	 */
	private IPrinter currentPrinter;

	/**
	 * Most recent first and capped at recentPrintersNum entries by setCurrentPrinter; it is
	 * replaced by the saved list in initRecentPrinters.
	 */
	private LinkedList<IPrinter> listRecentPrinters;
	private static final int recentPrintersNum = 5;
	/**
	 * Default discovery timeout, also used as the connection and socket timeouts in milliseconds
	 * for every HTTP request here.
	 */
	private static final int DISCOVER_TIMEOUT = 15000;
	/**
	 * Shorter timeout used only when re-finding a saved printer through initCurrentPrinter.
	 */
	private static final int DISCOVER_INIT_TIMEOUT = 4000;
	/**
	 * Quick scan timeout; DiscoverHandler also recognises this exact value to stop discovery early
	 * once more than one printer has been found.
	 */
	private static final int DISCOVER_QUICK_TIMEOUT = 1000;
	/**
	 * Replaced on each successful Wi-Fi start; the worker thread reads this field when it runs,
	 * not a captured local.
	 */
	private DiscoverHandler discoverProgressHandler;

	private SharedPreferences prefs;
	private static final String INSTALLATION = "INSTALLATION";
	/**
	 * Cached installation id, filled lazily by id().
	 */
	private static String sID = null;

	private String ext_storage_root;

	/**
	 * Writes a static field, so the callback is shared by every instance and used by slsServer.
	 */
	public void setSLSCallback(ISLSCallback slsCallback) {
		PrintersManager.slsCallback = slsCallback;
	}

	/**
	 * Initialises the shared statics first, so that Utils and the static helpers can use the
	 * context before anything else runs.
	 */
	public PrintersManager(Context context, IReport report) {
		PrintersManager.context = context;
		PrintersManager.report = report;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		driverFactory = new DriverFactory(context, prefs);
		discoverWiFi = new ArrayList<Discover>();
		listPrinters = new ArrayList<IPrinter>();
		Utils.context = context;
		// Candidate storage roots are tried in order and the first that exists and is both
		// readable and writable wins; for example, if the platform external directory is read-only
		// but /mnt/sdcard is writable, the root becomes /mnt/sdcard.
		final File ext[] = new File[3];
		ext[0] = Environment.getExternalStorageDirectory();
		ext[1] = new File("/mnt/sdcard");
		ext[2] = new File("/mnt/media");
		for (int i = 0; i < ext.length; i++) {
			if (ext[i].exists() && ext[i].canRead() && ext[i].canWrite()) {
				ext_storage_root = ext[i].getAbsolutePath();
				break;
			}
		}
		// If no candidate qualifies, the fallback path is used without checking it.
		if (ext_storage_root == null)
			ext_storage_root = "/sdcard";
		Utils.ext_storage_root = ext_storage_root;
		// Printer definitions are loaded from an XML file under the chosen root only when that
		// file exists; otherwise nothing is loaded.
		File printers = new File(ext_storage_root + "/PrintHand/printers.xml");
		if (printers != null && printers.exists())
			Utils.loadPrintersFromFile(printers);

		// Starts empty; the saved list is loaded only by initRecentPrinters.
		listRecentPrinters = new LinkedList<IPrinter>();
	}

	/**
	 * Builds one entry per asset under printservice whose name starts with drv_, formed as the
	 * asset's first text line, a bar, and the byte count reported by available(); for example, a
	 * first line abc and a count of 1200 give abc|1200.
	 */
	public List<String> getDrvLibsList() {
		List<String> drvLibsList = new ArrayList<String>();
		try {
			AssetManager am = context.getAssets();
			String[] drvLibsArray = am.list("printservice");
			InputStream is = null;
			BufferedReader br = null;
			for (int i = 0; i < drvLibsArray.length; i++) {
				if (drvLibsArray[i].startsWith("drv_")) {
					is = am.open("printservice/" + drvLibsArray[i]);
					try {
						// The count is read before the reader consumes anything, so it reflects
						// the whole asset stream.
						int size = is.available();
						br = new BufferedReader(new InputStreamReader(is));
						drvLibsList.add(br.readLine() + "|" + size);
					} finally {
						is.close();
					}
				}
			}
		} catch (IOException e) {
			// An IOException stops the scan at that point, and the entries gathered so far are
			// still returned.
			reportThrowable(e);
			e.printStackTrace();
		}

		return drvLibsList;
	}

	/**
	 * Forwards to the reporter passed to the constructor; nothing happens when it is null.
	 */
	public static void reportThrowable(Throwable t) {
		if (report != null)
			report.reportThrowable(t);
	}

	public static void reportThrowable(Throwable t, String customData) {
		if (report != null)
			report.reportThrowable(t, customData);
	}

	/**
	 * Allows to check if printer has unfinished installation process and
	 * starts/continues installation
	 */
	public void initRecentPrinters(final ISetupPrinterCallback callback) {
		// Cleared because start() is called directly just below, so the first setup thread
		// triggered by the restore must not call it a second time.
		callStartSetup = false;
		callback.start();
		// Replaces the in-memory recent list and current printer with the persisted copies before
		// the restore begins.
		listRecentPrinters = Utils.loadRecentPrintersList();
		currentPrinter = Utils.loadCurrentPrinters();
		// The restore runs without user interaction; its outcome always reaches the caller through
		// callback.finish, either from a discover callback, a setup thread or the null-printer
		// thread.
		initCurrentPrinter(currentPrinter, false, callback);

	}

	/**
	 * Chooses how to re-find a printer from its type code: codes 0, 5, 9 and 10 use network
	 * discovery, 1 Bluetooth, 2 cloud, 3 SMB, 4 USB and 8 business discovery, while codes 6 and 7
	 * skip discovery and go straight to setup.
	 */
	private void initCurrentPrinter(final IPrinter printer, final boolean allowUserInteraction, final ISetupPrinterCallback callback) {
		if (printer != null)
			switch (printer.getType()) {
			case 0:
			case 5:
			case 9:
			case 10:
				IDiscoverCallback cb = new DiscoverCallback(printer, allowUserInteraction, callback);
				// The printer's id set is passed as the requested ids, which forces
				// startDiscoverWiFi to restart workers that are still running instead of refusing.
				startDiscoverWiFi(cb, ((Printer) printer).id, DISCOVER_INIT_TIMEOUT, DiscoverScanMode.NORMAL_MODE);
				break;
			case 1:
				IDiscoverCallback dcCb = new DiscoverCallback(printer, allowUserInteraction, callback);
				startDiscoverBluetooth(dcCb, ((Printer) printer).id, DISCOVER_INIT_TIMEOUT);
				break;
			case 2:
				// A stored cloud account takes precedence over a stored refresh token; if neither
				// is stored, no cloud discovery starts.
				String googleCloudAccount = prefs.getString("googleCloudAccount", null);
				String cloudprintRefreshToken = prefs.getString("cloudprint_refresh_token", null);
				IDiscoverCloudCallback dccCb = new DiscoverCloudCallback(printer, callback);
				if (googleCloudAccount != null) {
					startDiscoverCloud(googleCloudAccount, null, dccCb, DISCOVER_INIT_TIMEOUT);
				} else {
					if (cloudprintRefreshToken != null) {
						startDiscoverCloud(null, cloudprintRefreshToken, dccCb, DISCOVER_INIT_TIMEOUT);
					}
				}
				break;
			case 3:
				IDiscoverSmbCallback dsmbcCb = new DiscoverSmbCallback(printer, allowUserInteraction, callback);
				startDiscoverSmb(dsmbcCb, ((Printer) printer).id, DISCOVER_INIT_TIMEOUT);
				break;
			case 4:
				IDiscoverCallback dcCb1 = new DiscoverCallback(printer, allowUserInteraction, callback);
				startDiscoverUSB(dcCb1, ((Printer) printer).id, DISCOVER_INIT_TIMEOUT);
				break;
			case 6:
				// Type 6 is set up directly over its first transport type, with no discovery.
				setup((TransportType) printer.getTransportTypeList().get(0), (Printer) printer, allowUserInteraction, callback);
				break;
			case 7:
				// Type 7 looks up driver handles for the first transport and uses the first one
				// with user interaction allowed; an empty list starts nothing.
				List<IDriverHandle> listHandles1 = driverFactory.getDriverHandle((TransportType) printer.getTransportTypeList().get(0), (Printer) printer);
				if (listHandles1.size() > 0) {
					setup((Printer) printer, listHandles1.get(0), (TransportType) printer.getTransportTypeList().get(0), true, callback);
				}
				break;
			case 8:
				// The stored business access code may be null; it is still passed on and stored
				// again by startDiscoverBusiness.
				String businessAccessCode = prefs.getString("BusinessAccessCode", null);
				IDiscoverBusinessCallback dbCb = new DiscoverBusinessCallback(printer, callback);
				startDiscoverBusiness(businessAccessCode, dbCb, DISCOVER_INIT_TIMEOUT);
				break;

			}
		else {
			// With no saved printer, finish(OK) is sent from a new thread, so the callback is
			// never finished inside the caller's own call.
			Thread t = new Thread() {
				@Override
				public void run() {
					callback.finish(Result.OK);
				}
			};
			t.start();
		}

	}

	/**
	 * Returns last printer that has been chosen by user before and has finished
	 * installation
	 */
	public IPrinter getCurrentPrinter() {
		// A printer chosen but not yet set up is reported as no printer at all.
		return currentPrinter != null && ((Printer) currentPrinter).isSetup() ? currentPrinter : null;
	}

	/*
	 * sets current printer
	 */
	private void setCurrentPrinter(IPrinter printer) {
		// Moves the outgoing current printer to the front of the recent list, adding it if absent
		// and relocating it if present (matched with equals).
		if (currentPrinter != null) {
			if (!listRecentPrinters.contains(currentPrinter))
				listRecentPrinters.addFirst(currentPrinter);
			else {
				listRecentPrinters.remove(currentPrinter);
				listRecentPrinters.addFirst(currentPrinter);
			}
		}
		// At most one entry is added per call, so one removal keeps the cap; for example, recent
		// A,B,C,D,E with current F and new printer G becomes F,A,B,C,D.
		if (listRecentPrinters.size() > recentPrintersNum)
			listRecentPrinters.removeLast();

		// Passing null clears the selection, but the previous printer is still pushed into the
		// recent list; both values are persisted immediately.
		currentPrinter = printer;
		Utils.saveCurrentPrinter(currentPrinter);
		Utils.saveRecentPrintersList(listRecentPrinters);

	}

	/**
	 * Returns recent printers list excluding the current printer
	 */
	public List<IPrinter> getRecentPrintersList() {
		// Returns a copy, so callers can modify the result without affecting the stored list; the
		// current printer is removed from the copy only.
		List<IPrinter> recentPrintersList = new LinkedList<IPrinter>();
		recentPrintersList.addAll(listRecentPrinters);
		if (currentPrinter != null)
			recentPrintersList.remove(currentPrinter);
		return recentPrintersList;
	}

	public void removeRecentPrinter(IPrinter printer) {
		// The list is saved only when a matching entry was actually removed.
		if (printer != null && listRecentPrinters != null && listRecentPrinters.contains(printer)) {
			if (listRecentPrinters.remove(printer)) {
				Utils.saveRecentPrintersList(listRecentPrinters);
			}
		}
	}

	/**
	 * This method starts WiFi discover process
	 * 
	 * @param discoverCallback
	 */
	public boolean startDiscoverWiFi(IDiscoverCallback discoverCallback) {
		// Full discovery with the default timeout; the scanner worker may also start.
		return startDiscoverWiFi(discoverCallback, null, DISCOVER_TIMEOUT, DiscoverScanMode.NORMAL_MODE);
	}

	public boolean startQuickDiscoverWiFi(IDiscoverCallback discoverCallback) {
		// Quick variant: the short timeout makes DiscoverHandler stop once more than one printer
		// is found, and NO_DISCOVER skips the scanner worker.
		return startDiscoverWiFi(discoverCallback, null, DISCOVER_QUICK_TIMEOUT, DiscoverScanMode.NO_DISCOVER);
	}

	/**
	 * Returns false without starting when a worker is still alive and no specific printer ids are
	 * requested. With requested ids, live workers are destroyed and a fresh run starts, so a
	 * restore always gets a new discovery. For example, a user-started scan while a previous run
	 * is active returns false, while a restore with the saved printer's ids returns true.
	 */
	private boolean startDiscoverWiFi(final IDiscoverCallback discoverCallback, final Set<String> rq_pid, final int timeout,
			DiscoverScanMode discoverScanMode) {
		boolean start = true;
		synchronized (discoverWiFi) {
			for (Discover discover : discoverWiFi) {
				if (discover.isAlive()) {
					if (rq_pid == null || rq_pid.isEmpty()) {
						start = false;
					} else
						discover.destroy();
				}
			}
		}
		if (start) {
			// Created on the calling thread before the worker thread starts, so the field holds
			// this run's handler when the thread first reads it.
			discoverProgressHandler = new DiscoverHandler(discoverCallback, timeout);
			Thread checkWiFi = new Thread() {

				@Override
				public void run() {
					// A null name makes the handler call discoverCallback.start() instead of
					// registering a worker.
					discoverProgressHandler.start(null);
					// When exactly one network interface exists, discovery is not attempted and
					// the callback gets an ethernet error instead.
					boolean eth_interfaces = checkEthernetInterfaces();
					if (eth_interfaces) {
						listPrinters.clear();
						synchronized (discoverWiFi) {
							// The worker list is rebuilt under its lock, so stopDiscoverWiFi and
							// other starts never see a half-built list.
							discoverWiFi.clear();
							// Five protocol workers are always created; they share the handler and
							// the requested ids.
							Discover discover = new DiscoverSNMP(context, timeout, driverFactory.getUserAgent(), discoverProgressHandler, rq_pid);
							discoverWiFi.add(discover);
							discover = new DiscoverBJNP(context, timeout, discoverProgressHandler, rq_pid);
							discoverWiFi.add(discover);
							discover = new DiscoverBonjour(context, timeout, driverFactory.getUserAgent(), discoverProgressHandler, rq_pid);
							discoverWiFi.add(discover);
							discover = new DiscoverWSD(context, timeout, discoverProgressHandler, rq_pid);
							discoverWiFi.add(discover);
							discover = new DiscoverTPL(context, timeout, discoverProgressHandler, rq_pid);
							discoverWiFi.add(discover);
							// The scanner worker is considered only outside NO_DISCOVER mode, and
							// only when the basic scanner library pack is installed, checked with
							// ignoreLibsIncluded set to true.
							if (discoverScanMode != DiscoverScanMode.NO_DISCOVER) {
								try {
									DriverPackSANE dp = DriverPackSANE.getAvailableBasicLib(context);
									if (isDriverPackInstalled(dp, true)) {
										// Initialisation runs only while the library reports a
										// non-zero status, and the status is read again
										// afterwards; zero means it is loaded and the scanner
										// worker can be added.
										if (SaneNative.libStatus() != 0)
											SaneNative.saneInit(dp.getLibPath(), context);
										if (SaneNative.libStatus() == 0) {
											// Builds the backend lookup tables that
											// printerReceived uses to probe network printers for
											// scanners; they are released when the run finishes.
											createSaneDriversLists();
											discover = new DiscoverSANE(context, timeout, discoverProgressHandler, rq_pid);
											discoverWiFi.add(discover);
										} else
											Utils.scanDebugLog("PrintersManager", "discover SANE error: library not loaded");
									}
								} catch (Exception e) {
									// A failure in scanner setup is only reported; the other
									// workers still start.
									reportThrowable(e);
									e.printStackTrace();
								}
							}
							// Workers start only after the list is complete, so
							// DiscoverHandler.finish compares against the final worker count.
							for (Discover wifiDiscover : discoverWiFi) {
								wifiDiscover.start();
							}
						}
					} else {
						// Without a usable interface, the callback receives finish directly from
						// the worker thread, with no prior start beyond the handler's.
						Result res = Result.DISCOVER_ERROR;
						res.setType(ResultType.ERROR_ETHERNET);
						discoverCallback.finish(res);
					}
				}
			};
			checkWiFi.start();
		}
		return start;

	}

	/**
	 * This method stops process of WiFi discovering
	 */
	public void stopDiscoverWiFi() {
		// Live workers are destroyed under the list's lock; the list itself is kept, so a later
		// start can see which workers are still alive.
		synchronized (discoverWiFi) {
			for (Discover discover : discoverWiFi)
				if (discover.isAlive())
					discover.destroy();
		}
	}

	/**
	 * This method starts Google Cloud discover process
	 * 
	 * @param account
	 * @param discoverCloudCallback
	 */
	public void startDiscoverCloud(String account, String refreshToken, IDiscoverCloudCallback discoverCloudCallback) {
		// User-started cloud discovery with the default timeout.
		startDiscoverCloud(account, refreshToken, discoverCloudCallback, DISCOVER_TIMEOUT);
	}

	private void startDiscoverCloud(String account, String refreshToken, IDiscoverCloudCallback discoverCloudCallback, int timeout) {
		// start() is called synchronously before the worker runs. The account is always written
		// back; passing null clears the stored value under SharedPreferences rules, so the next
		// restore falls back to the refresh token.
		discoverCloudCallback.start();
		discoverCloud = new DiscoverCloud(context, timeout, prefs, driverFactory.getUserAgent(), account, refreshToken, discoverCloudCallback);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("googleCloudAccount", account);
		editor.commit();
		discoverCloud.start();
	}

	/**
	 * User-started business discovery with the default timeout.
	 */
	public void startDiscoverBusiness(String accessCode, IDiscoverBusinessCallback discoverBusinessCallback) {
		startDiscoverBusiness(accessCode, discoverBusinessCallback, DISCOVER_TIMEOUT);

	}

	private void startDiscoverBusiness(String accessCode, IDiscoverBusinessCallback discoverBusinessCallback, int timeout) {
		discoverBusinessCallback.start();
		// The access code is stored, so initCurrentPrinter can reuse it when restoring a business
		// printer.
		discoverBusiness = new DiscoverBusiness(context, timeout, prefs, "PHb4Android", accessCode, discoverBusinessCallback);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("BusinessAccessCode", accessCode);
		editor.commit();
		discoverBusiness.start();
	}

	/**
	 * This method starts Bluetooth discover process
	 * 
	 * @param discoverCallback
	 */
	public boolean startDiscoverBluetooth(IDiscoverCallback discoverCallback) {
		return startDiscoverBluetooth(discoverCallback, null);
	}

	private boolean startDiscoverBluetooth(final IDiscoverCallback discoverCallback, final Set<String> rq_pid) {
		return startDiscoverBluetooth(discoverCallback, rq_pid, DISCOVER_TIMEOUT);
	}

	/**
	 * Returns false only when a previous Bluetooth worker is still alive. If the Bluetooth check
	 * fails, the callback receives a Bluetooth error but the method still returns true.
	 */
	private boolean startDiscoverBluetooth(final IDiscoverCallback discoverCallback, final Set<String> rq_pid, final int timeout) {
		boolean res = true;
		if (discoverBT != null) {
			if (discoverBT.isAlive())
				res = false;
			else
				res = true;
		}
		if (res) {
			if (BTDiscover.checkBluetooth(context)) {
				discoverCallback.start();
				Thread checkBluetooth = new Thread() {
					@Override
					public void run() {
						// The worker is created and assigned on the new thread, so discoverBT
						// still holds the previous worker until that thread runs.
						discoverBT = new BTDiscover(context, timeout, discoverCallback, rq_pid);
						discoverBT.start();
					}
				};
				checkBluetooth.start();
			} else {
				Result result = Result.DISCOVER_ERROR;
				result.setType(ResultType.ERROR_BLUETOOTH);
				discoverCallback.finish(result);
			}
		}
		return res;
	}

	public IDiscoverSmb startDiscoverSmb(IDiscoverSmbCallback discoverSmbCallback) {
		return startDiscoverSmb(discoverSmbCallback, null);
	}

	private IDiscoverSmb startDiscoverSmb(final IDiscoverSmbCallback discoverSmbCallback, final Set<String> rq_pid) {
		return startDiscoverSmb(discoverSmbCallback, rq_pid, DISCOVER_TIMEOUT);
	}

	/**
	 * Unlike the other channels, there is no busy check: each call replaces the previous SMB
	 * worker and returns the new one as the SMB control interface.
	 */
	private IDiscoverSmb startDiscoverSmb(final IDiscoverSmbCallback discoverSmbCallback, final Set<String> rq_pid, final int timeout) {
		discoverSmb = new DiscoverSmb(context, timeout, discoverSmbCallback, rq_pid);
		discoverSmb.start();
		return (IDiscoverSmb) discoverSmb;
	}

	/**
	 * This method stops process of Bluetooth discovering
	 */
	public void stopDiscoverBluetooth() {
		// The worker is destroyed whether or not it is still running.
		if (discoverBT != null)
			discoverBT.destroy();
	}

	/**
	 * This method starts USB discover process
	 * 
	 * @param discoverCallback
	 */
	public void startDiscoverUSB(IDiscoverCallback discoverCallback) {
		startDiscoverUSB(discoverCallback, null);
	}

	private void startDiscoverUSB(final IDiscoverCallback discoverCallback, final Set<String> printer_id) {
		startDiscoverUSB(discoverCallback, printer_id, DISCOVER_TIMEOUT);
	}

	/**
	 * start() is called first; the interface count check then decides between a fresh USB worker
	 * and an immediate ethernet error.
	 */
	private void startDiscoverUSB(final IDiscoverCallback discoverCallback, final Set<String> printer_id, final int timeout) {
		discoverCallback.start();
		boolean eth_interfaces = checkEthernetInterfaces();
		if (eth_interfaces) {
			// USB discovery shares the printer list with network discovery, so starting it
			// discards network results gathered so far.
			listPrinters.clear();
			discoverUSB = new DiscoverUSB(context, timeout, discoverCallback, printer_id);
			discoverUSB.start();
		} else {
			Result res = Result.DISCOVER_ERROR;
			res.setType(ResultType.ERROR_ETHERNET);
			discoverCallback.finish(res);
		}
	}

	/**
	 * This method starts searching drivers for given printer.
	 * 
	 * @param printer
	 *            instance of IPrinter type
	 * @param findDriversCallback
	 *            instance of IFindDriversCallback type
	 */
	public void findDrivers(IPrinter printer, final IFindDriversCallback findDriversCallback) {
		final IPrinter currentPrinter = printer;
		Thread t = new Thread() {
			@Override
			public void run() {
				findDriversCallback.start();
				// Insertion order (accessOrder false) keeps the map in the printer's transport
				// order, so callers see transports in the same sequence as getTransportTypeList.
				LinkedHashMap<ITransportType, List<IDriverHandle>> map = new LinkedHashMap<ITransportType, List<IDriverHandle>>(10, 0.75f, false);
				try {
					List<ITransportType> listTransportTypes = currentPrinter.getTransportTypeList();
					for (ITransportType transportType : listTransportTypes) {
						List<IDriverHandle> handle = driverFactory.getDriverHandle((TransportType) transportType, (Printer) currentPrinter);
						// Transports with a null handle list are omitted; an exception or
						// out-of-memory error stops the loop, and the partial map is still
						// delivered.
						if (handle != null)
							map.put(transportType, handle);
					}
				} catch (Exception e) {
					reportThrowable(e);
				} catch (OutOfMemoryError e) {
					reportThrowable(e);
				} 
				findDriversCallback.finish(map);
			}
		};

		t.start();
	}

	/**
	 * This method starts searching drivers that support a specific transport
	 * type.
	 * 
	 * @param transportType
	 *            instance of ITransportType type
	 * @param getDriversCallback
	 *            instance of IGetDriversCallback type
	 */
	public void getDriversList(ITransportType transportType, final IGetDriversCallback getDriversCallback) {
		final ITransportType printerTransportType = transportType;
		Thread t = new Thread() {
			@Override
			public void run() {
				getDriversCallback.start();
				try {
					// On any failure, including out-of-memory, finish still receives an empty
					// Vector, so callers always get exactly one finish.
					getDriversCallback.finish(driverFactory.getDriverHandlesList((TransportType) printerTransportType));
				} catch (Exception e) {
					e.printStackTrace();
					reportThrowable(e);
					Vector<DriverHandleEntry> emptylistDriversEntries = new Vector<DriverHandleEntry>();
					getDriversCallback.finish(emptylistDriversEntries);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					reportThrowable(e);
					Vector<DriverHandleEntry> emptylistDriversEntries = new Vector<DriverHandleEntry>();
					getDriversCallback.finish(emptylistDriversEntries);
				} 
			}
		};

		t.start();
	}

	/**
	 * Checks if driver pack installed
	 * 
	 * @param driverPack
	 *            driver pack containing driver
	 * @return true if installed, false otherwise
	 * @throws Exception
	 */
	public boolean isDriverPackInstalled(DriverPack driverPack) throws Exception {
		// The pack is cast to DriverPackSANE, so any other DriverPack subtype fails with a
		// ClassCastException.
		return driverFactory.driverPackInstalled(driverPack,
				((DriverPackSANE) driverPack).getPrinterDriverPack(), false, null);
	}

	public boolean isDriverPackInstalled(DriverPack driverPack, boolean ignoreLibsIncluded) throws Exception {
		// Same check, but ignoreLibsIncluded is forwarded; discovery passes true when deciding
		// whether the scanner library is present.
		return driverFactory.driverPackInstalled(driverPack,
				((DriverPackSANE) driverPack).getPrinterDriverPack(), false, null, ignoreLibsIncluded);
	}

	public boolean isNativeLibraryInstalled(DriverPack driverPack) {
		// Uses the native setup call without user interaction and with a no-op callback, so only
		// its boolean result matters.
		return driverFactory.setupNativeDriver(driverPack, false, new ISetupPrinterCallback() {
			@Override
			public void start() {
			}

			@Override
			public void libraryPackInstallationProcess(int percents) {
			}

			@Override
			public void finish(Result result) {
			}
		});
	}

	/**
	 * Copies in 1 KB chunks, overwriting the target; each stream is closed in its own finally, so
	 * the input is closed even if opening the output fails.
	 */
	static void copyFile(String sourcePath, String targetPath) throws IOException {
		File source = new File(sourcePath);
		File target = new File(targetPath);
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * For each backend of the pack, copies that backend's .conf file from a sibling directory
	 * named after the pack's exec name into this library's sane.d, then appends the backend name
	 * as a new line to dll.conf. For example, libPath /a/basic, exec name x and backend b copy
	 * /a/x/sane/etc/sane.d/b.conf to /a/basic/sane/etc/sane.d/b.conf and append b.
	 */
	public static Result addDriversInConf(DriverPackSANE dp) throws IOException {
		Result result = Result.OK;
		Iterator<DriverPackSANE.Backend> itBackends = dp.getBackendsIterator();
		FileWriter file = null;
		try {
			String libPath = dp.getLibPath();
			File dllConf = new File(libPath + "/sane/etc/sane.d/dll.conf");
			// Opened in append mode, so repeated calls add duplicate lines rather than rewriting
			// the file.
			file = new FileWriter(dllConf, true /* append */);
			String str = "";
			int lastSlash = libPath.lastIndexOf('/');
			String newlibPath = libPath.substring(0, lastSlash);
			while (itBackends.hasNext()) {
				str = itBackends.next().toString();
				String srcConf = newlibPath + "/" + dp.getExecName() + "/" + "sane/etc/sane.d" + "/" + str +
						".conf";
				String dstConf = libPath + "/" + "sane/etc/sane.d" + "/" + str +
						".conf";
				// The copy precedes the append, so a backend whose copy fails is not listed;
				// backends appended before the failure remain, and the result is SETUP_ERROR.
				copyFile(srcConf, dstConf);
				str = str + "\n";
				file.append(str);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = Result.SETUP_ERROR;
		} finally {
			if (file != null)
				file.close();
		}
		return result;
	}

	/**
	 * Registers scanner backends after a library installation. When the installed pack is the
	 * basic one, every other pack that is already installed is registered too, and then the pack
	 * itself. Any failure sets SETUP_ERROR, but the loop keeps going.
	 */
	public Result onScanLibFinishSetup(DriverPackSANE dp) throws IOException {
		Result result = Result.OK;
		if (dp.isBasic()) {
			List<DriverPackSANE> saneDPs = DriverPackSANE
					.getAvailableLibs(context, null, false);
			for (DriverPackSANE driverPack : saneDPs) {
				if (!driverPack.isBasic()) {
					boolean libInstalled = false;
					try {
						// Only checks installation (no user interaction, no-op callback,
						// ignoreLibsIncluded true); an exception counts as not installed and marks
						// the result as an error.
						libInstalled = driverFactory
								.driverPackInstalled(driverPack,
										driverPack.getPrinterDriverPack(),
										false, new ISetupPrinterCallback() {
											@Override
											public void start() {
											}

											@Override
											public void libraryPackInstallationProcess(
													int percents) {
											}

											@Override
											public void finish(Result result) {
											}
										}, true);
					} catch (Exception e) {
						result = Result.SETUP_ERROR;
						e.printStackTrace();
					}
					if (libInstalled) {
						if (addDriversInConf(driverPack) != Result.OK)
							result = Result.SETUP_ERROR;
					}
				}
			}
		}
		if (addDriversInConf(dp) != Result.OK)
			result = Result.SETUP_ERROR;
		return result;
	}

	/**
	 * Synchronous counterpart of setup(DriverPackSANE, ...): true only when the native setup
	 * succeeds and registration returns OK; an IOException yields false.
	 */
	public boolean setup_no_thread(DriverPackSANE driverPack,
			boolean allowUserInteraction, ISetupPrinterCallback callback) {
		boolean ret = false;
		if (driverFactory.setupNativeDriver(driverPack, allowUserInteraction,
				callback)) {
			try {
				ret = onScanLibFinishSetup(driverPack) == Result.OK;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * This method starts installation process for given driver pack.
	 * 
	 * @param driverPack
	 *            driver pack
	 * @param allowUserInteraction
	 *            passed to the native driver setup
	 * @param callback
	 *            instance of ISetupPrinterCallback type
	 */
	public void setup(final DriverPackSANE driverPack, final boolean allowUserInteraction, final ISetupPrinterCallback callback) {
		// Native setup and backend registration run on a new thread; the final result is sent only
		// by this method, because the wrapped callback ignores the inner finish.
		final Thread setupThread = new Thread() {
			@Override
			public void run() {
				try {
					if (driverFactory.setupNativeDriver(driverPack, allowUserInteraction, new ISetupPrinterCallback() {
						@Override
						public void start() {
							// Forwards start() only when the caller has not already reported it,
							// following the callStartSetup rule.
							if (callStartSetup)
								callback.start();
							else
								callStartSetup = true;
						}

						@Override
						public void libraryPackInstallationProcess(int percents) {
							callback.libraryPackInstallationProcess(percents);
						}

						@Override
						public void finish(Result result) {
						}

					})) {
						Result res = onScanLibFinishSetup(driverPack);
						callback.finish(res);
					} else {
						Result result = Result.SETUP_ERROR;
						ResultType type = ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED;
						result.setType(type);
						callback.finish(result);
					}
				} catch (Exception e) {
					// Any exception ends with SETUP_ERROR and ERROR_TRANSPORT carrying the
					// exception message, and the current printer is cleared.
					Result result = Result.SETUP_ERROR;
					ResultType type = ResultType.ERROR_TRANSPORT;
					type.setMessage(e.getMessage());
					result.setType(type);
					callback.finish(result);
					setCurrentPrinter(null);
				}
			}
		};
		setupThread.start();
	}

	public void setup(IPrinter printer, boolean allowUserInteraction, ISetupPrinterCallback callback) {
		// An already set-up printer becomes current at once and finishes synchronously; otherwise
		// it is re-discovered, with callStartSetup cleared because start() is called here.
		if (((Printer) printer).isSetup()) {
			setCurrentPrinter(printer);
			callback.finish(Result.OK);
		} else {
			callStartSetup = false;
			callback.start();
			initCurrentPrinter(printer, allowUserInteraction, callback);
		}

	}

	/**
	 * On a new thread, the transport is opened and closed first as a connectivity probe, then the
	 * driver pack is installed, then the driver is attached. Each stage maps its failure to its
	 * own ResultType, so the caller can tell a transport failure from a missing or failed pack or
	 * a driver error.
	 */
	public void setup(IPrinter printer, IDriverHandle driverHandle, ITransportType transportType,
			boolean allowUserInteraction, ISetupPrinterCallback callback) {
		Thread setupThread = new Thread() {
			@Override
			public void run() {
				if (callStartSetup)
					callback.start();
				else
					callStartSetup = true;
				try {
					Transport transport = ((TransportType) transportType).getInstance();
					transport.getOutputStream(true);
					transport.close();
					try {
						if (driverFactory.driverPackInstalled((DriverHandle) driverHandle,
								allowUserInteraction, callback)) {
							try {
								// The printer becomes current only when setDriver reports success,
								// yet finish(OK) is sent either way.
								if (((Printer) printer).setDriver(driverFactory.getDriver((DriverHandle) driverHandle, transport))) {
									((Printer) printer).setCurrentTransportTypeName(transportType.getName());
									setCurrentPrinter(printer);
								}
								callback.finish(Result.OK);
							} catch (Exception e) {
								// The selection is cleared on driver failure only when the user
								// started the setup interactively.
								if (allowUserInteraction)
									setCurrentPrinter(null);
								Result result = Result.SETUP_ERROR;
								ResultType type = ResultType.ERROR_DRIVER;
								type.setMessage(e.getMessage());
								result.setType(type);
								callback.finish(result);
							}
						} else {
							Result result = Result.SETUP_ERROR;
							ResultType type = ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED;
							result.setType(type);
							callback.finish(result);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Result result = Result.SETUP_ERROR;
						ResultType type;
						// An exception whose message is exactly no connection is mapped to
						// ERROR_NO_CONNECTION; any other exception during pack installation
						// becomes ERROR_LIBRARY_PACK_INSTALLATION.
						if ("no connection".equals(e.getMessage())) {
							type = ResultType.ERROR_NO_CONNECTION;
						} else {
							type = ResultType.ERROR_LIBRARY_PACK_INSTALLATION;
						}
						result.setType(type);
						callback.finish(result);
					}
				} catch (Exception e) {
					// A transport probe failure clears the current printer, returns
					// ERROR_TRANSPORT with the message and is also reported.
					e.printStackTrace();
					setCurrentPrinter(null);
					Result result = Result.SETUP_ERROR;
					ResultType type = ResultType.ERROR_TRANSPORT;
					type.setMessage(e.getMessage());
					result.setType(type);
					callback.finish(result);
					reportThrowable(e);
				}
			}
		};
		setupThread.start();
	}

	/**
	 * Sets up the printer over the given transport type; used by the discover
	 * callbacks and for custom printers.
	 */
	private void setup(final TransportType transportType, final Printer printer,
			final boolean allowUserInteraction, final ISetupPrinterCallback callback) {
		// Used by the discover callbacks and for type-6 printers. It probes the transport with a
		// false flag, then builds a driver through the factory with a no-op progress callback, so
		// no installation progress reaches the caller.
		final Thread setupThread = new Thread() {
			@Override
			public void run() {
				if (callStartSetup)
					callback.start();
				else
					callStartSetup = true;
				Transport transport = transportType.getInstance();
				try {
					transport.getOutputStream(false);
					transport.close();
					if (printer.setDriver(driverFactory.getDriver(transportType, printer,
							new ISetupPrinterCallback() {
								@Override
								public void start() {
								}

								@Override
								public void libraryPackInstallationProcess(int percents) {
								}

								@Override
								public void finish(Result result) {
								}
							}))) {
						// Only on success are the transport name and current printer recorded;
						// DiscoverCallback matches that name against the saved value the next time
						// this printer is restored.
						printer.setCurrentTransportTypeName(transportType.getName());
						setCurrentPrinter(printer);
						callback.finish(Result.OK);
					} else {
						Result result = Result.SETUP_ERROR;
						ResultType type = ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED;
						result.setType(type);
						callback.finish(result);
					}
				} catch (Exception e) {
					// Any exception from the probe or the driver build clears the selection after
					// finishing with ERROR_TRANSPORT.
					Result result = Result.SETUP_ERROR;
					ResultType type = ResultType.ERROR_TRANSPORT;
					type.setMessage(e.getMessage());
					result.setType(type);
					callback.finish(result);
					setCurrentPrinter(null);
				}
			}
		};
		setupThread.start();
	}

	/**
	 * This method checks if multiple network interface exists
	 * 
	 * @return false if exactly one interface exists, true otherwise
	 */
	public static boolean checkEthernetInterfaces() {
		// Counts every interface the platform reports: only lo gives 1 and returns false, while lo
		// plus wlan0 gives 2 and returns true; zero interfaces or an exception also yield true.
		boolean check = true;
		try {
			int interfaceCount = 0;
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e
					.hasMoreElements();) {
				e.nextElement();
				interfaceCount++;
			}

			if (interfaceCount == 1) {
				check = false;
			}
		} catch (Exception ex) {
			reportThrowable(ex);
			return check;
		}
		return check;
	}

	/**
	 * Restores a saved printer found by network, Bluetooth or USB discovery. setupPrinter means
	 * the printer was seen and setup is still pending, printerDiscovered means it was seen at all,
	 * and forceInstall is passed on as allowUserInteraction.
	 */
	private class DiscoverCallback implements IDiscoverCallback {

		private ISetupPrinterCallback setupCallback;
		private IPrinter currentPrinter;
		private boolean setupPrinter;
		private boolean printerDiscovered;
		private boolean forceInstall;

		public DiscoverCallback(IPrinter currentPrinter, final boolean forceInstall, ISetupPrinterCallback setupCallback) {
			this.currentPrinter = currentPrinter;
			this.setupCallback = setupCallback;
			this.forceInstall = forceInstall;
		}

		@Override
		public void start() {
			// Both flags are reset at each discovery start, so a reused callback does not carry
			// over the previous run.
			setupPrinter = false;
			printerDiscovered = false;
		}

		@Override
		public void printerFound(final List<IPrinter> listPrinters) {
					// Matching relies on IPrinter equals; the discovered copy's transports are
					// merged into the saved printer each time it is reported.
					if (listPrinters.contains(currentPrinter)) {
						if (!setupPrinter) {
							((Printer) currentPrinter).online = true;
							setupPrinter = true;
							printerDiscovered = true;
						}
						((Printer) currentPrinter).updateTransports(listPrinters.get(listPrinters.indexOf(currentPrinter)));
						List<ITransportType> transportTypesList = currentPrinter.getTransportTypeList();
						// Setup is attempted only after at least as many transports as saved ids,
						// capped at 12, are known; for example, 3 saved ids and 2 transports so
						// far waits for a later report.
						int printerIdsNum = ((Printer) currentPrinter).id.size() > 12 ? 12 : ((Printer) currentPrinter).id.size();
						boolean needScan = ((Printer) currentPrinter).isScan();
						boolean scanDone = false;
						boolean printDone = false;
						if (transportTypesList.size() >= printerIdsNum) {
							for (ITransportType transportType : transportTypesList) {
								// A transport qualifies when its id is one of the saved ids and
								// its name equals the last used transport; clearing setupPrinter
								// stops finish from setting it up again.
								if (((Printer) currentPrinter).id.contains(transportType.getId()))
									if (transportType.getName().equals(currentPrinter.getCurrentTransportTypeName())) {
										setupPrinter = false;
										setup((TransportType) transportType, (Printer) currentPrinter, forceInstall, setupCallback);
										printDone = true;
									}
								if (needScan && transportType.getId().startsWith("sane://")) {
									setupPrinter = false;
									scanDone = true;
								}
								// discovering stops only once everything needed has been set up
								if ((!needScan && printDone) || (needScan && printDone && scanDone)) {
									stopDiscoverWiFi();
									stopDiscoverBluetooth();
									break;
								}
							}
						}
					}
		}

		@Override
		public void finish(Result result) {
			// Runs only on OK. If the printer was seen but setup is still pending, the first pass
			// requires the last used transport name plus an id match, and the second pass accepts
			// any id match. If neither pass matches, the selection is cleared and OK is reported.
			// If the printer was never seen, an off-network error is reported.
			if (result == Result.OK) {
				// When printerFound already started setup, nothing is sent from here; that setup
				// thread delivers the finish.
				if (printerDiscovered) {
					if (setupPrinter && currentPrinter != null) {
						List<ITransportType> transportTypesList = currentPrinter.getTransportTypeList();
						boolean wrongIP = false;
						// first pass looks for the last used transport, second pass takes any matching one
						while (true) {
							for (ITransportType transportType : transportTypesList) {
								if (wrongIP || transportType.getName().equals(currentPrinter.getCurrentTransportTypeName())) {

									if (((Printer) currentPrinter).id.contains(transportType.getId())) {
										setup((TransportType) transportType, (Printer) currentPrinter, forceInstall, setupCallback);
										return;
									}
								}
							}
							if (wrongIP) {
								setCurrentPrinter(null);
								setupCallback.finish(Result.OK);
								break;
							}
							wrongIP = true;
						}
					}
				} else {
					setCurrentPrinter(null);
					Result res = Result.DISCOVER_ERROR;
					ResultType type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
					res.setType(type);
					setupCallback.finish(res);
				}
			} else {
				// A failed discovery result is passed through unchanged after clearing the
				// selection.
				setCurrentPrinter(null);
				setupCallback.finish(result);
			}
			// From now on, setup threads report start() to the caller themselves.
			callStartSetup = true;
		}
	}

	/**
	 * Restores a saved cloud printer: it is set up over the first transport whose id is saved, and
	 * every failure or absence is reported as OK with the selection cleared.
	 */
	private class DiscoverCloudCallback implements IDiscoverCloudCallback {

		private ISetupPrinterCallback callback;
		private IPrinter currentPrinter;
		private boolean setupPrinter;
		private boolean printerDiscovered;

		public DiscoverCloudCallback(IPrinter currentPrinter, ISetupPrinterCallback callback) {
			this.currentPrinter = currentPrinter;
			this.callback = callback;
		}

		@Override
		public void start() {
			setupPrinter = false;
			printerDiscovered = false;
		}

		@Override
		public void printerFound(final List<IPrinter> listPrinters) {
				if (listPrinters.contains(currentPrinter)) {
					if (!setupPrinter) {
						((Printer) currentPrinter).online = true;
						setupPrinter = true;
						printerDiscovered = true;
					}
					((Printer) currentPrinter).updateTransports(listPrinters.get(listPrinters.indexOf(currentPrinter)));
				}
		}

		@Override
		public void finish(Result result) {
			if (result == Result.OK) {
				if (printerDiscovered) {
					if (setupPrinter && currentPrinter != null) {
						List<ITransportType> transportTypesList = currentPrinter.getTransportTypeList();
						for (ITransportType transportType : transportTypesList)
							if (((Printer) currentPrinter).id.contains(transportType.getId())) {
								setup((TransportType) transportType, (Printer) currentPrinter, false, callback);
								return;
							}
						setCurrentPrinter(null);
						callback.finish(Result.OK);
					}
				} else {
					setCurrentPrinter(null);
					callback.finish(Result.OK);
				}
			} else {
				setCurrentPrinter(null);
				callback.finish(Result.OK);
			}
			callStartSetup = true;
		}

		@Override
		public void showAuthorization(Intent i) {
			// Pending setup is dropped when authorization is required, so finish makes no setup
			// attempt.
			setupPrinter = false;
		}

		@Override
		public String getAccessToken(String id) {
			return OAuth2.getAccessToken(id);
		}
	}

	/**
	 * Restores a saved SMB printer; setup begins from printerFound on the first transport with a
	 * saved id, and finish repeats the attempt only if that never happened.
	 */
	private class DiscoverSmbCallback implements IDiscoverSmbCallback {

		private ISetupPrinterCallback callback;
		private IPrinter currentPrinter;
		private boolean setupPrinter;
		private boolean printerDiscovered;
		private boolean forceInstall;

		public DiscoverSmbCallback(IPrinter currentPrinter, boolean forceInstall, ISetupPrinterCallback callback) {
			this.currentPrinter = currentPrinter;
			this.callback = callback;
			this.forceInstall = forceInstall;
		}

		@Override
		public void start() {
			setupPrinter = false;
			printerDiscovered = false;
		}

		@Override
		public void printerFound(final List<IPrinter> listPrinters) {
						if (listPrinters.contains(currentPrinter)) {
							if (!setupPrinter) {
								((Printer) currentPrinter).online = true;
								setupPrinter = true;
								printerDiscovered = true;
							}
							((Printer) currentPrinter).updateTransports(listPrinters.get(listPrinters.indexOf(currentPrinter)));
							List<ITransportType> transportTypesList = currentPrinter.getTransportTypeList();
							for (ITransportType transportType : transportTypesList)
								if (((Printer) currentPrinter).id.contains(transportType.getId())) {
									// Cleared before setup so that finish does not start a second
									// setup for the same printer.
									setupPrinter = false;
									setup((TransportType) transportType, (Printer) currentPrinter, forceInstall, callback);
									break;
								}
						}
		}

		@Override
		public void smbFilesFound(List<ISmbFile> sharedFiles) {

		}

		@Override
		public void showAuthorization() {
			// Authorization needed: the restore gives up, clears the selection and reports OK.
			setCurrentPrinter(null);
			callback.finish(Result.OK);
		}

		@Override
		public void finish(Result result) {
			if (result == Result.OK) {
				if (printerDiscovered) {
					if (setupPrinter && currentPrinter != null) {
						List<ITransportType> transportTypesList = currentPrinter.getTransportTypeList();
						for (ITransportType transportType : transportTypesList)
							if (((Printer) currentPrinter).id.contains(transportType.getId())) {
								setup((TransportType) transportType, (Printer) currentPrinter, forceInstall, callback);
								return;
							}
						setCurrentPrinter(null);
						callback.finish(Result.OK);
					}
				} else {
					setCurrentPrinter(null);
					callback.finish(Result.OK);
				}
			} else {
				setCurrentPrinter(null);
				callback.finish(Result.OK);
			}
			callStartSetup = true;
		}
	}

	/**
	 * NO_DISCOVER keeps the scanner worker out of a network run; any other value lets
	 * startDiscoverWiFi add it.
	 */
	private enum DiscoverScanMode {
		NO_DISCOVER,
		ONLY_SCAN,
		SCAN_PLUS_WIFI,
		NORMAL_MODE
	}

	/**
	 * Merges results from all network workers into listPrinters and forwards them to one discover
	 * callback. Each worker registers its name with state 0 on start and is marked 2 on finish;
	 * the callback's finish fires once every registered worker is finished and their number equals
	 * the worker list size.
	 */
	private class DiscoverHandler implements IDiscoverHandler {

		private IDiscoverCallback discoverCallback;
		private int timeout;
		private HashMap<String, Integer> threadsFinished;

		public DiscoverHandler(IDiscoverCallback discoverCallback, int timeout) {
			this.discoverCallback = discoverCallback;
			this.timeout = timeout;
			threadsFinished = new HashMap<String, Integer>();
		}

		@Override
		public void start(String discoverName) {
			// A null name marks the start of the whole run; it is forwarded to the callback
			// instead of being recorded.
			synchronized (threadsFinished) {
				if (discoverName != null)
					threadsFinished.put(discoverName, 0);
				else
					discoverCallback.start();
			}
		}

		@Override
		public void printerReceived(final IPrinter printerReceived) {
					// A known printer, matched by equals, only has its transports merged, and the
					// callback is notified only when that merge changed something; an unknown
					// printer is added, reported, and then probed for a scanner.
					synchronized (listPrinters) {
						boolean addToList = true;
						for (IPrinter printer : listPrinters) {
							if (printerReceived.equals(printer)) {
								addToList = false;
								if (((Printer) printer).updateTransports(printerReceived))
									discoverCallback.printerFound(listPrinters);
								break;
							}
						}
						if (addToList) {
							listPrinters.add(printerReceived);
							discoverCallback.printerFound(listPrinters);
							// The scanner probe runs only while the scanner library is loaded and
							// the backend tables built for this run exist.
							if (SaneNative.libStatus() == 0 && discoverNames !=null && saneDriverPacks != null) {
							Printer p = (Printer)printerReceived;
							String model = p.model.toLowerCase();
							String name = p.getName().toLowerCase();
							DriverPackSANE.Backend backend = null;
							// The first backend whose key occurs in the lower-cased name or model
							// wins; for example, key abc matches model ABC 100.
							for (Map.Entry<String, DriverPackSANE.Backend> entry : discoverNames.entrySet()) {
								if (name.contains(entry.getKey()) || model.contains(entry.getKey())) {
									backend = entry.getValue();
									break;
								}
							}
							if (backend != null) {
								try {
									String devName = backend.getIdFromIP(p.getIP());
									int open_status = -1;
									if (!p.isScan()) Utils.scanDebugLog("TAG", "PrinterReceived scan saneopen, " + devName);
									// The device is opened only as a probe and closed immediately;
									// a non-negative handle means a scanner answered at the
									// printer's address.
									if (!p.isScan() && (open_status = SaneNative.open(devName)) >= 0) {

										SaneNative.close(open_status);
										String pid = "sane://" + devName +
												"|TITLE:" + p.title +
												"|VENDOR:" + backend.getName() +
												"|MODEL:" + p.model +
												"|.scanner";
										Printer newPrinter = SaneNative.printerFromPID(pid);
										if (p.updateTransports(newPrinter)) {
											p.readScanOptions(new ReadOptionsCallback() {
												@Override
												public void message(int status) {

												}
											});
											discoverCallback.printerFound(listPrinters);
										}
									} else if (open_status < 0) {
										Utils.scanDebugLog("TAG", "Open failed, status=" + open_status);
									}
								} catch (Exception e) {
									// Any failure during the probe, including errors from the
									// native library, is swallowed so that discovery continues.
									e.printStackTrace();
								} catch (Throwable e) {

								}
							}
						}
						}
						// In quick mode, discovery stops once a second printer arrives; setting
						// the timeout to -1 makes this happen only once per run.
						if ((timeout == DISCOVER_QUICK_TIMEOUT) && listPrinters.size() > 1) {
							stopDiscoverWiFi();
							timeout = -1;
						}
					}

		}

		@Override
		public void finish(String discoverName) {
			synchronized (threadsFinished) {
				// For example, with five workers of which four are finished, one entry is still 0
				// and the callback waits; the scanner tables are released before finish is
				// reported.
				threadsFinished.put(discoverName, 2);
				if (!threadsFinished.containsValue(0) && threadsFinished.size() == discoverWiFi.size()) {
					clearSaneDriversLists();
					discoverCallback.finish(Result.OK);
				}
			}
		}

	}

	/**
	 * Scanner pack and discovery-key tables, built by createSaneDriversLists before the scanner
	 * worker is added and released when the run finishes.
	 */
	List<DriverPackSANE> saneDriverPacks = null;
	Map<String, DriverPackSANE.Backend> discoverNames = null;

	/**
	 * Keeps only packs whose native library is installed and whose public name is not SANE, then
	 * maps discovery keys to backends. An IOException can leave the key map null, which disables
	 * the scanner probe.
	 */
	private void createSaneDriversLists() {
		try {
			saneDriverPacks = DriverPackSANE.getAvailableLibs(context);
			for (Iterator<DriverPackSANE> it = saneDriverPacks.iterator();
								it.hasNext();) {
				DriverPackSANE dp = it.next();
				if (isNativeLibraryInstalled(dp)
						&& !dp.getPublicName().equals("SANE"))
					;// do nothing
				else {
					it.remove();
				}
			}

			discoverNames = DriverPackSANE.getDiscoverBackendsList(context, saneDriverPacks);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void clearSaneDriversLists() {
		if (discoverNames != null) {
			discoverNames.clear();
			discoverNames = null;
		}
		if (saneDriverPacks != null) {
			saneDriverPacks.clear();
			saneDriverPacks = null;
		}
	}

	/**
	 * Concatenates the telephony device id, the hardware serial and the secure Android id, each in
	 * its own try so that one failure does not block the rest, and removes spaces and backslashes.
	 * Java string concatenation appends a null part as the text null, so the installation-id
	 * fallback runs only when nothing at all was appended.
	 */
	public static String getDeviceID() {
		String DeviceId = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			DeviceId += tm.getDeviceId();
			DeviceId = DeviceId.replace(" ", "");
			DeviceId = DeviceId.replace("\\", "");
			DeviceId = DeviceId.replace("\\\\", "");
		} catch (Throwable e) {
			e.printStackTrace();
			reportThrowable(e);
		}
		try {
			DeviceId += Build.SERIAL;
			DeviceId = DeviceId.replace(" ", "");
			DeviceId = DeviceId.replace("\\", "");
			DeviceId = DeviceId.replace("\\\\", "");
		} catch (Throwable e) {
			e.printStackTrace();
			reportThrowable(e);
		}
		try {
			DeviceId += Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			DeviceId = DeviceId.replace(" ", "");
			DeviceId = DeviceId.replace("\\", "");
			DeviceId = DeviceId.replace("\\\\", "");
		} catch (Throwable e) {
			e.printStackTrace();
			reportThrowable(e);
		}
		if (DeviceId.equals(""))
			try {
				DeviceId = id();
			} catch (Throwable e) {
				e.printStackTrace();
				reportThrowable(e);
			}
		return DeviceId;
	}

	/**
	 * Creates a file holding a random UUID in the app's files directory on first use, reads it
	 * back and caches it; any I/O failure is rethrown as a RuntimeException.
	 */
	public synchronized static String id() {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Reads the whole file and decodes it with the platform default charset.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	/**
	 * Stores the license id and resets the cached result, so that checkLicense consults the server
	 * instead of reusing a cached success.
	 */
	public void setLicense(String id, ISetLicenseCallback licenseCallback) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.putString("ltid", id);
		ed.commit();
		ed.putString("result", "-1");
		ed.commit();
		checkLicense(licenseCallback);
	}

	/**
	 * Looks up the id in stored preferences, then in the first line of the CID asset, then in a
	 * CID entry inside a system app package whose file name matches; otherwise it uses an empty
	 * string. The result is always stored, so an empty result is cached and later calls skip the
	 * search.
	 */
	public static String getCompanyID() {
		String campaign_id = PreferenceManager.getDefaultSharedPreferences(context).getString("campaign_id", null);
		if (campaign_id == null) {
			try {
				DataInputStream in = new DataInputStream(context.getAssets().open("CID"));
				String cid = in.readLine();
				in.close();
				if (cid != null && cid.length() > 0)
					campaign_id = cid;
			} catch (FileNotFoundException e) {

			} catch (Exception ex) {
				ex.printStackTrace();
				reportThrowable(ex);
			}
		}
		if (campaign_id == null) {
			try {
				File systemAppDir = new File("/system/app");
				File[] systemApps = systemAppDir.listFiles();
				if (systemApps != null)
					for (int i = 0; i < systemApps.length; i++)
						if (systemApps[i].getName().toLowerCase().indexOf("printhand") >= 0) {
							FileInputStream fis = new FileInputStream(systemApps[i]);
							ZipInputStream is = new ZipInputStream(fis);
							ZipEntry ze;
							while ((ze = is.getNextEntry()) != null)
								if (ze.getName().endsWith("CID")) {
									DataInputStream in = new DataInputStream(is);
									String cid = in.readLine();
									in.close();
									if (cid != null && cid.length() > 0)
										campaign_id = cid;
									break;
								}
							fis.close();
							break;
						}
			} catch (Exception ex) {
				ex.printStackTrace();
				reportThrowable(ex);
			}
		}
		if (campaign_id == null)
			campaign_id = "";
		SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edt.putString("campaign_id", campaign_id);
		edt.commit();
		return campaign_id;
	}

	/**
	 * A cached result of 255 finishes OK synchronously and returns true. Otherwise a background
	 * POST sends the license id and device id, and the method returns false at once, delivering
	 * the outcome only through the callback.
	 */
	private static boolean checkLicense(final ISetLicenseCallback licenseCallback) {
		boolean finished = false;
		final String id = PreferenceManager.getDefaultSharedPreferences(context).getString("ltid", null);
		if (licenseCallback != null)
			try {
				licenseCallback.start();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}

		String res = PreferenceManager.getDefaultSharedPreferences(context).getString("result", "");
		if (res != null)
			if (res.equals("255")) {
				com.torrofen.printingsdk.Result result = com.torrofen.printingsdk.Result.OK;
				result.setType(com.torrofen.printingsdk.ResultType.OK);
				if (licenseCallback != null)
					try {
						licenseCallback.finish(result);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				finished = true;
			} else {
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							if (licenseCallback != null)
								licenseCallback.serverCheck();
						} catch (RemoteException e2) {
							e2.printStackTrace();
							reportThrowable(e2);
						}
						HttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParameters, DISCOVER_TIMEOUT);
						HttpConnectionParams.setSoTimeout(httpParameters, DISCOVER_TIMEOUT);
						DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
						HttpPost rq = new HttpPost("http://vendor.example/php/CheckPrintLicense.php");
						try {
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("id", id));
							nameValuePairs.add(new BasicNameValuePair("devId", getDeviceID()));
							rq.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							HttpResponse rs = httpClient.execute(rq);
							StatusLine res = rs.getStatusLine();
							if (res.getStatusCode() == HttpStatus.SC_OK) {
								BufferedReader r = new BufferedReader(new InputStreamReader(rs.getEntity().getContent()));
								String result = r.readLine();
								r.close();
								// keep only digits and '-' from the server answer
								char[] resChars = result.toCharArray();
								result  = "";
								if (resChars.length > 1)
									for (int i = 0; i< resChars.length; i++) {
										if ((resChars[i] >= '0' && resChars[i] <= '9') || (resChars[i] == '-')) {
											result = result + resChars[i];
										}
									}
								SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
								// The filtered answer is cached whatever its value, so only a 255
								// avoids a server call next time.
								ed.putString("result", result);
								ed.commit();
								if (result.equals("255")) {
									com.torrofen.printingsdk.Result resSDK = com.torrofen.printingsdk.Result.OK;
									resSDK.setType(com.torrofen.printingsdk.ResultType.OK);

									try {
										if (licenseCallback != null)
											licenseCallback.finish(resSDK);
									} catch (RemoteException e) {
										reportThrowable(e);
										e.printStackTrace();
									}
								} else {
									com.torrofen.printingsdk.Result resSDK = com.torrofen.printingsdk.Result.LICENSE_ERROR;
									com.torrofen.printingsdk.ResultType type = com.torrofen.printingsdk.ResultType.ERROR_LICENSE_CHECK;
									type.setMessage(result);
									resSDK.setType(type);
									try {
										if (licenseCallback != null)
											licenseCallback.finish(resSDK);
									} catch (RemoteException e) {
										e.printStackTrace();
										reportThrowable(e);
									}
								}
							} else {
								com.torrofen.printingsdk.Result resSDK = com.torrofen.printingsdk.Result.LICENSE_ERROR;
								com.torrofen.printingsdk.ResultType type = com.torrofen.printingsdk.ResultType.ERROR_LICENSE_CHECK;
								// Non-200 replies are reported as a license error and are not
								// cached.
								type.setMessage(String.valueOf(res.getStatusCode()));
								resSDK.setType(com.torrofen.printingsdk.ResultType.ERROR_LICENSE_CHECK);
								try {
									if (licenseCallback != null)
										licenseCallback.finish(resSDK);
								} catch (RemoteException e) {
									e.printStackTrace();
									reportThrowable(e);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							reportThrowable(e);
							com.torrofen.printingsdk.Result result = com.torrofen.printingsdk.Result.LICENSE_ERROR;
							com.torrofen.printingsdk.ResultType type = com.torrofen.printingsdk.ResultType.ERROR_LICENSE_CHECK;
							type.setMessage(String.valueOf(e.getMessage()));
							result.setType(type);
							try {
								if (licenseCallback != null)
									licenseCallback.finish(result);
							} catch (RemoteException e1) {
								e.printStackTrace();
								reportThrowable(e1);
							}
						}
					}
				};
				t.start();
			}
		return finished;
	}

	/**
	 * The first call for an id in this process compares the stored renew time with now: more than
	 * 3600 s since then triggers a request, otherwise the time is updated to now. With no stored
	 * time, the default of 61 minutes ago makes the first call send a request.
	 */
	public static synchronized void slsServer(final String id) {
		boolean check = false;

		if (!SLS_ID.isEmpty() && SLS_ID.contains(id)) {

		} else {
			SLS_ID.add(id);
			SharedPreferences prefs = context.getSharedPreferences("SLS", Context.MODE_PRIVATE);
			long timeLast = prefs.getLong("SLSRenewTime", System.currentTimeMillis() - (1000 * 60 * 61));
			long currentTime = System.currentTimeMillis();
			if ((currentTime - timeLast) / 1000 > 3600)
				check = true;
			else
				check = false;
			if (check == false) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong("SLSRenewTime", currentTime);
				edit.commit();
			}
		}

		if (!SLS_ID.isEmpty() && check) {
			Thread t = new Thread() {
				@Override
				public void run() {
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, DISCOVER_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParameters, DISCOVER_TIMEOUT);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpPost rq = new HttpPost("http://vendor.example/php/CheckSls.php");
					try {
						// The id and device id are HTML-encoded, so they cannot break the XML
						// request body.
						StringEntity se = new StringEntity("<data xmlns=\"\"><id>" + TextUtils.htmlEncode(String.valueOf(id)) + "</id><dev_id>" + TextUtils.htmlEncode(getDeviceID()) + "</dev_id></data>", "utf-8");
						rq.setEntity(se);
						HttpResponse rs = httpClient.execute(rq);
						if (rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							BufferedReader r = new BufferedReader(new InputStreamReader(rs.getEntity().getContent()));
							StringBuilder total = new StringBuilder();
							String line;
							while ((line = r.readLine()) != null)
								total.append(line);
							String xmlStr = total.toString().replace("\n", "").replace("\t", "");
							SharedPreferences prefs = context.getSharedPreferences("SLS", Context.MODE_PRIVATE);
							// Each response is appended to the stored list as xml0, xml1 and so
							// on, with the count kept under xml.
							int xml_num = prefs.getInt("xml", 0);
							List<String> xml_list = new ArrayList<String>();
							for (int i = 0; i < xml_num; i++) {
								String xml_tmp = prefs.getString("xml" + i, "");
								xml_list.add(xml_tmp);
							}
							xml_list.add(xmlStr);
							SharedPreferences.Editor edit = prefs.edit();
							edit.putInt("xml", xml_list.size());
							for (int i = 0; i < xml_list.size(); i++) {
								edit.putString("xml" + i, xml_list.get(i));
							}
							edit.commit();
							// Only top-level response elements are read: an error child ends
							// processing without notifying, pages_available is stored as
							// pages_allowed (a non-numeric value throws and is reported), and
							// welcome_text is stored before the callback is notified.
							NodeList children = XmlUtil.getDocument(new ByteArrayInputStream(xmlStr.getBytes("UTF-8"))).getChildNodes();
							for (int i = 0; i < children.getLength(); i++) {
								if (children.item(i).getNodeName().equals("response")) {
									NodeList elements = children.item(i).getChildNodes();
									for (int j = 0; j < elements.getLength(); j++) {
										if (elements.item(j).getNodeName().equals("error")) {
											return;
										}
										if (elements.item(j).getNodeName().equals("pages_available")) {
											int pgAllowed = Integer.valueOf(elements.item(j).getTextContent());
											edit.putInt("pages_allowed", pgAllowed);
											edit.commit();
										}
										if (elements.item(j).getNodeName().equals("welcome_text")) {
											edit.putString("welcome_text", elements.item(j).getTextContent());
											edit.commit();
										}
									}
									slsCallback.serviceDiscovered();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						reportThrowable(e);
					}
				}
			};
			t.start();
		}
	}

	/**
	 * Truncates to 255 characters; for example, a 300-character value keeps its first 255.
	 */
	private static String getParam(String param) {
		if (param.length() > 255)
			return param.substring(0, 255);
		else
			return param;
	}

	/**
	 * Sends on a new thread a form with the phone model, Android release and app version name,
	 * followed by every caller entry; values are truncated by getParam but keys are not. The
	 * outcome is only logged.
	 */
	public static void SendFeedback(final Map<String, String> params) {
		Thread t = new Thread() {
			@Override
			public void run() {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, DISCOVER_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, DISCOVER_TIMEOUT);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost rq = new HttpPost("http://www.vendor.example/php/ScanProblem.php");
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(params.size());
					final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					String ph_version = pInfo.versionName;
					nameValuePairs.add(new BasicNameValuePair(PHONE_MODEL, getParam(Build.MODEL)));
					nameValuePairs.add(new BasicNameValuePair(ANDROID_VERSION, getParam(Build.VERSION.RELEASE)));
					nameValuePairs.add(new BasicNameValuePair(PRINTHAND_VERSION, getParam(ph_version)));
					Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> pairs = it.next();
						nameValuePairs.add(new BasicNameValuePair(pairs.getKey(), getParam(pairs.getValue())));
					}
					rq.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse rs = httpClient.execute(rq);
					StatusLine res = rs.getStatusLine();
					if (res.getStatusCode() == HttpStatus.SC_OK) {
						BufferedReader r = new BufferedReader(new InputStreamReader(rs.getEntity().getContent()));
						String result = r.readLine();

						r.close();
						Utils.scanDebugLog("PrintersManager", "Feedback sended succeussfully. Status line:" + res);
						Utils.scanDebugLog("PrintersManager", "Feedback Result:" + result);
					} else {
						Utils.scanDebugLog("PrintersManager", "Feedback send error");
					}
				} catch (Exception e) {
					e.printStackTrace();
					reportThrowable(e);
				}
			}
		};
		t.start();
	}

	/**
	 * Restores a saved business printer the same way as the cloud callback, except that the
	 * printer is not marked online when found.
	 */
	private class DiscoverBusinessCallback implements IDiscoverBusinessCallback {

		private ISetupPrinterCallback callback;
		private IPrinter currentPrinter;
		private boolean setupPrinter;
		private boolean printerDiscovered;

		public DiscoverBusinessCallback(IPrinter currentPrinter, ISetupPrinterCallback callback) {
			this.currentPrinter = currentPrinter;
			this.callback = callback;
		}

		@Override
		public void start() {
			setupPrinter = false;
			printerDiscovered = false;
		}

		@Override
		public void printerFound(final List<IPrinter> listPrinters) {
					if (listPrinters.contains(currentPrinter)) {
						if (!setupPrinter) {
							setupPrinter = true;
							printerDiscovered = true;
						}
						((Printer) currentPrinter).updateTransports(listPrinters.get(listPrinters.indexOf(currentPrinter)));
					}
		}

		@Override
		public void refreshToken(String accessToken) {

		}

		@Override
		public void finish(Result result) {
			// Every path except a pending setup with a matching transport finishes OK and clears
			// the selection.
			if (result == Result.OK) {
				if (printerDiscovered) {
					if (setupPrinter && currentPrinter != null) {
						List<ITransportType> transportTypesList = currentPrinter.getTransportTypeList();
						for (ITransportType transportType : transportTypesList)
							if (((Printer) currentPrinter).id.contains(transportType.getId())) {
								setup((TransportType) transportType, (Printer) currentPrinter, false, callback);
								return;
							}
						setCurrentPrinter(null);
						callback.finish(Result.OK);
					}
				} else {
					setCurrentPrinter(null);
					callback.finish(Result.OK);
				}
			} else {
				setCurrentPrinter(null);
				callback.finish(Result.OK);
			}
			callStartSetup = true;
		}
	}

}

/*
 * Application subclass that keeps a static reference to itself for app-wide context access and
 * sets up shared services in onCreate. It records display density and a pixel size derived from
 * it, starts error reporting, creates the Report, configures Flurry and builds the PrintersManager
 * with a license. getContext and getTempDir depend on onCreate having run first.
 */
package com.torrofen.printglass;

import android.app.Application;
import android.content.Context;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torrofen.UEH;
import com.torrofen.printglass.utils.Report;
import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printingsdk.Result;
import com.torrofen.printservice.PrintersManager;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class PrintGlass extends Application {
	
	public static Report reports;
	public static PrintersManager printersManager;
	
	/**
	 * Set at the top of onCreate, before super.onCreate, so getContext works from then on; it is
	 * null before that.
	 */
	private static volatile PrintGlass self;
	
	public static Context getContext() {
		return self;
	}
	
	public static float density;
	public static int size;
	
	@Override
	public void onCreate() {
		self = this;
		super.onCreate();
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);
		density = metrics.density;
		// 70 density-independent pixels in real pixels, e.g. density 2.0 gives 140.
		size = (int)(70 * density);
		
		UEH.init(getApplicationContext(), 106);
		// If the Report constructor throws, reports stays null, and that null is what
		// PrintersManager receives.
		try {
			reports = new Report();
		} catch (Throwable e) {
			UEH.reportThrowable(e);
			e.printStackTrace();
		}
		FlurryAgent.setLogEnabled(false);
		// A session continues if the app returns within 30 seconds.
		FlurryAgent.setContinueSessionMillis(30000);
	    FlurryAgent.setCaptureUncaughtExceptions(false);
	    printersManager = new PrintersManager(this, reports);
	    printersManager.setLicense("YOUR_LICENSE_KEY", new ISetLicenseCallback.Stub() {
			
			@Override
			public void start() throws RemoteException {}
			
			@Override
			public void serverCheck() throws RemoteException {}
			
			@Override
			public void finish(Result result) throws RemoteException {}
		});
	}
	
	
	/**
	 * Prefers the external cache and falls back to the internal one. With cleanCache, only plain
	 * files at the top level are deleted and subdirectories are kept.
	 */
	public static File getTempDir(boolean cleanCache) {
		File dir = PrintGlass.getContext().getExternalCacheDir();
		if (dir == null) {
			// no external storage: the internal cache directory is used instead
			dir = PrintGlass.getContext().getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (cleanCache) {
			File[] files = dir.listFiles();
			// An unreadable listing leaves the directory untouched.
			if (files == null) return dir;
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
		
		return dir;
	}
}

/*
 * Records crash reports and caught exceptions as text reports and uploads them in the background.
 * init must run first: it captures device and app details, installs an uncaught-exception handler,
 * and starts the sender thread. reportThrowable builds a report through appendData and writes it
 * with saveReport as a form-encoded ".dat" file in a private directory, then wakes sender. Sender
 * posts each pending file and deletes it on HTTP 200, then sleeps up to five minutes between
 * passes. A 32 KB reserve block is freed while a report is built and reallocated afterwards.
 */
package com.torrofen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class UEH {
	
	/**
	 * Every upload goes to this one endpoint.
	 */
	private static final String SERVICE_URL = "http://reports.example/errors/report.ashx";
	/**
	 * These are the characters appendData escapes inside quoted values.
	 */
	private static final char esc_char[] = new char[]{'\"','\\','/','\b','\f','\n','\r','\t'};
	private static final char esc_letter[] = new char[]{'\"','\\','/','b','f','n','r','t'};
	private static long project_id;
	private static File data_path;
	private static String app_package;
	private static String app_version;
	private static String model;
	private static String version;
	private static byte reserve_memory[];
	/**
	 * Non-null once init has finished, and also the monitor that reportThrowable notifies to wake
	 * the uploader.
	 */
	private static Thread sender;
	
	private UEH() {
	}
	
	/**
	 * Only the first call does anything, because sender is set at the end. Later calls keep the first
	 * context's paths and project id.
	 */
	public synchronized static void init(Context context, long _project_id) {
		if (sender == null) {
			project_id = _project_id;
			// getDir creates the directory if needed, and both saveReport and sendReport work only
			// inside it.
			data_path = context.getDir("crash_reports", Context.MODE_PRIVATE);
			app_package = context.getPackageName();
			try {
				// If the lookup fails, app_version stays null and the report carries an empty
				// package_version.
				app_version = context.getPackageManager().getPackageInfo(app_package, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			model = Build.MODEL;
			version = Build.VERSION.RELEASE;
			try {
				// The field is read by reflection, and a missing field is silently ignored,
				// leaving only the release string. For example, release "4.4.2" and ABI
				// "armeabi-v7a" give "4.4.2 armeabi-v7a".
				String abi = (String)Build.class.getField("CPU_ABI").get(null);
				if (abi != null && abi.length() > 0) {
					version += " " + abi;
				}
			} catch (NoSuchFieldException e) {
			} catch (Exception e) {
				e.printStackTrace();
				reportThrowable(e);
			}
			get_reserve_memory();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				// The handler that was installed before this one is captured so it still runs
				// after the report is saved.
				private Thread.UncaughtExceptionHandler default_ueh = Thread.getDefaultUncaughtExceptionHandler(); 

				public void uncaughtException(Thread thread, Throwable ex) {
					try {
						reportThrowable(true, ex, null);
					} finally {
						// Because this is in finally, the previous handler runs even if reporting
						// throws.
						if (default_ueh != null) default_ueh.uncaughtException(thread, ex);
					}
				}
			});
			sender = new Thread() {
				public void run() {
					while (true) {
						if (data_path.exists()) {
							File files[] = data_path.listFiles();
							if (files != null) {
								boolean sent = false;
								for (int i=0; i<files.length; i++) {
									if (files[i].getName().endsWith(".dat")) {
										// Only finished ".dat" files are sent, so ".tmp" files
										// that saveReport is still writing are skipped.
										if (sendReport(files[i])) sent = true;
									}
								}
								// After any successful upload the directory is rescanned at once,
								// and the thread waits only when nothing was sent.
								if (sent) continue;
							}
						}
						synchronized (sender) {
							try {
								// The wait ends early on notifyAll from reportThrowable, and an
								// interrupt ends the thread.
								sender.wait(300000/*1000*60*5 - 5 minutes*/);
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				}
			};
			sender.start();
		}
	}
	
	/**
	 * Caught exceptions are reported with force_close 0 and no info.
	 */
	public static void reportThrowable(Throwable throwable) {
		reportThrowable(false, throwable, null);
	}

	public static void reportThrowable(Throwable throwable, String info) {
		reportThrowable(false, throwable, info);
	}

	/**
	 * Being synchronized, only one report is built at a time, and the reserve block is never freed
	 * and refilled concurrently.
	 */
	private synchronized static void reportThrowable(boolean uncaught, Throwable throwable, String info) {
		// Freeing the reserve first leaves room to build the string when the throwable is an
		// OutOfMemoryError.
		release_reserve_memory();
		try {
			StringBuffer sb = new StringBuffer(1024 * 4);
			// Keys are written without quotes, and only string values pass through appendData's
			// quoting and escaping.
			sb.append("{");
			sb.append("protocol_version:").append(1);
			sb.append(",");
			sb.append("date:").append(System.currentTimeMillis());
			sb.append(",");
			appendData(sb, "version", version);
			sb.append(",");
			appendData(sb, "model", model);
			sb.append(",");
			appendData(sb, "package_name", app_package);
			sb.append(",");
			appendData(sb, "package_version", app_version);
			sb.append(",");
			sb.append("force_close:").append(uncaught ? 1 : 0);
			sb.append(",");
			sb.append("exceptions:[");
			boolean first = true;
			// This walks the cause chain from the outermost throwable inward, one array entry
			// each, so a RuntimeException caused by an IOException gives two entries.
			do {
				if (!first) sb.append(",");
				sb.append("{");
				appendData(sb, "name", throwable.getClass().getName());
				sb.append(",");
				appendData(sb, "message", throwable.getMessage());
				sb.append(",stacktrace:[");
				StackTraceElement st[] = throwable.getStackTrace();
				for (int i=0; i<st.length; i++) {
					if (i > 0) sb.append(",");
					sb.append("{");
					appendData(sb, "class_name", st[i].getClassName());
					sb.append(",");
					appendData(sb, "method_name", st[i].getMethodName());
					sb.append(",");
					appendData(sb, "file_name", st[i].getFileName());
					sb.append(",");
					sb.append("line_number:").append(st[i].getLineNumber());
					sb.append("}");
				}
				sb.append("]}");
				first = false;
			} while ((throwable = throwable.getCause()) != null);
			sb.append("]");
			if (info != null) {
				sb.append(",");
				appendData(sb, "info", info);
			}
			sb.append("}");
			saveReport(sb.toString());
			// The sender is notified only after the file has been renamed to ".dat", so the pass
			// it starts can see the new report.
			synchronized(sender) {
				sender.notifyAll();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		get_reserve_memory();
	}

	/**
	 * Returns true only on HTTP 200, after deleting the file. Any other status or an IOException
	 * leaves the file for a later pass.
	 */
	private static boolean sendReport(File file) {
		HttpURLConnection con = null;
		try {
			URL url = new URL(SERVICE_URL);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");			
			con.setRequestProperty("Connection", "close");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The file already holds the form-encoded body, so it is copied byte for byte, and
			// closing the output stream before getResponseCode completes the request.
			try (OutputStream os = con.getOutputStream(); InputStream is = new BufferedInputStream(new FileInputStream(file), 1024 * 4)) {
				byte buf[] = new byte[1024 * 4];
				int count;
				while ((count = is.read(buf)) >= 0) os.write(buf, 0, count); 
			}
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				file.delete();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (con != null) con.disconnect();
		}
		return false;
	}
	
	private static void saveReport(String data) {
		try {
			if (!data_path.exists()) data_path.mkdirs();
			// The name comes from the report text's hash, so identical text maps to the same file.
			// A hash of -1 gives "ffffffff".
			String fn = Integer.toHexString(data.hashCode());
			File tfn = new File(data_path, fn+".tmp");
			File dfn = new File(data_path, fn+".dat");
			// Writing to ".tmp" and then renaming keeps a partly written ".dat" from ever being
			// sent.
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tfn), 1024 * 4)) {
				os.write("project_id=".getBytes());
				os.write(String.valueOf(project_id).getBytes());
				os.write("&data=".getBytes());
				os.write(URLEncoder.encode(data).getBytes());
			}
			tfn.renameTo(dfn);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends name:"value" with the listed characters backslash-escaped, so a"b becomes
	 * name:"a\"b". A null value gives name:"".
	 */
	private static void appendData(StringBuffer sb, String name, String value) {
		sb.append(name);
		sb.append(":\"");
		if (value != null) {
			char chars[] = new char[value.length()]; 
			value.getChars(0, value.length(), chars, 0);
			int match;
			int start = 0;
			for (int i=0; i<chars.length; i++) {
				match = -1;
				for (int j=0; j<esc_char.length; j++) {
					// esc_char and esc_letter are parallel arrays: each index maps a character to
					// its escape letter, such as '\n' to 'n'.
					if (chars[i] == esc_char[j]) {
						match = j;
						break;
					}
				}
				if (match != -1) {
					// start marks the beginning of the run not yet copied, and each escaped character
					// flushes that run first.
					sb.append(chars, start, i - start);
					sb.append('\\');
					sb.append(esc_letter[match]);
					start = i + 1;
				}
			}
			// This copies the tail after the last escaped character, or the whole value if none
			// matched.
			sb.append(chars, start, chars.length - start);
		}
		sb.append("\"");
	}
	
	private static void get_reserve_memory() {
		// keep a small block allocated so it can be freed when reporting an OutOfMemoryError
		if (reserve_memory == null) {
			try {
				reserve_memory = new byte[1024 * 32];
			} catch (OutOfMemoryError e) {
			}
		}
	}

	private static void release_reserve_memory() {
		if (reserve_memory != null) {
			reserve_memory = null;
			System.gc();
		}
	}

}

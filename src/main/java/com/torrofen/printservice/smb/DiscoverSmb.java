package com.torrofen.printservice.smb;

import android.content.Context;

import com.torrofen.printservice.IDiscoverSmb;
import com.torrofen.printservice.IDiscoverSmbCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.ISmbFile;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.data.User;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

/**
 * Browses SMB through jcifs. The root place is the host named by the discovery target, or the whole
 * network (its workgroups, through the master browser) when the target is a broadcast address.
 * Listings run one at a time on a browser thread; the discovery also looks for printer shares below
 * the root until its timeout.
 */
public class DiscoverSmb extends Discover implements IDiscoverSmb {

	private static final String ROOT;

	static {
		String root = "smb://";
		try {
			InetAddress target = target("255.255.255.255");
			jcifs.Config.setProperty("jcifs.netbios.baddr", target.getHostAddress());
			jcifs.Config.setProperty("jcifs.resolveOrder", "BCAST,DNS");
			if (!isBroadcast(target))
				root = "smb://" + target.getHostAddress() + "/";
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
		}
		ROOT = root;
	}

	private final IDiscoverSmbCallback callback;
	private final ThreadPoolExecutor browser = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/** Names and addresses of the places entered, from the root down to the current one. */
	private final List<String> path = new ArrayList<String>();
	private final List<String> places = new ArrayList<String>();
	private volatile NtlmPasswordAuthentication auth;
	private volatile boolean searching = true;
	private volatile Result result = Result.OK;

	public DiscoverSmb(Context context, int timeout, IDiscoverSmbCallback callback, Set<String> rq_pid) {
		super("SMB", context, timeout, null, rq_pid);
		this.callback = callback;
	}

	private static boolean isBroadcast(InetAddress address) throws Exception {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InterfaceAddress a : ni.getInterfaceAddresses())
				if (address.equals(a.getBroadcast()))
					return true;
		return address.isMulticastAddress() || "255.255.255.255".equals(address.getHostAddress());
	}

	@Override
	public void run() {
		callback.start();
		Future<?> search = browser.submit(new Runnable() {
			@Override
			public void run() {
				search();
			}
		});
		try {
			search.get(timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// the search ends at its next step; browsing goes on
		} catch (Exception e) {
			if (!stopped)
				result = error(ResultType.ERROR_SMB);
		}
		searching = false;
		callback.finish(result);
	}

	@Override
	public void destroy() {
		searching = false;
		super.destroy();
	}

	/** Shows the root and its printers, then walks workgroups and servers below it for printer shares. */
	private void search() {
		LinkedList<SmbFile> walk = new LinkedList<SmbFile>();
		try {
			walk.addAll(show());
		} catch (SmbAuthException e) {
			callback.showAuthorization();
		} catch (Exception e) {
			result = error(ResultType.ERROR_SMB);
		}
		while (searching && !walk.isEmpty()) {
			SmbFile f = walk.removeFirst();
			try {
				if (f.getType() == SmbFile.TYPE_WORKGROUP || f.getType() == SmbFile.TYPE_SERVER) {
					List<SmbFile> entries = list(f);
					reportPrinters(entries);
					walk.addAll(entries);
				}
			} catch (Exception e) {
				// a place that cannot be listed holds no printers we can reach
			}
		}
	}

	/** The entries of a place, without IPC and communication shares. */
	private static List<SmbFile> list(SmbFile place) throws Exception {
		List<SmbFile> entries = new ArrayList<SmbFile>();
		for (SmbFile f : place.listFiles())
			if (f.getType() != SmbFile.TYPE_NAMED_PIPE && f.getType() != SmbFile.TYPE_COMM)
				entries.add(f);
		return entries;
	}

	/** Lists the current place and reports its entries and printer shares. */
	private List<SmbFile> show() throws Exception {
		String place;
		synchronized (this) {
			place = places.isEmpty() ? ROOT : places.get(places.size() - 1);
		}
		List<SmbFile> entries = list(new SmbFile(place, auth));
		List<ISmbFile> files = new ArrayList<ISmbFile>();
		for (SmbFile f : entries)
			files.add(new Entry(f.getType(), f.getName(), f.getPath(), f.getServer()));
		callback.smbFilesFound(files);
		reportPrinters(entries);
		return entries;
	}

	private void reportPrinters(List<SmbFile> entries) throws Exception {
		List<IPrinter> printers = new ArrayList<IPrinter>();
		for (SmbFile f : entries)
			if (f.getType() == SmbFile.TYPE_PRINTER) {
				Printer p = new Printer(3);
				p.id.add(f.getPath());
				p.title = p.model = f.getShare();
				p.description = f.getPath();
				p.owner = new User();
				p.owner.name = f.getServer();
				p.addTransportType(new TransportTypeSMB(f.getPath(), f.getPath(), auth));
				printers.add(p);
			}
		if (!printers.isEmpty())
			callback.printerFound(printers);
	}

	/** Lists the current place on the browser thread; a place that needs a login asks for one. */
	private void browse() {
		browser.execute(new Runnable() {
			@Override
			public void run() {
				try {
					show();
				} catch (SmbAuthException e) {
					callback.showAuthorization();
				} catch (Exception e) {
					callback.smbFilesFound(new ArrayList<ISmbFile>());
				}
			}
		});
	}

	@Override
	public void move(ISmbFile smbFile) {
		if (!smbFile.getPath().endsWith("/") || smbFile.getType() == SmbFile.TYPE_PRINTER)
			return;
		synchronized (this) {
			path.add(smbFile.getName());
			places.add(smbFile.getPath());
		}
		browse();
	}

	@Override
	public void moveUp() {
		synchronized (this) {
			if (!path.isEmpty()) {
				path.remove(path.size() - 1);
				places.remove(places.size() - 1);
			}
		}
		browse();
	}

	@Override
	public void login(String login, String password) {
		auth = new NtlmPasswordAuthentication(null, login, password);
		browse();
	}

	@Override
	public synchronized List<String> getPathFilesName() {
		return new ArrayList<String>(path);
	}

	private static class Entry implements ISmbFile {

		private final int type;
		private final String name;
		private final String path;
		private final String server;

		Entry(int type, String name, String path, String server) {
			this.type = type;
			this.name = name;
			this.path = path;
			this.server = server;
		}

		@Override
		public int getType() {
			return type;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public String getServer() {
			return server;
		}

	}

}

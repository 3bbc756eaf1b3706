package com.torrofen.printservice.core;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.data.User;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Set;

/**
 * A discovery thread. Wi-Fi discoverers report to an IDiscoverHandler under their thread name;
 * the others override run and report to their own callback.
 */
public abstract class Discover extends Thread {

	/** System property naming the one address every discovery probe goes to. */
	public static final String TARGET_PROPERTY = "printservice.discovery.target";

	protected final Context context;
	protected final int timeout;
	protected final IDiscoverHandler handler;
	protected final Set<String> rq_pid;
	protected volatile boolean stopped;
	private volatile DatagramSocket socket;

	protected Discover(String name, Context context, int timeout, IDiscoverHandler handler, Set<String> rq_pid) {
		super(name);
		this.context = context;
		this.timeout = timeout;
		this.handler = handler;
		this.rq_pid = rq_pid;
	}

	/** Where discovery probes go: the setting when given, else the protocol's usual broadcast or multicast address. */
	public static InetAddress target(String usual) throws Exception {
		return InetAddress.getByName(System.getProperty(TARGET_PROPERTY, usual));
	}

	@Override
	public void run() {
		handler.start(getName());
		try {
			discover();
		} catch (Exception e) {
			if (!stopped)
				PrintersManager.reportThrowable(e);
		} finally {
			handler.finish(getName());
		}
	}

	/** Runs the protocol exchange until the timeout passes or destroy is called. */
	protected void discover() throws Exception {
	}

	/** Sends probe to port of the target and hands every answer to answer() until the timeout passes. */
	protected void exchange(String usual, int port, byte[] probe) throws Exception {
		DatagramSocket s = socket = new DatagramSocket();
		try {
			s.setBroadcast(true);
			s.send(new DatagramPacket(probe, probe.length, target(usual), port));
			long end = System.currentTimeMillis() + timeout;
			byte[] buf = new byte[65536];
			for (long left; !stopped && (left = end - System.currentTimeMillis()) > 0;) {
				s.setSoTimeout((int) left);
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					break;
				}
				try {
					answer(s, p.getAddress(), Arrays.copyOf(buf, p.getLength()));
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		} finally {
			s.close();
		}
	}

	/** One answer to the probe sent by exchange. */
	protected void answer(DatagramSocket socket, InetAddress from, byte[] data) throws Exception {
	}

	/** Reports a Wi-Fi printer known by id over one transport, unless rq_pid names other printers. */
	protected void report(String id, String title, String model, TransportType transport) {
		Printer p = printer(0, id, title, model, transport);
		if (p != null)
			handler.printerReceived(p);
	}

	/**
	 * A printer of the type known by id over one transport; null when rq_pid names other printers.
	 * A title or model that the answer does not give is empty.
	 */
	protected Printer printer(int type, String id, String title, String model, TransportType transport) {
		if (rq_pid != null && !rq_pid.isEmpty() && !rq_pid.contains(id))
			return null;
		Printer p = new Printer(type);
		p.id.add(id);
		p.title = title == null ? "" : title;
		p.model = model == null ? "" : model;
		p.owner = new User();
		p.addTransportType(transport);
		return p;
	}

	/** DISCOVER_ERROR with the given type. */
	protected static Result error(ResultType type) {
		Result result = Result.DISCOVER_ERROR;
		result.setType(type);
		return result;
	}

	/** Stops the discovery; the thread then reports its finish. */
	public void destroy() {
		stopped = true;
		interrupt();
		DatagramSocket s = socket;
		if (s != null)
			s.close();
	}

}

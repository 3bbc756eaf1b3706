package com.torrofen.printservice.core;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;

import java.util.Set;

/**
 * A discovery thread. Wi-Fi discoverers report to an IDiscoverHandler under their thread name;
 * the others override run and report to their own callback.
 */
public abstract class Discover extends Thread {

	protected final Context context;
	protected final int timeout;
	protected final IDiscoverHandler handler;
	protected final Set<String> rq_pid;
	protected volatile boolean stopped;

	protected Discover(String name, Context context, int timeout, IDiscoverHandler handler, Set<String> rq_pid) {
		super(name);
		this.context = context;
		this.timeout = timeout;
		this.handler = handler;
		this.rq_pid = rq_pid;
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

	/** Stops the discovery; the thread then reports its finish. */
	public void destroy() {
		stopped = true;
		interrupt();
	}

}

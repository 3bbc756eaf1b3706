/*
 * The print queue. execute() snapshots the pages and queues a task. print() then runs on a pool
 * thread. It calls callback.start, checks for a transport, passes the credentials, and lets the
 * driver wrap the transport's stream. It writes each copy of every page and finishes with OK,
 * CANCEL or an error result. Every path closes the stream and then the transport before calling
 * callback.finish.
 */
package com.torrofen.printservice.core;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The print queue: jobs run one after another on the pool's thread.
 */
public class Spooler extends ThreadPoolExecutor {

	public Spooler(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	public void execute(final Driver driver, Vector<IPage> pages, final int copies, final IPrintCallback callback) {
		// The copy keeps later changes to the caller's Vector out of the queued job.
		final List<IPage> job = new ArrayList<IPage>(pages);
		execute(new Runnable() {
			@Override
			public void run() {
				print(driver, job, copies, callback);
			}
		});
	}

	private void print(Driver driver, List<IPage> pages, int copies, IPrintCallback callback) {
		int printed = 0;
		callback.start();
		Transport transport = driver == null ? null : driver.getTransport();
		OutputStream out = null;
		try {
			if (transport == null) {
				throw new Driver.DriverException("The printer is not set up");
			}
			callback.startingPrintJob();
			transport.setLoginPass(driver.login, driver.password);
			// A copies value of zero or less counts as one copy. For example, 3 pages and 2 copies
			// announce a 6-page job.
			out = driver.startJob(transport.getOutputStream(true), pages.size() * Math.max(copies, 1));
			for (int copy = 0; copy < Math.max(copies, 1); copy++) {
				for (int i = 0; i < pages.size(); i++) {
					callback.preparePage(i);
					// Cancellation is checked before each page, and printPage checks again per
					// band. printed counts pages across all copies, so it can reach 6 while finish
					// reports 3 pages.
					if (callback.needCancel() || !driver.printPage(out, pages.get(i), i, callback)) {
						// The job stream is closed before the transport, so the driver's
						// executable can finish writing into it.
						out.close();
						transport.close();
						callback.finish(Result.CANCEL, pages.size(), printed);
						return;
					}
					printed++;
				}
			}
			callback.finishingPrintJob();
			out.close();
			transport.close();
			callback.finish(Result.OK, pages.size(), printed);
		} catch (Throwable e) {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ce) {
				// the job failed already
			}
			try {
				if (transport != null) {
					transport.close();
				}
			} catch (Exception ce) {
				// the job failed already
			}
			Result result = Result.PRINTING_ERROR;
			// The order matters here. DriverException and the network exceptions are all
			// IOExceptions, so they must be tested before the general ERROR_TRANSPORT case.
			ResultType type = e instanceof OutOfMemoryError ? ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE
					: e instanceof Driver.DriverException ? ResultType.ERROR_DRIVER
					: e instanceof ConnectException || e instanceof NoRouteToHostException || e instanceof UnknownHostException
							|| e instanceof SocketTimeoutException ? ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE
					: e instanceof IOException ? ResultType.ERROR_TRANSPORT : ResultType.ERROR_INTERNAL;
			type.setMessage(e.getMessage());
			result.setType(type);
			callback.finish(result, pages.size(), printed);
		}
	}

}

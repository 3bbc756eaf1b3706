package com.torrofen.printservice.scan;

import android.content.Context;

import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.IDiscoverHandler;

import java.util.Set;

/** Reports each device of the SANE library's backends as a scanner with a sane:// id. */
public class DiscoverSANE extends Discover {

	public DiscoverSANE(Context context, int timeout, IDiscoverHandler handler, Set<String> rq_pid) {
		super("SANE", context, timeout, handler, rq_pid);
	}

	@Override
	protected void discover() throws Exception {
		for (String[] dev : SaneNative.getDevices()) {
			String pid = "sane://" + dev[0] + "|TITLE:" + dev[1] + " " + dev[2] + "|VENDOR:" + dev[1] + "|MODEL:" + dev[2] + "|.scanner";
			// A null or empty requested-id set accepts every device.
			if (!stopped && (rq_pid == null || rq_pid.isEmpty() || rq_pid.contains(pid)))
				handler.printerReceived(SaneNative.printerFromPID(pid));
		}
	}

}

package com.torrofen.printservice.snmp;

import android.content.Context;

import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.IDiscoverHandler;

import java.util.Set;

public class DiscoverSNMP extends Discover {

	private final String userAgent;

	public DiscoverSNMP(Context context, int timeout, String userAgent, IDiscoverHandler handler, Set<String> rq_pid) {
		super("SNMP", context, timeout, handler, rq_pid);
		this.userAgent = userAgent;
	}

}

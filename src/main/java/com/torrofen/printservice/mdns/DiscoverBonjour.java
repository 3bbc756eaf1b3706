package com.torrofen.printservice.mdns;

import android.content.Context;

import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.IDiscoverHandler;

import java.util.Set;

public class DiscoverBonjour extends Discover {

	private final String userAgent;

	public DiscoverBonjour(Context context, int timeout, String userAgent, IDiscoverHandler handler, Set<String> rq_pid) {
		super("Bonjour", context, timeout, handler, rq_pid);
		this.userAgent = userAgent;
	}

}

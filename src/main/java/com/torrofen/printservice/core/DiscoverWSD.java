package com.torrofen.printservice.core;

import android.content.Context;

import java.util.Set;

public class DiscoverWSD extends Discover {

	public DiscoverWSD(Context context, int timeout, IDiscoverHandler handler, Set<String> rq_pid) {
		super("WSD", context, timeout, handler, rq_pid);
	}

}

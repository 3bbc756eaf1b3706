package com.torrofen.printservice.core;

import android.content.Context;

import java.util.Set;

public class DiscoverTPL extends Discover {

	public DiscoverTPL(Context context, int timeout, IDiscoverHandler handler, Set<String> rq_pid) {
		super("TPL", context, timeout, handler, rq_pid);
	}

}

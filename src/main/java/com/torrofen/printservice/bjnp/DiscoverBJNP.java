package com.torrofen.printservice.bjnp;

import android.content.Context;

import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.IDiscoverHandler;

import java.util.Set;

public class DiscoverBJNP extends Discover {

	public DiscoverBJNP(Context context, int timeout, IDiscoverHandler handler, Set<String> rq_pid) {
		super("BJNP", context, timeout, handler, rq_pid);
	}

}

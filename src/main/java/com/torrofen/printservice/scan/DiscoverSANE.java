package com.torrofen.printservice.scan;

import android.content.Context;

import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.IDiscoverHandler;

import java.util.Set;

public class DiscoverSANE extends Discover {

	public DiscoverSANE(Context context, int timeout, IDiscoverHandler handler, Set<String> rq_pid) {
		super("SANE", context, timeout, handler, rq_pid);
	}

}

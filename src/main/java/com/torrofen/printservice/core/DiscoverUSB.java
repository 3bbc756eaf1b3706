package com.torrofen.printservice.core;

import android.content.Context;

import com.torrofen.printservice.IDiscoverCallback;
import com.torrofen.printservice.Result;

import java.util.Set;

public class DiscoverUSB extends Discover {

	private final IDiscoverCallback callback;

	public DiscoverUSB(Context context, int timeout, IDiscoverCallback callback, Set<String> rq_pid) {
		super("USB", context, timeout, null, rq_pid);
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.finish(Result.OK);
	}

}

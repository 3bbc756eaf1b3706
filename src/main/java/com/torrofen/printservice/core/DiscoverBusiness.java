package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrofen.printservice.IDiscoverBusinessCallback;
import com.torrofen.printservice.Result;

public class DiscoverBusiness extends Discover {

	private final SharedPreferences prefs;
	private final String clientId;
	private final String accessCode;
	private final IDiscoverBusinessCallback callback;

	public DiscoverBusiness(Context context, int timeout, SharedPreferences prefs, String clientId, String accessCode,
			IDiscoverBusinessCallback callback) {
		super("Business", context, timeout, null, null);
		this.prefs = prefs;
		this.clientId = clientId;
		this.accessCode = accessCode;
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.finish(Result.OK);
	}

}

package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrofen.printservice.IDiscoverCloudCallback;
import com.torrofen.printservice.Result;

public class DiscoverCloud extends Discover {

	private final SharedPreferences prefs;
	private final String userAgent;
	private final String account;
	private final String refreshToken;
	private final IDiscoverCloudCallback callback;

	public DiscoverCloud(Context context, int timeout, SharedPreferences prefs, String userAgent, String account, String refreshToken,
			IDiscoverCloudCallback callback) {
		super("Cloud", context, timeout, null, null);
		this.prefs = prefs;
		this.userAgent = userAgent;
		this.account = account;
		this.refreshToken = refreshToken;
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.finish(Result.OK);
	}

}

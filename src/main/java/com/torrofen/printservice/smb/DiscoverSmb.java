package com.torrofen.printservice.smb;

import android.content.Context;

import com.torrofen.printservice.IDiscoverSmb;
import com.torrofen.printservice.IDiscoverSmbCallback;
import com.torrofen.printservice.ISmbFile;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Discover;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DiscoverSmb extends Discover implements IDiscoverSmb {

	private final IDiscoverSmbCallback callback;
	/** Names of the places entered, from the network root down to the current one. */
	private final List<String> path = new ArrayList<String>();
	private String login;
	private String password;

	public DiscoverSmb(Context context, int timeout, IDiscoverSmbCallback callback, Set<String> rq_pid) {
		super("SMB", context, timeout, null, rq_pid);
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.start();
		callback.finish(Result.OK);
	}

	@Override
	public synchronized void move(ISmbFile smbFile) {
		path.add(smbFile.getName());
	}

	@Override
	public synchronized void moveUp() {
		if (!path.isEmpty())
			path.remove(path.size() - 1);
	}

	@Override
	public synchronized void login(String login, String password) {
		this.login = login;
		this.password = password;
	}

	@Override
	public synchronized List<String> getPathFilesName() {
		return new ArrayList<String>(path);
	}

}

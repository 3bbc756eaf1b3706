package com.torrofen.printingsdk;

import com.torrofen.printingsdk.SmbFile;

interface IDiscoverSmb {
	void move(in SmbFile smbFile);
	void moveUp();
	void login(String login, String password);
	List<String> getPathFilesName();
}

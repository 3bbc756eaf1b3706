package com.torrofen.printservice;

import java.util.List;

public interface IDiscoverSmb {

	void move(ISmbFile smbFile);

	void moveUp();

	void login(String login, String password);

	List<String> getPathFilesName();

}

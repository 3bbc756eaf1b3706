package com.torrofen.printservice;

import java.util.LinkedHashMap;
import java.util.List;

public interface IFindDriversCallback {

	void start();

	void finish(LinkedHashMap<ITransportType, List<IDriverHandle>> drivers);

}

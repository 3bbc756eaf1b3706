package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

/** A WS-Discovery print service ("wprt://host:port/path"): the job is sent by HTTP POST to the service address. */
public class TransportTypeWRPT extends TransportType {

	public TransportTypeWRPT(String id, String connectionString) {
		super(id, "WRPT", connectionString);
	}

	@Override
	public Transport getInstance() {
		return Transport.upload(connectionString, "http" + connectionString.substring(4));
	}

}

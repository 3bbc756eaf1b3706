package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

/** A printer of the vendor's cloud print service: the job is uploaded by HTTP POST to the connection string's URL. */
public class TransportTypeCloud extends TransportType {

	public TransportTypeCloud(String id, String connectionString) {
		super(id, "CLOUD", connectionString);
	}

	@Override
	public Transport getInstance() {
		return Transport.upload(connectionString, connectionString);
	}

}

package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

/** A printer of the desktop print client: the job is uploaded by HTTP POST to the connection string's URL. */
public class TransportTypePHClient extends TransportType {

	public TransportTypePHClient(String id, String connectionString) {
		super(id, "PHCLIENT", connectionString);
	}

	@Override
	public Transport getInstance() {
		return Transport.upload(connectionString, connectionString);
	}

}

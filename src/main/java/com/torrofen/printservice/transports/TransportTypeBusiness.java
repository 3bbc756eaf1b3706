package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

/** A printer of the vendor's business print service: the job is uploaded by HTTP POST to the connection string's URL. */
public class TransportTypeBusiness extends TransportType {

	public TransportTypeBusiness(String id, String connectionString) {
		super(id, "BUSINESS", connectionString);
	}

	@Override
	public Transport getInstance() {
		return Transport.upload(connectionString, connectionString);
	}

}

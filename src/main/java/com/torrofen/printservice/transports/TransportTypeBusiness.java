package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

import java.io.IOException;
import java.io.OutputStream;

/** A printer of the vendor's business print service: the job is uploaded by HTTP POST to the connection string's URL. */
public class TransportTypeBusiness extends TransportType {

	public TransportTypeBusiness(String id, String connectionString) {
		super(id, "BUSINESS", connectionString);
	}

	@Override
	public Transport getInstance() {
		return new Transport(connectionString) {
			@Override
			protected OutputStream open() throws Exception {
				return new Job(80) {
					@Override
					protected void send(byte[] data) throws IOException {
						post(connectionString, "application/octet-stream", null, data);
					}
				};
			}
		};
	}

}

package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

import java.io.OutputStream;

/** Raw socket printing ("socket://host:9100"). */
public class TransportTypeRAW extends TransportType {

	public TransportTypeRAW(String id, String connectionString) {
		super(id, "RAW", connectionString);
	}

	@Override
	public Transport getInstance() {
		return new Transport(connectionString) {
			@Override
			protected OutputStream open() throws Exception {
				return connect(9100).getOutputStream();
			}
		};
	}

}

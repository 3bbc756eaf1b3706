package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

import java.io.OutputStream;

/** Printing to a "_wprt" service: the job is streamed over TCP to the port the service announced. */
public class TransportTypeWRPT extends TransportType {

	public TransportTypeWRPT(String id, String connectionString) {
		super(id, "WRPT", connectionString);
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

package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

import java.io.IOException;
import java.io.OutputStream;

/** A WS-Discovery print service ("wprt://host:port/path"): the job is sent by HTTP POST to the service address. */
public class TransportTypeWRPT extends TransportType {

	public TransportTypeWRPT(String id, String connectionString) {
		super(id, "WRPT", connectionString);
	}

	@Override
	public Transport getInstance() {
		return new Transport(connectionString) {
			@Override
			protected OutputStream open() throws Exception {
				return new Job(80) {
					@Override
					protected void send(byte[] data) throws IOException {
						post("http" + connectionString.substring(4), "application/octet-stream", null, data);
					}
				};
			}
		};
	}

}

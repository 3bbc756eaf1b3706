package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Canon BJNP ("bjnp://host:8611"): the job goes over TCP in print-data packets, each a 16-byte
 * header ("BJNP", device type 1, command 0x21, 0, sequence number, session 0, payload length) and
 * its payload; the printer answers each with a header of device type 0x81.
 */
public class TransportTypeBJNP extends TransportType {

	private static final int CHUNK = 65536;

	public TransportTypeBJNP(String id, String connectionString) {
		super(id, "BJNP", connectionString);
	}

	@Override
	public Transport getInstance() {
		return new Transport(connectionString) {
			@Override
			protected OutputStream open() throws Exception {
				return new Job(8611) {
					@Override
					protected void send(byte[] data) throws IOException {
						Socket socket = connect(8611);
						try {
							DataOutputStream out = new DataOutputStream(socket.getOutputStream());
							DataInputStream in = new DataInputStream(socket.getInputStream());
							byte[] answer = new byte[16];
							for (int off = 0, seq = 1; off < data.length; off += CHUNK, seq++) {
								int len = Math.min(CHUNK, data.length - off);
								out.writeBytes("BJNP");
								out.writeByte(1);
								out.writeByte(0x21);
								out.writeShort(0);
								out.writeShort(seq);
								out.writeShort(0);
								out.writeInt(len);
								out.write(data, off, len);
								out.flush();
								in.readFully(answer);
								if (answer[0] != 'B' || answer[1] != 'J' || answer[2] != 'N' || answer[3] != 'P' || (answer[4] & 0xff) != 0x81) {
									throw new IOException("BJNP printer refused the data");
								}
								in.skipBytes(((answer[12] & 0xff) << 24) | ((answer[13] & 0xff) << 16) | ((answer[14] & 0xff) << 8) | (answer[15] & 0xff));
							}
						} finally {
							socket.close();
						}
					}
				};
			}
		};
	}

}

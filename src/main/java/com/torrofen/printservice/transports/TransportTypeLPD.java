package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** RFC 1179 line printer daemon protocol ("lpd://host:515/queue"). */
public class TransportTypeLPD extends TransportType {

	public TransportTypeLPD(String id, String connectionString) {
		super(id, "LPD", connectionString);
	}

	@Override
	public Transport getInstance() {
		return new Transport(connectionString) {
			@Override
			protected OutputStream open() throws Exception {
				return new Job(515) {
					@Override
					protected void send(byte[] data) throws IOException {
						String path = uri.getPath();
						String queue = (path == null || path.length() < 2) ? "lp" : path.substring(1);
						String host = "android";
						String file = "A" + String.format("%03d", (int) (System.currentTimeMillis() % 1000)) + host;
						String control = "H" + host + "\nPandroid\nldf" + file + "\nUdf" + file + "\nNjob\n";
						Socket socket = connect(515);
						try {
							OutputStream os = socket.getOutputStream();
							InputStream is = socket.getInputStream();
							command(os, is, "\002" + queue + "\n");
							command(os, is, "\002" + control.length() + " cf" + file + "\n");
							os.write(control.getBytes("US-ASCII"));
							command(os, is, "\0");
							command(os, is, "\003" + data.length + " df" + file + "\n");
							os.write(data);
							command(os, is, "\0");
						} finally {
							socket.close();
						}
					}
				};
			}
		};
	}

	private static void command(OutputStream os, InputStream is, String command) throws IOException {
		os.write(command.getBytes("US-ASCII"));
		os.flush();
		int ack = is.read();
		if (ack != 0) {
			throw new IOException("LPD refused the job (" + ack + ")");
		}
	}

}

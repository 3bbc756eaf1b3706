package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Canon BJNP ("bjnp://host:8611"): a print job is a session. The job details command (0x10, over
 * UDP) opens it and the header of its answer gives the session id; the job then goes over TCP in
 * print-data packets (0x21) under that session, each answered by a header of device type 0x81;
 * the close command (0x11, over UDP) ends the session.
 */
public class TransportTypeBJNP extends TransportType {

	private static final int CHUNK = 65536;
	private static int seq;

	public TransportTypeBJNP(String id, String connectionString) {
		super(id, "BJNP", connectionString);
	}

	/** A printer command's 16-byte header: "BJNP", device type 1, command, 0, sequence number, session id, payload length. */
	public static synchronized byte[] header(int code, int session, int length) {
		return ByteBuffer.allocate(16).put("BJNP".getBytes()).put((byte) 1).put((byte) code).putShort((short) 0)
				.putShort((short) ++seq).putShort((short) session).putInt(length).array();
	}

	/** Checks that answer is the printer's answer to the command code; returns its session id. */
	private static int session(byte[] answer, int code) throws IOException {
		if (answer[0] != 'B' || answer[1] != 'J' || answer[2] != 'N' || answer[3] != 'P' || (answer[4] & 0xff) != 0x81 || answer[5] != code) {
			throw new IOException("BJNP printer refused command 0x" + Integer.toHexString(code));
		}
		return ((answer[10] & 0xff) << 8) | (answer[11] & 0xff);
	}

	/** Sends a command with its payload over UDP and returns the session id of the answer. */
	private static int command(DatagramSocket udp, int code, int session, byte[] payload) throws IOException {
		byte[] packet = ByteBuffer.allocate(16 + payload.length).put(header(code, session, payload.length)).put(payload).array();
		udp.send(new DatagramPacket(packet, packet.length));
		DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
		udp.receive(answer);
		return session(answer.getData(), code);
	}

	/** Puts s into the payload at off as UTF-16BE. */
	private static void put(byte[] payload, int off, String s) {
		for (int i = 0; i < s.length(); i++) {
			payload[off + 2 * i] = (byte) (s.charAt(i) >> 8);
			payload[off + 2 * i + 1] = (byte) s.charAt(i);
		}
	}

	@Override
	public Transport getInstance() {
		return new Transport(connectionString) {
			@Override
			protected OutputStream open() throws Exception {
				return new Job(8611) {
					@Override
					protected void send(byte[] data) throws IOException {
						DatagramSocket udp = new DatagramSocket();
						try {
							udp.setSoTimeout(TIMEOUT);
							udp.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 8611));
							// job details: 8 bytes, then host name, user name (64 bytes each) and job title (256 bytes) in UTF-16BE
							byte[] details = new byte[392];
							put(details, 8, "android");
							put(details, 72, "android");
							put(details, 136, "job");
							int session = command(udp, 0x10, 0, details);
							Socket socket = connect(8611);
							try {
								DataOutputStream out = new DataOutputStream(socket.getOutputStream());
								DataInputStream in = new DataInputStream(socket.getInputStream());
								byte[] answer = new byte[16];
								for (int off = 0; off < data.length; off += CHUNK) {
									int len = Math.min(CHUNK, data.length - off);
									out.write(header(0x21, session, len));
									out.write(data, off, len);
									out.flush();
									in.readFully(answer);
									session(answer, 0x21);
									in.skipBytes(ByteBuffer.wrap(answer).getInt(12));
								}
							} finally {
								socket.close();
							}
							command(udp, 0x11, session, new byte[0]);
						} finally {
							udp.close();
						}
					}
				};
			}
		};
	}

}

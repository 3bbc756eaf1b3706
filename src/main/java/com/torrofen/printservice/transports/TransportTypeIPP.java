package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Internet Printing Protocol: a Print-Job request over HTTP ("ipp://host:631/path"). */
public class TransportTypeIPP extends TransportType {

	private final String userAgent;

	public TransportTypeIPP(String id, String connectionString, String userAgent) {
		super(id, "IPP", connectionString);
		this.userAgent = userAgent;
	}

	@Override
	public Transport getInstance() {
		return new Transport(connectionString) {
			@Override
			protected OutputStream open() throws Exception {
				return new Job(631) {
					@Override
					protected void send(byte[] data) throws IOException {
						String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
						String url = "http://" + uri.getHost() + ":" + (uri.getPort() > 0 ? uri.getPort() : 631) + path;
						byte[] answer = post(url, "application/ipp", userAgent, request(url.replaceFirst("^http", "ipp"), data));
						int status = answer.length >= 4 ? ((answer[2] & 0xff) << 8) | (answer[3] & 0xff) : 0xffff;
						if (status >= 0x0100) {
							throw new IOException("IPP status 0x" + Integer.toHexString(status));
						}
					}
				};
			}
		};
	}

	private static byte[] request(String printerUri, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0x0101);
		out.writeShort(0x0002);
		out.writeInt(1);
		out.writeByte(0x01);
		attribute(out, 0x47, "attributes-charset", "utf-8");
		attribute(out, 0x48, "attributes-natural-language", "en");
		attribute(out, 0x45, "printer-uri", printerUri);
		attribute(out, 0x42, "requesting-user-name", "android");
		attribute(out, 0x42, "job-name", "job");
		attribute(out, 0x49, "document-format", "application/octet-stream");
		out.writeByte(0x03);
		out.write(data);
		return bytes.toByteArray();
	}

	private static void attribute(DataOutputStream out, int tag, String name, String value) throws IOException {
		byte[] v = value.getBytes("UTF-8");
		out.writeByte(tag);
		out.writeShort(name.length());
		out.writeBytes(name);
		out.writeShort(v.length);
		out.write(v);
	}

}

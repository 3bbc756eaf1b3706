package com.torrofen.printservice.core;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;

/**
 * One connection to a printer. getOutputStream opens it (again when asked to), close ends the job.
 */
public abstract class Transport {

	protected static final int TIMEOUT = 15000;

	public final URI uri;
	private OutputStream out;
	/** The printer owner's credentials; HTTP requests carry them (Basic authentication) when given. */
	private String login, password;

	protected Transport(String connectionString) {
		uri = URI.create(connectionString);
	}

	public OutputStream getOutputStream(boolean reopen) throws Exception {
		if (reopen || out == null) {
			close();
			out = open();
		}
		return out;
	}

	public void close() throws Exception {
		OutputStream o = out;
		out = null;
		if (o != null) {
			o.close();
		}
	}

	protected abstract OutputStream open() throws Exception;

	public void setLoginPass(String login, String password) {
		this.login = login;
		this.password = password;
	}

	protected Socket connect(int defaultPort) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : defaultPort), TIMEOUT);
		socket.setSoTimeout(TIMEOUT);
		return socket;
	}

	/** A transport that uploads the whole job by HTTP POST to url. */
	public static Transport upload(String connectionString, final String url) {
		return new Transport(connectionString) {
			@Override
			protected OutputStream open() throws Exception {
				return new Job(80) {
					@Override
					protected void send(byte[] data) throws IOException {
						post(url, "application/octet-stream", null, data);
					}
				};
			}
		};
	}

	/** Sends body by HTTP POST and returns the answer; an answer other than 200 throws. */
	protected byte[] post(String url, String contentType, String userAgent, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT * 4);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", contentType);
			if (userAgent != null) {
				c.setRequestProperty("User-Agent", userAgent);
			}
			if (login != null) {
				c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((login + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			}
			c.setFixedLengthStreamingMode(body.length);
			OutputStream os = c.getOutputStream();
			os.write(body);
			os.close();
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
			}
			InputStream is = c.getInputStream();
			byte[] answer = Utils.readAll(is);
			is.close();
			return answer;
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Collects a whole job and sends it on close. An empty job only checks that the printer's port
	 * answers.
	 */
	protected abstract class Job extends ByteArrayOutputStream {

		private final int defaultPort;
		private boolean closed;

		protected Job(int defaultPort) {
			this.defaultPort = defaultPort;
		}

		protected abstract void send(byte[] data) throws IOException;

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			if (size() > 0) {
				send(toByteArray());
			} else {
				connect(defaultPort).close();
			}
		}
	}

}

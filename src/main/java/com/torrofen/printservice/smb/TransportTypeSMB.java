/*
 * Prints to an SMB printer share by writing each job as a new file on the share, with the login
 * that discovery passed in. The send method opens an SmbFile under the share path, writes the
 * bytes it is given and closes the file.
 */
package com.torrofen.printservice.smb;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

import java.io.IOException;
import java.io.OutputStream;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/** Printing to a shared printer ("smb://server/share/"): the job is written as a file on the printer share. */
public class TransportTypeSMB extends TransportType {

	private final NtlmPasswordAuthentication auth;

	public TransportTypeSMB(String id, String connectionString, NtlmPasswordAuthentication auth) {
		super(id, "SMB", connectionString);
		this.auth = auth;
	}

	@Override
	public Transport getInstance() {
		return new Transport(connectionString) {
			@Override
			protected OutputStream open() throws Exception {
				return new Job(445) {
					@Override
					protected void send(byte[] data) throws IOException {
						// The name is "job" followed by the current millisecond count, appended to
						// a connection string ending in "/", so the file lands inside the share.
						OutputStream os = new SmbFile(connectionString + "job" + System.currentTimeMillis(), auth).getOutputStream();
						try {
							os.write(data);
						} finally {
							// Runs even when the write fails, so the share file is always closed.
							os.close();
						}
					}
				};
			}
		};
	}

}

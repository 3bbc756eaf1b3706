package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.DiscoverWSD;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WS-Print to a WSD print service ("wprt://host:port/path", its address): CreatePrintJob, whose
 * answer gives the job id, then SendDocument for that job with the document attached (MTOM/XOP).
 */
public class TransportTypeWRPT extends TransportType {

	private static final String ACTION = "http://schemas.microsoft.com/windows/2006/08/wdp/print/";
	private static final Pattern JOB_ID = Pattern.compile("<(?:\\w+:)?JobId>\\s*(\\d+)\\s*<");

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
						String url = "http" + connectionString.substring(4);
						byte[] created = post(url, "application/soap+xml; charset=utf-8", null, DiscoverWSD.envelope(url, ACTION + "CreatePrintJob",
								"<wprt:CreatePrintJobRequest><wprt:PrintTicket><wprt:JobDescription><wprt:JobName>job</wprt:JobName>"
										+ "<wprt:JobOriginatingUserName>android</wprt:JobOriginatingUserName></wprt:JobDescription></wprt:PrintTicket>"
										+ "</wprt:CreatePrintJobRequest>").getBytes("UTF-8"));
						Matcher job = JOB_ID.matcher(new String(created, "UTF-8"));
						if (!job.find()) {
							throw new IOException("The WSD printer gave no job id");
						}
						String envelope = DiscoverWSD.envelope(url, ACTION + "SendDocument", "<wprt:SendDocumentRequest><wprt:JobId>" + job.group(1)
								+ "</wprt:JobId><wprt:DocumentDescription><wprt:DocumentId>1</wprt:DocumentId><wprt:Format>unknown</wprt:Format>"
								+ "</wprt:DocumentDescription><wprt:LastDocument>true</wprt:LastDocument><wprt:DocumentData"
								+ " xmlns:xmlmime=\"http://www.w3.org/2004/11/xmlmime\" xmlmime:contentType=\"application/octet-stream\">"
								+ "<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:document\"/></wprt:DocumentData>"
								+ "</wprt:SendDocumentRequest>");
						String boundary = "MIME_boundary_" + UUID.randomUUID();
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						body.write(("--" + boundary + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"\r\n"
								+ "Content-ID: <envelope>\r\n\r\n" + envelope + "\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\n"
								+ "Content-Transfer-Encoding: binary\r\nContent-ID: <document>\r\n\r\n").getBytes("UTF-8"));
						body.write(data);
						body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
						post(url, "multipart/related; type=\"application/xop+xml\"; boundary=\"" + boundary
								+ "\"; start=\"<envelope>\"; start-info=\"application/soap+xml\"", null, body.toByteArray());
					}
				};
			}
		};
	}

}

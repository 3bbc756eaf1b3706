/*
 * Stand-in for a network printer (not a real device), on 127.0.0.1 only, with one identity
 * (host "standin", name "Stand-in Printer"). It answers discovery by SNMP (161), BJNP (UDP 8611),
 * DNS-SD (5353: IPP, PDL-datastream, LPD and desktop client services), WS-Discovery (3702, metadata over HTTP
 * 631) and the TPL text probe (UDP 9100), and takes jobs over RAW (9100), LPD (515, queue "lp"),
 * IPP (631 /ipp/print), BJNP (TCP 8611, in a session opened and closed over UDP), WRPT (WS-Print:
 * CreatePrintJob, then SendDocument with the document attached, at 631 /wsd/print) and the desktop
 * client (631 /phclient); it refuses print data outside those exchanges.
 * Each job's document bytes are saved as NNN-TRANSPORT.ext in the jobs folder (.ppm/.pgm/.png/.pdf
 * when the bytes are such a file, else .prn); an Apple raster (URF) job is decoded, each page saved
 * as a .ppm image. Its model can be another, or none (answers then name no model).
 * Run: NetworkPrinter [jobsDir]  (default printer-jobs); needs root for the ports below 1024.
 */
package stubs.printer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkPrinter {

	public static final String HOST = "standin", NAME = "Stand-in Printer", MODEL = "HP LaserJet Pro M404";
	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	private static final String SOAP = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
			+ " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
			+ " xmlns:p=\"http://schemas.xmlsoap.org/ws/2006/02/devprof\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\""
			+ " xmlns:wscn=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\"><s:Body>";
	/** DNS-SD services: type, port, TXT "rp". */
	private static final String[][] SERVICES = { { "_ipp._tcp.local.", "631", "ipp/print" }, { "_pdl-datastream._tcp.local.", "9100", "" },
			{ "_printer._tcp.local.", "515", "lp" }, { "_printhand._tcp.local.", "631", "phclient" } };

	interface Udp {
		byte[] answer(byte[] q) throws Exception;
	}

	interface Tcp {
		byte[] job(Socket s, DataInputStream in, OutputStream out) throws Exception;
	}

	private final File dir;
	private final String model;
	private final List<Closeable> open = new ArrayList<Closeable>();
	/** Open BJNP sessions and the data each has received; open WS-Print jobs. */
	private final Map<Integer, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();
	private final Set<Integer> wsdJobs = ConcurrentHashMap.newKeySet();
	private final AtomicInteger ids = new AtomicInteger();
	private final List<File> jobs = new ArrayList<File>();
	private HttpServer http;
	private Snmp snmp;

	public NetworkPrinter(File dir) {
		this(dir, MODEL);
	}

	public NetworkPrinter(File dir, String model) {
		this.dir = dir;
		this.model = model;
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "printer-jobs");
		new NetworkPrinter(dir).start();
		System.out.println("stand-in printer on 127.0.0.1, jobs in " + dir.getAbsolutePath());
		Thread.sleep(Long.MAX_VALUE);
	}

	public synchronized void start() throws Exception {
		dir.mkdirs();
		tcp(9100, "RAW", (s, in, out) -> in.readAllBytes());
		tcp(515, "LPD", this::lpd);
		tcp(8611, "BJNP", this::bjnp);
		udp(9100, q -> new String(q, StandardCharsets.US_ASCII).startsWith("TPL DISCOVER")
				? ("host=" + HOST + "\nname=" + NAME + (model == null ? "" : "\nmodel=" + model) + "\nqueue=lp\n").getBytes(StandardCharsets.UTF_8) : null);
		udp(8611, this::bjnpUdp);
		udp(5353, this::mdns);
		udp(3702, q -> new String(q, StandardCharsets.UTF_8).contains("Probe>") ? (SOAP.replace("<s:Body>", "<s:Header><a:Action>"
				+ "http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action></s:Header><s:Body>") + "<d:ProbeMatches><d:ProbeMatch>"
				+ "<a:EndpointReference><a:Address>urn:uuid:" + HOST + "</a:Address></a:EndpointReference><d:Types>wprt:PrintDeviceType</d:Types>"
				+ "<d:XAddrs>http://127.0.0.1:631/wsd</d:XAddrs></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8) : null);
		http = HttpServer.create(new InetSocketAddress(LOCAL, 631), 16);
		http.createContext("/", this::http);
		http.start();
		snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(LOCAL, 161)));
		snmp.addCommandResponder(new CommandResponder() {
			@Override
			public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
				snmp(e);
			}
		});
		snmp.listen();
	}

	public synchronized void stop() throws Exception {
		for (Closeable c : open)
			c.close();
		open.clear();
		if (http != null)
			http.stop(0);
		if (snmp != null)
			snmp.close();
		http = null;
		snmp = null;
	}

	/** Waits up to 10 s until the n-th job (from 1) since the start of this object is saved, and returns its file. */
	public File awaitJob(int n) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			synchronized (jobs) {
				if (jobs.size() >= n)
					return jobs.get(n - 1);
			}
			Thread.sleep(100);
		}
		return null;
	}

	private void save(String transport, byte[] data) throws IOException {
		String head = new String(data, 0, Math.min(8, data.length), StandardCharsets.ISO_8859_1);
		if (head.equals("UNIRAST\0")) {
			for (byte[] page : urfPages(data))
				save(transport, page);
			return;
		}
		String ext = head.startsWith("P6") ? "ppm" : head.startsWith("P5") ? "pgm" : head.startsWith("\u0089PNG") ? "png" : head.startsWith("%PDF") ? "pdf" : "prn";
		synchronized (jobs) {
			File f = new File(dir, String.format("%03d-%s.%s", jobs.size() + 1, transport, ext));
			Files.write(f.toPath(), data);
			jobs.add(f);
		}
	}

	/**
	 * The pages of an Apple raster job of 24-bit sRGB pages as binary PPM images: after the file header
	 * ("UNIRAST", page count) each page has a 32-byte header (width at 12, height at 16) and its lines,
	 * each a repeat count (less one) and runs: 0-127 repeat the next pixel that many times and once
	 * more, 129-255 give 257 less that many literal pixels, 128 fills the rest of the line with white.
	 */
	public static List<byte[]> urfPages(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 8, data.length - 8));
		List<byte[]> pages = new ArrayList<>();
		for (int n = in.readInt(); n > 0; n--) {
			byte[] h = new byte[32];
			in.readFully(h);
			ByteBuffer header = ByteBuffer.wrap(h);
			int width = header.getInt(12), height = header.getInt(16);
			if (h[0] != 24 || h[1] != 1)
				throw new IOException("not 24-bit sRGB");
			ByteArrayOutputStream ppm = new ByteArrayOutputStream();
			ppm.writeBytes(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
			for (int y = 0; y < height;) {
				int repeat = in.readUnsignedByte() + 1;
				byte[] line = new byte[width * 3];
				for (int x = 0; x < width;) {
					int c = in.readUnsignedByte();
					if (c == 128) {
						Arrays.fill(line, x * 3, line.length, (byte) 255);
						x = width;
					} else if (c < 128) {
						in.readFully(line, x * 3, 3);
						for (int i = 1; i <= c; i++)
							System.arraycopy(line, x * 3, line, (x + i) * 3, 3);
						x += c + 1;
					} else {
						in.readFully(line, x * 3, (257 - c) * 3);
						x += 257 - c;
					}
				}
				for (; repeat > 0 && y < height; repeat--, y++)
					ppm.writeBytes(line);
			}
			pages.add(ppm.toByteArray());
		}
		return pages;
	}

	private synchronized <T extends Closeable> T keep(T c) {
		open.add(c);
		return c;
	}

	private void tcp(int port, String name, Tcp handler) throws IOException {
		ServerSocket server = keep(new ServerSocket());
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(LOCAL, port));
		daemon(() -> {
			while (!server.isClosed()) {
				Socket s = server.accept();
				daemon(() -> {
					try (Socket c = s) {
						byte[] job = handler.job(c, new DataInputStream(c.getInputStream()), c.getOutputStream());
						if (job != null)
							save(name, job);
					}
				});
			}
		});
	}

	private void udp(int port, Udp handler) throws IOException {
		DatagramSocket socket = keep(new DatagramSocket(new InetSocketAddress(LOCAL, port)));
		daemon(() -> {
			byte[] buf = new byte[65536];
			while (!socket.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				byte[] a = handler.answer(Arrays.copyOf(buf, p.getLength()));
				if (a != null)
					socket.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
			}
		});
	}

	interface Body {
		void run() throws Exception;
	}

	private static void daemon(Body body) {
		Thread t = new Thread(() -> {
			try {
				body.run();
			} catch (Exception e) {
				// a closed socket ends the server
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** RFC 1179: a receive-job command, then control and data files, each acknowledged by a zero byte. */
	private byte[] lpd(Socket s, DataInputStream in, OutputStream out) throws Exception {
		for (int cmd; (cmd = in.read()) >= 0;) {
			String line = readLine(in);
			out.write(0);
			if (cmd == 2 || cmd == 3) {
				if (!line.contains(" "))
					continue;
				byte[] file = new byte[Integer.parseInt(line.substring(0, line.indexOf(' ')))];
				in.readFully(file);
				in.read();
				if (cmd == 3)
					save("LPD", file);
				out.write(0);
			}
		}
		return null;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				throw new EOFException();
			b.append((char) c);
		}
		return b.toString();
	}

	private static byte[] bjnpHeader(byte[] q, int payload) {
		return ByteBuffer.allocate(16 + payload).put(q, 0, 4).put((byte) 0x81).put(q[5]).put(q, 6, 6).putInt(payload).array();
	}

	/**
	 * TCP print data (command 0x21) of an open session: each packet is acknowledged by a header of
	 * device type 0x81. Any other packet closes the connection unanswered.
	 */
	private byte[] bjnp(Socket s, DataInputStream in, OutputStream out) throws Exception {
		byte[] h = new byte[16];
		while (true) {
			try {
				in.readFully(h);
			} catch (EOFException e) {
				return null;
			}
			ByteArrayOutputStream job = sessions.get(ByteBuffer.wrap(h).getShort(10) & 0xffff);
			if (h[4] != 1 || h[5] != 0x21 || job == null)
				return null;
			byte[] data = new byte[ByteBuffer.wrap(h).getInt(12)];
			in.readFully(data);
			job.write(data);
			out.write(bjnpHeader(h, 0));
		}
	}

	/** UDP commands: discover (0x01), device id (0x30), job details (0x10: opens a session) and close (0x11: saves its job). */
	private byte[] bjnpUdp(byte[] q) throws IOException {
		if (q.length < 16 || q[4] != 1)
			return null;
		if (q[5] == 0x10) {
			int session = ids.incrementAndGet() & 0xffff;
			sessions.put(session, new ByteArrayOutputStream());
			return ByteBuffer.wrap(bjnpHeader(q, 0)).putShort(10, (short) session).array();
		}
		if (q[5] == 0x11) {
			ByteArrayOutputStream job = sessions.remove(ByteBuffer.wrap(q).getShort(10) & 0xffff);
			if (job == null)
				return null;
			if (job.size() > 0)
				save("BJNP", job.toByteArray());
			return bjnpHeader(q, 0);
		}
		if (q[5] == 0x01)
			return ByteBuffer.wrap(bjnpHeader(q, 16)).position(16).put(new byte[] { 0, 1, 8, 0, 6, 4, 2, 0, 0, 0, 0, 1, 127, 0, 0, 1 }).array();
		if (q[5] != 0x30)
			return null;
		byte[] id = ("MFG:Stand-in;CMD:PPM;" + (model == null ? "" : "MDL:" + model + ";") + "DES:" + NAME + ";").getBytes(StandardCharsets.US_ASCII);
		return ByteBuffer.wrap(bjnpHeader(q, id.length + 2)).position(16).putShort((short) (id.length + 2)).put(id).array();
	}

	private void snmp(CommandResponderEvent<?> e) {
		PDU r = (PDU) e.getPDU().clone();
		r.setType(PDU.RESPONSE);
		for (VariableBinding vb : r.getVariableBindings()) {
			String oid = vb.getOid().toDottedString();
			vb.setVariable(new OctetString(oid.equals("1.3.6.1.2.1.1.5.0") ? HOST : oid.equals("1.3.6.1.2.1.25.3.2.1.3.1") ? (model == null ? "" : model)
					: oid.equals("1.3.6.1.2.1.43.5.1.1.16.1") ? NAME : ""));
		}
		try {
			e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(), e.getSecurityName(), e.getSecurityLevel(),
					r, e.getMaxSizeResponsePDU(), e.getStateReference(), new StatusInformation());
			e.setProcessed(true);
		} catch (Exception x) {
			// the asker is gone
		}
	}

	private static void name(ByteArrayOutputStream out, String name) {
		for (String label : name.split("\\.")) {
			byte[] b = label.getBytes(StandardCharsets.UTF_8);
			out.write(b.length);
			out.write(b, 0, b.length);
		}
		out.write(0);
	}

	private static void record(ByteArrayOutputStream out, String name, int type, byte[] data) {
		name(out, name);
		out.write(ByteBuffer.allocate(10).putShort((short) type).putShort((short) 1).putInt(120).putShort((short) data.length).array(), 0, 10);
		out.write(data, 0, data.length);
	}

	/** DNS-SD: answers the PTR questions for its services with PTR, SRV, TXT and A records. */
	private byte[] mdns(byte[] q) {
		ByteBuffer b = ByteBuffer.wrap(q);
		int questions = b.getShort(4) & 0xffff, answers = 0;
		b.position(12);
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		for (int i = 0; i < questions; i++) {
			StringBuilder n = new StringBuilder();
			for (int len; (len = b.get() & 0xff) != 0;) {
				byte[] label = new byte[len];
				b.get(label);
				n.append(new String(label, StandardCharsets.UTF_8)).append('.');
			}
			int type = b.getShort();
			b.getShort();
			for (String[] s : SERVICES) {
				if (s[0].equals(n.toString()) && (type == 12 || type == 255)) {
					String instance = NAME + "." + s[0];
					ByteArrayOutputStream d = new ByteArrayOutputStream();
					name(d, instance);
					record(rec, s[0], 12, d.toByteArray());
					d.reset();
					d.write(ByteBuffer.allocate(6).putShort((short) 0).putShort((short) 0).putShort((short) Integer.parseInt(s[1])).array(), 0, 6);
					name(d, HOST + ".local.");
					record(rec, instance, 33, d.toByteArray());
					d.reset();
					for (String t : model == null ? new String[] { "rp=" + s[2] } : new String[] { "rp=" + s[2], "ty=" + model }) {
						d.write(t.length());
						d.write(t.getBytes(StandardCharsets.UTF_8), 0, t.length());
					}
					record(rec, instance, 16, d.toByteArray());
					record(rec, HOST + ".local.", 1, new byte[] { 127, 0, 0, 1 });
					answers += 4;
				}
			}
		}
		if (answers == 0)
			return null;
		ByteBuffer h = ByteBuffer.allocate(12).putShort(b.getShort(0)).putShort((short) 0x8400).putShort((short) 0).putShort((short) answers);
		byte[] head = h.putInt(0).array();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head, 0, 12);
		out.write(rec.toByteArray(), 0, rec.size());
		return out.toByteArray();
	}

	/**
	 * WS-Print: CreatePrintJob opens a job and answers its id; SendDocument for an open job, as
	 * MTOM/XOP with the document in the part that its xop:Include names, prints it. Anything else is
	 * refused (null).
	 */
	private byte[] wsPrint(String contentType, byte[] body) throws IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String response = "<s:Header><a:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/%1$sResponse</a:Action></s:Header><s:Body>"
				+ "<wprt:%1$sResponse><wprt:JobId>%2$d</wprt:JobId></wprt:%1$sResponse></s:Body></s:Envelope>";
		if (contentType.startsWith("application/soap+xml") && text.contains("CreatePrintJobRequest>")) {
			int job = ids.incrementAndGet();
			wsdJobs.add(job);
			return SOAP.replace("<s:Body>", String.format(response, "CreatePrintJob", job)).getBytes(StandardCharsets.UTF_8);
		}
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		if (!contentType.startsWith("multipart/related") || !boundary.find())
			return null;
		Map<String, String> parts = new HashMap<>();
		String root = null;
		for (String part : text.split("\r\n--" + Pattern.quote(boundary.group(1)))) {
			int blank = part.indexOf("\r\n\r\n");
			Matcher id = Pattern.compile("(?i)Content-ID:\\s*<([^>]*)>").matcher(part);
			if (blank > 0 && id.find() && id.start() < blank) {
				parts.put(id.group(1), part.substring(blank + 4));
				root = root == null ? part.substring(blank + 4) : root;
			}
		}
		Matcher job = Pattern.compile("SendDocumentRequest>.*<(?:\\w+:)?JobId>(\\d+)<.*<(?:\\w+:)?Include [^>]*href=\"cid:([^\"]+)\"", Pattern.DOTALL)
				.matcher(String.valueOf(root));
		if (!job.find() || !wsdJobs.remove(Integer.parseInt(job.group(1))) || !parts.containsKey(job.group(2)))
			return null;
		save("WRPT", parts.get(job.group(2)).getBytes(StandardCharsets.ISO_8859_1));
		return SOAP.replace("<s:Body>", String.format(response, "SendDocument", Integer.parseInt(job.group(1))))
				.getBytes(StandardCharsets.UTF_8);
	}

	private void http(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes(), answer = new byte[0];
		if (path.equals("/ipp/print")) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			in.skipBytes(4);
			int requestId = in.readInt();
			for (int tag; (tag = in.read()) != 3;) {
				if (tag < 0)
					throw new EOFException();
				if (tag >= 0x10) {
					in.skipBytes(in.readUnsignedShort());
					in.skipBytes(in.readUnsignedShort());
				}
			}
			save("IPP", in.readAllBytes());
			ex.getResponseHeaders().set("Content-Type", "application/ipp");
			answer = ByteBuffer.allocate(9).putShort((short) 0x0101).putShort((short) 0).putInt(requestId).put((byte) 3).array();
		} else if (path.equals("/wsd")) {
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml");
			answer = (SOAP + "<p:ThisModel><p:Manufacturer>Stand-in</p:Manufacturer>" + (model == null ? "" : "<p:ModelName>" + model + "</p:ModelName>")
					+ "</p:ThisModel><p:ThisDevice><p:FriendlyName>" + NAME + "</p:FriendlyName></p:ThisDevice><p:Relationship><p:Hosted><a:EndpointReference>"
					+ "<a:Address>http://127.0.0.1:631/wsd/scan</a:Address></a:EndpointReference><p:Types>wscn:ScannerServiceType</p:Types></p:Hosted>"
					+ "<p:Hosted><a:EndpointReference><a:Address>http://127.0.0.1:631/wsd/print</a:Address></a:EndpointReference>"
					+ "<p:Types>wprt:PrinterServiceType</p:Types></p:Hosted></p:Relationship></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/wsd/print") && (answer = wsPrint(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), body)) != null) {
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml");
		} else if (path.equals("/phclient")) {
			save("PHCLIENT", body);
		} else if (path.equals("/wsd/print")) {
			ex.sendResponseHeaders(400, -1);
			return;
		} else {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		if (answer.length > 0)
			ex.getResponseBody().write(answer);
		ex.close();
	}

}

/*
 * Finds network printers by multicast DNS. discover sends one packet that holds a PTR question for
 * each service type. answer parses each reply into maps of PTR, SRV, TXT and A data keyed by name,
 * then joins them. Each PTR instance that has an SRV record becomes one reported printer, and the
 * service type it came under picks its transport class and URL scheme.
 */
package com.torrofen.printservice.mdns;

import android.content.Context;

import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.IDiscoverHandler;
import com.torrofen.printservice.core.TransportType;
import com.torrofen.printservice.transports.TransportTypeIPP;
import com.torrofen.printservice.transports.TransportTypeLPD;
import com.torrofen.printservice.transports.TransportTypePHClient;
import com.torrofen.printservice.transports.TransportTypeRAW;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * DNS-SD: one query (port 5353, answered by unicast) for the PTR records of the printer services;
 * the SRV, TXT and A records of each answer give the transport (TXT "rp" is the path or queue,
 * "ty" the model).
 */
public class DiscoverBonjour extends Discover {

	/**
	 * Names end in a dot to match what name() builds; the array length fills a single header byte,
	 * so it must stay under 256.
	 */
	private static final String[] SERVICES = { "_ipp._tcp.local.", "_pdl-datastream._tcp.local.", "_printer._tcp.local.", "_printhand._tcp.local." };

	private final String userAgent;

	public DiscoverBonjour(Context context, int timeout, String userAgent, IDiscoverHandler handler, Set<String> rq_pid) {
		super("Bonjour", context, timeout, handler, rq_pid);
		this.userAgent = userAgent;
	}

	@Override
	protected void discover() throws Exception {
		ByteArrayOutputStream q = new ByteArrayOutputStream();
		q.write(new byte[] { 0, 0, 0, 0, 0, (byte) SERVICES.length, 0, 0, 0, 0, 0, 0 });
		for (String service : SERVICES) {
			// split drops the trailing empty label, so "_ipp._tcp.local." gives three labels, each
			// written as a length byte followed by its bytes.
			for (String label : service.split("\\.")) {
				q.write(label.length());
				q.write(label.getBytes("UTF-8"));
			}
			// Root terminator, type 12 (PTR), then class 1 with its top bit set, which asks for a
			// unicast answer.
			q.write(new byte[] { 0, 0, 12, (byte) 0x80, 1 });
		}
		exchange("224.0.0.251", 5353, q.toByteArray());
	}

	@Override
	protected void answer(DatagramSocket socket, InetAddress from, byte[] data) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(data);
		// Buffer.position(int): API 19 has no ByteBuffer one
		((Buffer) b).position(4);
		// Skips id and flags; the answer, authority and additional counts are summed because
		// records in every section are read the same way.
		int questions = b.getShort() & 0xffff, records = (b.getShort() & 0xffff) + (b.getShort() & 0xffff) + (b.getShort() & 0xffff);
		for (int i = 0; i < questions; i++) {
			name(b);
			((Buffer) b).position(b.position() + 4);
		}
		Map<String, String> ptr = new HashMap<String, String>(), host = new HashMap<String, String>(), ip = new HashMap<String, String>();
		Map<String, Integer> port = new HashMap<String, Integer>();
		Map<String, Map<String, String>> txt = new HashMap<String, Map<String, String>>();
		for (int i = 0; i < records; i++) {
			String owner = name(b);
			// The absolute getInt four bytes past the class start reads the last two TTL bytes
			// plus RDLENGTH, and the mask keeps RDLENGTH.
			int type = b.getShort(), length = (b.getInt(b.position() + 4) & 0xffff);
			((Buffer) b).position(b.position() + 8);
			// end lets every branch, unknown types included, resume at the next record however
			// much data it read.
			int end = b.position() + length;
			if (type == 12) {
				ptr.put(name(b), owner);
			} else if (type == 33) {
				((Buffer) b).position(b.position() + 4);
				port.put(owner, b.getShort() & 0xffff);
				host.put(owner, name(b));
			} else if (type == 16) {
				Map<String, String> m = new HashMap<String, String>();
				while (b.position() < end) {
					// TXT data is a run of length-prefixed strings split at the first '='; keys
					// are lower-cased and a bare key gets "".
					byte[] s = new byte[b.get() & 0xff];
					b.get(s);
					String[] kv = new String(s, "UTF-8").split("=", 2);
					m.put(kv[0].toLowerCase(), kv.length > 1 ? kv[1] : "");
				}
				txt.put(owner, m);
			} else if (type == 1 && length == 4) {
				ip.put(owner, InetAddress.getByAddress(new byte[] { b.get(), b.get(), b.get(), b.get() }).getHostAddress());
			}
			((Buffer) b).position(end);
		}
		for (Map.Entry<String, String> e : ptr.entrySet()) {
			String instance = e.getKey(), target = host.get(instance);
			if (target == null)
				continue;
			Map<String, String> t = txt.containsKey(instance) ? txt.get(instance) : new HashMap<String, String>();
			String address = ip.containsKey(target) ? ip.get(target) : from.getHostAddress();
			String rp = t.containsKey("rp") ? t.get("rp") : "";
			String id = target.substring(0, target.indexOf('.')) + "_" + instance;
			String base = "://" + address + ":" + port.get(instance) + "/";
			TransportType transport;
			// Raw socket URLs drop the trailing slash, and the last branch takes the fourth
			// service type.
			if (e.getValue().startsWith("_ipp."))
				transport = new TransportTypeIPP(id, "ipp" + base + rp, userAgent);
			else if (e.getValue().startsWith("_pdl-datastream."))
				transport = new TransportTypeRAW(id, "socket" + base.substring(0, base.length() - 1));
			else if (e.getValue().startsWith("_printer."))
				transport = new TransportTypeLPD(id, "lpd" + base + rp);
			else
				transport = new TransportTypePHClient(id, "http" + base + rp);
			// The display name is the instance up to its first "._", e.g. "Office"; ty may be
			// null.
			report(id, instance.substring(0, instance.indexOf("._")), t.get("ty"), transport);
		}
	}

	/** Reads a domain name, following compression pointers. */
	private static String name(ByteBuffer b) throws Exception {
		StringBuilder s = new StringBuilder();
		int back = -1;
		// A length of 0xC0 or more is a pointer: its low six bits and the next byte form an offset
		// (C0 0C is offset 12), and back keeps the spot after the first pointer.
		for (int len; (len = b.get() & 0xff) != 0;) {
			if (len >= 0xc0) {
				int to = ((len & 0x3f) << 8) | (b.get() & 0xff);
				if (back < 0)
					back = b.position();
				((Buffer) b).position(to);
			} else {
				byte[] label = new byte[len];
				b.get(label);
				s.append(new String(label, "UTF-8")).append('.');
			}
		}
		// Returns to just past the first pointer, so the caller goes on right after the name.
		if (back >= 0)
			((Buffer) b).position(back);
		return s.toString();
	}

}

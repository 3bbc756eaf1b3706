/*
 * Discovers print servers over UDP. discover() broadcasts a single text probe through exchange.
 * Each reply goes to answer(), which parses its key=value lines and ignores replies that lack name
 * or queue. Each remaining server is reported with an LPD transport to the sender's address on
 * port 515.
 */
package com.torrofen.printservice.core;

import android.content.Context;

import com.torrofen.printservice.transports.TransportTypeLPD;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Print servers answering the text probe "TPL DISCOVER" on UDP port 9100 with "key=value" lines
 * (host, name, model, queue); each is reported with its LPD queue.
 */
public class DiscoverTPL extends Discover {

	public DiscoverTPL(Context context, int timeout, IDiscoverHandler handler, Set<String> rq_pid) {
		super("TPL", context, timeout, handler, rq_pid);
	}

	@Override
	protected void discover() throws Exception {
		exchange("255.255.255.255", 9100, "TPL DISCOVER\n".getBytes("US-ASCII"));
	}

	@Override
	protected void answer(DatagramSocket socket, InetAddress from, byte[] data) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		for (String line : new String(data, "UTF-8").split("\n")) {
			// The limit of 2 keeps any further '=' in the value. Lines without '=' are skipped,
			// and a repeated key keeps its last value.
			String[] kv = line.split("=", 2);
			if (kv.length == 2)
				m.put(kv[0].trim(), kv[1].trim());
		}
		if (!m.containsKey("name") || !m.containsKey("queue"))
			return;
		String ip = from.getHostAddress();
		// Without a host key, the sender's IP stands in for it in the id. The model may be null.
		String id = (m.containsKey("host") ? m.get("host") : ip) + "_" + m.get("name") + "._printer._tcp.local.";
		report(id, m.get("name"), m.get("model"), new TransportTypeLPD(id, "lpd://" + ip + ":515/" + m.get("queue")));
	}

}

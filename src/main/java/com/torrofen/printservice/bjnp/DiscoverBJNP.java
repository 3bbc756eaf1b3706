package com.torrofen.printservice.bjnp;

import android.content.Context;

import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.IDiscoverHandler;
import com.torrofen.printservice.transports.TransportTypeBJNP;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Canon BJNP over UDP port 8611: a discover command (0x01) finds the printers, then each is asked
 * for its IEEE 1284 device id (command 0x30), whose DES names the printer and MDL its model.
 */
public class DiscoverBJNP extends Discover {

	private static final Pattern FIELD = Pattern.compile("(MDL|DES):([^;]*)");

	public DiscoverBJNP(Context context, int timeout, IDiscoverHandler handler, Set<String> rq_pid) {
		super("BJNP", context, timeout, handler, rq_pid);
	}

	@Override
	protected void discover() throws Exception {
		exchange("255.255.255.255", 8611, TransportTypeBJNP.header(0x01, 0, 0));
	}

	@Override
	protected void answer(DatagramSocket socket, InetAddress from, byte[] data) throws Exception {
		if (data.length < 16 || !new String(data, 0, 4, "US-ASCII").equals("BJNP") || (data[4] & 0xff) != 0x81)
			return;
		if (data[5] == 0x01) {
			byte[] getId = TransportTypeBJNP.header(0x30, 0, 0);
			socket.send(new DatagramPacket(getId, getId.length, from, 8611));
		} else if (data[5] == 0x30 && data.length > 18) {
			Matcher m = FIELD.matcher(new String(data, 18, data.length - 18, "US-ASCII"));
			String model = null, name = null;
			while (m.find()) {
				if (m.group(1).equals("MDL"))
					model = m.group(2);
				else
					name = m.group(2);
			}
			String ip = from.getHostAddress();
			String id = ip + "_" + (name != null ? name : model) + "._canon-bjnp1._tcp.local.";
			report(id, name != null ? name : model, model, new TransportTypeBJNP(id, "bjnp://" + ip + ":8611"));
		}
	}

}

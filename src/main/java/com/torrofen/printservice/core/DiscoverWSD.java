package com.torrofen.printservice.core;

import android.content.Context;

import com.torrofen.printservice.transports.TransportTypeWRPT;

import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WS-Discovery: a Probe for print devices (UDP port 3702); each ProbeMatch's address is asked for
 * its metadata (WS-Transfer Get), which gives the friendly name, the model and, among the hosted
 * services, the address of the print service that the WRPT transport sends to.
 */
public class DiscoverWSD extends Discover {

	/** A hosted service of the device's metadata. */
	private static final Pattern HOSTED = Pattern.compile("<(?:\\w+:)?Hosted>(.*?)</(?:\\w+:)?Hosted>", Pattern.DOTALL);
	private static final String NS = "xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\"";

	public DiscoverWSD(Context context, int timeout, IDiscoverHandler handler, Set<String> rq_pid) {
		super("WSD", context, timeout, handler, rq_pid);
	}

	/** A SOAP 1.2 message to the address to, with WS-Addressing headers. */
	public static String envelope(String to, String action, String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope " + NS + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
				+ " xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\"><s:Header><a:To>" + to + "</a:To><a:Action>" + action
				+ "</a:Action><a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	/** Text of the first element with the given local name after from, or null. */
	private static String text(String xml, String name, int from) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>\\s*([^<]*?)\\s*<").matcher(xml);
		return m.find(from) ? m.group(1) : null;
	}

	@Override
	protected void discover() throws Exception {
		exchange("239.255.255.250", 3702, envelope("urn:schemas-xmlsoap-org:ws:2005:04:discovery", "http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe",
				"<d:Probe><d:Types>wprt:PrintDeviceType</d:Types></d:Probe>").getBytes("UTF-8"));
	}

	@Override
	protected void answer(DatagramSocket socket, InetAddress from, byte[] data) throws Exception {
		String match = new String(data, "UTF-8");
		String types = text(match, "Types", 0), xaddrs = text(match, "XAddrs", 0);
		if (!match.contains("ProbeMatches") || types == null || !types.contains("PrintDeviceType") || xaddrs == null)
			return;
		byte[] get = envelope(text(match, "Address", 0), "http://schemas.xmlsoap.org/ws/2004/09/transfer/Get", "").getBytes("UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(xaddrs.split("\\s+")[0]).openConnection();
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/soap+xml");
		c.getOutputStream().write(get);
		String meta = new String(Utils.readAll(c.getInputStream()), "UTF-8");
		c.disconnect();
		String name = text(meta, "FriendlyName", 0), service = null;
		for (Matcher hosted = HOSTED.matcher(meta); service == null && hosted.find();) {
			String serviceTypes = text(hosted.group(1), "Types", 0);
			if (serviceTypes != null && serviceTypes.contains("PrinterServiceType"))
				service = text(hosted.group(1), "Address", 0);
		}
		if (name == null || service == null)
			return;
		URI uri = URI.create(service);
		String id = uri.getHost() + "_" + name + "._wprt._tcp.local.";
		report(id, name, text(meta, "ModelName", 0), new TransportTypeWRPT(id, "wprt://" + uri.getRawAuthority() + uri.getRawPath()));
	}

}

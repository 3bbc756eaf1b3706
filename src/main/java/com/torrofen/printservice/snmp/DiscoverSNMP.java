/*
 * Sends one SNMP v1 get with community "public" and no retries to the address that target() gives
 * for the broadcast default. It reports every agent that answers without error with all three
 * values: system name, device description and printer name. Answers arrive on the library's
 * listener while discover sleeps for the timeout, and the session is closed afterwards in every
 * case. Each printer gets an id built from its system and printer names and a raw socket transport
 * to the answering address on port 9100.
 */
package com.torrofen.printservice.snmp;

import android.content.Context;

import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.IDiscoverHandler;
import com.torrofen.printservice.transports.TransportTypeRAW;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.util.Set;

/**
 * Asks every SNMP agent (v1, community "public") for its name, device description and printer
 * name; agents without the Printer MIB answer with an error and are left out. Each printer is
 * reported with its raw port 9100.
 */
public class DiscoverSNMP extends Discover {

	private static final OID SYS_NAME = new OID("1.3.6.1.2.1.1.5.0");
	private static final OID DEVICE_DESCR = new OID("1.3.6.1.2.1.25.3.2.1.3.1");
	private static final OID PRINTER_NAME = new OID("1.3.6.1.2.1.43.5.1.1.16.1");

	private final String userAgent;

	public DiscoverSNMP(Context context, int timeout, String userAgent, IDiscoverHandler handler, Set<String> rq_pid) {
		super("SNMP", context, timeout, handler, rq_pid);
		this.userAgent = userAgent;
	}

	@Override
	protected void discover() throws Exception {
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try {
			// Must come before send, so that the UDP mapping receives the answers.
			snmp.listen();
			CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress(target("255.255.255.255"), 161), new OctetString("public"));
			target.setVersion(SnmpConstants.version1);
			// The same timeout bounds the request and the wait below.
			target.setTimeout(timeout);
			target.setRetries(0);
			PDU pdu = new PDU();
			pdu.add(new VariableBinding(SYS_NAME));
			pdu.add(new VariableBinding(DEVICE_DESCR));
			pdu.add(new VariableBinding(PRINTER_NAME));
			snmp.send(pdu, target, null, new ResponseListener() {
				@Override
				public <A extends Address> void onResponse(ResponseEvent<A> event) {
					PDU r = event.getResponse();
					// Skips a missing answer, an error status and any answer with fewer than three
					// values.
					if (r == null || r.getErrorStatus() != PDU.noError || r.size() < 3)
						return;
					String ip = ((UdpAddress) event.getPeerAddress()).getInetAddress().getHostAddress();
					String name = r.get(2).getVariable().toString();
					// A system name "lab1" and a printer name "P1" give
					// "lab1_P1._pdl-datastream._tcp.local.".
					String id = r.get(0).getVariable().toString() + "_" + name + "._pdl-datastream._tcp.local.";
					report(id, name, r.get(1).getVariable().toString(), new TransportTypeRAW(id, "socket://" + ip + ":9100"));
				}
			});
			// Keeps the socket open for the whole timeout so that late answers still reach the
			// listener; an interrupt ends the wait early.
			sleep(timeout);
		} catch (InterruptedException e) {
			// destroyed
		} finally {
			// Closing stops the listener, so no report follows discover's return.
			snmp.close();
		}
	}

}

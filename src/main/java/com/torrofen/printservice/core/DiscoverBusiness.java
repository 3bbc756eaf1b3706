package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrofen.printservice.IDiscoverBusinessCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.data.User;
import com.torrofen.printservice.data.XmlUtil;
import com.torrofen.printservice.transports.TransportTypeBusiness;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Lists the printers that an access code opens at the vendor's business print service. */
public class DiscoverBusiness extends Discover {

	private static final String BUSINESS_URL = "http://vendor.example/business/";

	private final SharedPreferences prefs;
	private final String clientId;
	private final String accessCode;
	private final IDiscoverBusinessCallback callback;

	public DiscoverBusiness(Context context, int timeout, SharedPreferences prefs, String clientId, String accessCode,
			IDiscoverBusinessCallback callback) {
		super("Business", context, timeout, null, null);
		this.prefs = prefs;
		this.clientId = clientId;
		this.accessCode = accessCode;
		this.callback = callback;
	}

	@Override
	public void run() {
		Result result = Result.OK;
		try {
			Element root = DiscoverCloud.request(BUSINESS_URL + "printers", null, null,
					"client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&access_code=" + URLEncoder.encode(accessCode, "UTF-8"), timeout);
			if (root == null) {
				result = error(ResultType.ERROR_BUSINESS_PRINTERS);
			} else {
				String renewed = XmlUtil.getFirstNodeValue(root, "access-code");
				if (renewed != null && !renewed.equals(accessCode)) {
					prefs.edit().putString("BusinessAccessCode", renewed).commit();
					callback.refreshToken(renewed);
				}
				User owner = new User();
				Element oe = XmlUtil.getFirstElement(root, "owner");
				if (oe != null)
					owner.readFromXml(oe);
				List<IPrinter> list = new ArrayList<IPrinter>();
				NodeList nodes = root.getElementsByTagName("printer");
				for (int i = 0; i < nodes.getLength(); i++) {
					Printer p = new Printer(8);
					p.readFromXml(owner, (Element) nodes.item(i));
					String pid = p.getId().iterator().next();
					p.addTransportType(new TransportTypeBusiness(pid, BUSINESS_URL + "submit?printerid=" + URLEncoder.encode(pid, "UTF-8")));
					list.add(p);
				}
				callback.printerFound(list);
			}
		} catch (Exception e) {
			if (!stopped)
				PrintersManager.reportThrowable(e);
			result = error(ResultType.ERROR_BUSINESS_PRINTERS);
		}
		callback.finish(result);
	}

}

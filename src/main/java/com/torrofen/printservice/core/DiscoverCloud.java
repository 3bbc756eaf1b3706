/*
 * Lists a user's cloud printers in one pass of run(). token() gets an access token in one of three
 * ways: from AccountManager for the account, from the callback in exchange for the refresh token
 * (saving that token only when it works), or, with neither, by asking the user to sign in and
 * returning null. With a token, the static request() fetches the search answer as XML. Each
 * printer element becomes a Printer with a cloud submit transport, and the whole list goes to
 * printerFound. Every Exception in run() is caught, so callback.finish always gets one result.
 */
package com.torrofen.printservice.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.torrofen.printservice.IDiscoverCloudCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.data.User;
import com.torrofen.printservice.data.XmlUtil;
import com.torrofen.printservice.transports.TransportTypeCloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Lists the printers of a user of the vendor's cloud print service. */
public class DiscoverCloud extends Discover {

	private static final String CLOUD_URL = "http://vendor.example/cloudprint/";
	private static final String SIGN_IN_URL = "http://vendor.example/oauth2/auth?response_type=code&scope=cloudprint";
	private static final String ACCOUNT_TYPE = "com.google";
	private static final String TOKEN_TYPE = "cloudprint";
	/** Suffix of cloud printers' ids, which Printer.equals and Printer.print look for. */
	private static final String ID_SUFFIX = "cloudprint.google.";

	private final SharedPreferences prefs;
	private final String userAgent;
	private final String account;
	/**
	 * Used only when account is null, since token() tries the account first.
	 */
	private final String refreshToken;
	private final IDiscoverCloudCallback callback;

	public DiscoverCloud(Context context, int timeout, SharedPreferences prefs, String userAgent, String account, String refreshToken,
			IDiscoverCloudCallback callback) {
		// There is no handler and no rq_pid filter, so printers go only to the callback.
		super("Cloud", context, timeout, null, null);
		this.prefs = prefs;
		this.userAgent = userAgent;
		this.account = account;
		this.refreshToken = refreshToken;
		this.callback = callback;
	}

	@Override
	public void run() {
		// Stays OK unless the authorization branch or the catch block replaces it.
		Result result = Result.OK;
		try {
			String token = token();
			// No form is passed, so this is a GET. A null root means there was no token, or the
			// service answered 401 or 403.
			Element root = token == null ? null : request(CLOUD_URL + "search", "Bearer " + token, userAgent, null, timeout);
			if (root == null) {
				// Only tokens from AccountManager are cached there. Invalidating one makes the
				// next getAuthToken fetch a fresh token instead of the refused one.
				if (token != null && account != null)
					AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
				result = error(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
			} else {
				List<IPrinter> list = new ArrayList<IPrinter>();
				NodeList nodes = root.getElementsByTagName("printer");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);
					Printer p = new Printer(2);
					p.owner = new User();
					p.owner.name = account;
					// The id that readFromXml returns is also the transport's id.
					String pid = p.readFromXml(e, ID_SUFFIX);
					p.addTransportType(new TransportTypeCloud(pid, CLOUD_URL + "submit?printerid="
							+ URLEncoder.encode(XmlUtil.getFirstNodeValue(e, "public-id"), "UTF-8")));
					list.add(p);
				}
				// Called even when the answer has no printer elements, so the list can be empty.
				callback.printerFound(list);
			}
		} catch (Exception e) {
			// After stop(), a failure is expected from the abort and is not reported, but the
			// result is still ERROR_CLOUD.
			if (!stopped)
				PrintersManager.reportThrowable(e);
			result = error(ResultType.ERROR_CLOUD);
		}
		callback.finish(result);
	}

	/** The access token of the account or of the refresh token; null after asking the user to sign in or when refused. */
	private String token() throws Exception {
		if (account != null) {
			// notifyAuthFailure is false, so no notification is posted. getResult blocks for at
			// most timeout ms, and a timeout throws into run's catch.
			Bundle b = AccountManager.get(context).getAuthToken(new Account(account, ACCOUNT_TYPE), TOKEN_TYPE, null, false, null, null)
					.getResult(timeout, TimeUnit.MILLISECONDS);
			Intent intent = b.getParcelable(AccountManager.KEY_INTENT);
			// An intent means the user must first grant access, and the bundle then has no token.
			// The null return makes run report authorization failed.
			if (intent != null)
				callback.showAuthorization(intent);
			return b.getString(AccountManager.KEY_AUTHTOKEN);
		}
		if (refreshToken != null) {
			String token = callback.getAccessToken(refreshToken);
			// The refresh token is saved only once it has produced an access token.
			if (token != null)
				prefs.edit().putString("cloudprint_refresh_token", refreshToken).commit();
			return token;
		}
		// With no account and no refresh token, the sign-in page is opened for the user. Returning
		// null ends this run with authorization failed.
		callback.showAuthorization(new Intent(Intent.ACTION_VIEW, Uri.parse(SIGN_IN_URL)));
		return null;
	}

	/**
	 * Asks the vendor's service (a POST when form is given) and returns the root of its XML answer;
	 * null when the service refuses the credentials.
	 */
	static Element request(String url, String authorization, String userAgent, String form, int timeout) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The same timeout bounds both connecting and each read.
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			if (authorization != null)
				c.setRequestProperty("Authorization", authorization);
			if (userAgent != null)
				c.setRequestProperty("User-Agent", userAgent);
			// setDoOutput turns the request into a POST carrying the url-encoded form.
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = c.getOutputStream();
				os.write(form.getBytes("UTF-8"));
				os.close();
			}
			int code = c.getResponseCode();
			// Refused credentials return null so callers can tell them from other failures, which
			// throw IOException below.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
				return null;
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + c.getResponseMessage());
			InputStream is = c.getInputStream();
			try {
				return XmlUtil.getDocument(is).getDocumentElement();
			} finally {
				// The stream is closed before the finally below disconnects the connection.
				is.close();
			}
		} finally {
			c.disconnect();
		}
	}

}

package com.torrofen.printservice;

import com.torrofen.printservice.core.Utils;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Exchanges a refresh token for an access token at the vendor's sign-in service.
 */
public class OAuth2 {

	private static final String TOKEN_URL = "http://vendor.example/oauth2/token";

	public static String getAccessToken(String refreshToken) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			os.write(("grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")).getBytes("UTF-8"));
			os.close();
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = con.getInputStream();
			String answer = new String(Utils.readAll(is), "UTF-8");
			is.close();
			return new JSONObject(answer).optString("access_token", null);
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
			return null;
		}
	}

}

/*
 * Sends one blocking form-encoded POST and returns the whole body decoded as UTF-8. Any status
 * other than 200 throws IOException, so callers must run it off the main thread and treat a throw
 * as no answer.
 */
package com.briviro.dengueta.lk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Posts form fields to the web service and returns the answer's body.
 */
public class Webservice {

	public static String makeHttpConnection(String url,
			ArrayList<NameValuePair> nameValuePairs) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : nameValuePairs) {
			// '&' goes only between pairs. Example: [("view_users","all_users"),("area","Colombo
			// MOH")] gives view_users=all_users&area=Colombo+MOH; an empty list posts an empty
			// body.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The 15 s connect and 30 s read limits make a stalled call throw
			// SocketTimeoutException instead of blocking forever.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any other code throws here, other 2xx codes included.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// Reads in 8 KB chunks until end of stream, so the whole body is held in memory.
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}

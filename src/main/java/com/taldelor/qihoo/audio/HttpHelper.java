/*
 * Sends one JSON body by HTTP POST and gives back the answer's body as text, blocking the calling
 * thread until the exchange ends or a timeout fires.
 */
package com.taldelor.qihoo.audio;

import com.taldelor.api360.utils.ByteText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * Blocking HTTP(S) POST of a JSON body to the game API.
 */
final class HttpHelper {

	private HttpHelper() {
	}

	/**
	 * Sends body with each header that has a value. Returns the answer's body for HTTP 200, else
	 * null, also when the request fails.
	 */
	static String post(String url, String body, Map headers) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			// Ten seconds each to connect and to wait for data; a timeout ends in the catch and
			// gives null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			// Set before the caller's headers, so a Content-Type entry in the map replaces it.
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// A null map throws here and so also gives null.
			Iterator it = headers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry header = (Map.Entry) it.next();
				if (header.getValue() != null)
					connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
			}
			OutputStream out = connection.getOutputStream();
			// A null body goes out empty, since encode turns null into no bytes.
			out.write(ByteText.encode(body));
			out.close();
			// Any other final status gives null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				answer.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the answer names.
			return ByteText.decode(answer.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}

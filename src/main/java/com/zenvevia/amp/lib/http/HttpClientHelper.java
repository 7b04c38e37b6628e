package com.zenvevia.amp.lib.http;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET returning the body as text.
 */
public class HttpClientHelper {

	private static final int TIMEOUT_MS = 30000;

	/**
	 * Throws when the server cannot be reached, answers with a status other than 2xx, or the body
	 * cannot be read.
	 */
	public static String callHttpGET(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		try {
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			StringBuilder sb = new StringBuilder();
			Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
			try {
				char[] buffer = new char[4096];
				int read;
				while ((read = reader.read(buffer)) != -1) {
					sb.append(buffer, 0, read);
				}
			} finally {
				reader.close();
			}
			return sb.toString();
		} finally {
			conn.disconnect();
		}
	}
}

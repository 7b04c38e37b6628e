package com.zenvevia.amp.lib.sn.facebook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Stream helpers for the Facebook connection code.
 */
class Util {

	/**
	 * Reads the whole stream as text, without its line breaks, and closes it.
	 */
	public static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1000);
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				sb.append(line);
			}
		} finally {
			in.close();
		}
		return sb.toString();
	}
}

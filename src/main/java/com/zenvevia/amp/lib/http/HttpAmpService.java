package com.zenvevia.amp.lib.http;

import android.util.Log;

import com.zenvevia.amp.lib.FileService;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * HTTP client for one URL. Each instance sends one request (sendRequestOnly(int) may repeat
 * it); isSuccess() then tells whether the server answered with a 2xx status.
 */
public class HttpAmpService {

	private static final String TAG = "HttpAmpService";
	private static final int TIMEOUT_MS = 30000;
	private static final int SHORT_TIMEOUT_MS = 10000;

	private final String url;
	private HttpURLConnection connection;
	private boolean success;
	private int responseCode;

	public HttpAmpService(String url) {
		this.url = url;
	}

	/**
	 * The connection for this URL, opened on first use; null when the URL cannot be opened.
	 */
	public HttpURLConnection getConnection() {
		if (connection == null) {
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
			} catch (IOException e) {
				Log.e(TAG, "could not open " + url, e);
			}
		}
		return connection;
	}

	public boolean isSuccess() {
		return success;
	}

	/** The HTTP status of the last answer; 0 when none came. */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * GETs the URL and reads the answer as JSON. A timeout throws; any other failure gives null.
	 */
	public JsonReader getReader() throws ConnectTimeoutException {
		try {
			return new JsonReader(new InputStreamReader(openGet(TIMEOUT_MS), "UTF-8"));
		} catch (SocketTimeoutException e) {
			throw timeout(e);
		} catch (IOException e) {
			Log.e(TAG, "could not read " + url, e);
			return null;
		}
	}

	/**
	 * Like getReader with a shorter timeout, for the startup revision check: there any failure
	 * to get an answer counts as a timeout.
	 */
	public JsonReader getReaderWithTimeout() throws ConnectTimeoutException {
		try {
			return new JsonReader(new InputStreamReader(openGet(SHORT_TIMEOUT_MS), "UTF-8"));
		} catch (IOException e) {
			throw timeout(e);
		}
	}

	/**
	 * GETs the URL; the answer's body, or null on failure.
	 */
	public InputStream get() {
		try {
			return openGet(TIMEOUT_MS);
		} catch (IOException e) {
			Log.e(TAG, "could not get " + url, e);
			return null;
		}
	}

	/**
	 * GETs the URL and reads the body as an integer (quotes around it are allowed); null on
	 * failure.
	 */
	public Integer getInteger() {
		String body = FileService.getStringForInputStream(get());
		if (body == null) {
			return null;
		}
		try {
			return Integer.valueOf(body.trim().replace("\"", ""));
		} catch (NumberFormatException e) {
			Log.e(TAG, "not an integer: " + body);
			return null;
		}
	}

	/**
	 * POSTs the body (XML when it starts with "<", JSON otherwise); the answer's body, or null
	 * on failure.
	 */
	public InputStream post(String body) {
		success = false;
		responseCode = 0;
		HttpURLConnection conn = getConnection();
		if (conn == null) {
			return null;
		}
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			String contentType = body.trim().startsWith("<") ? "text/xml" : "application/json";
			conn.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			return readAnswer(conn);
		} catch (IOException e) {
			Log.e(TAG, "could not post to " + url, e);
			return null;
		}
	}

	/**
	 * POSTs the JSON body and parses the answer as a JSON object; null on failure.
	 */
	public JSONObject getJsonForPost(String jsonBody) {
		String answer = FileService.getStringForInputStream(post(jsonBody));
		if (answer == null) {
			return null;
		}
		try {
			return new JSONObject(answer);
		} catch (JSONException e) {
			Log.e(TAG, "answer is not a JSON object: " + answer);
			return null;
		}
	}

	/**
	 * POSTs the object as JSON and ignores the answer's body; see isSuccess().
	 */
	public void sendRequestOnly(Object body) {
		close(post(new Gson().toJson(body)));
	}

	/**
	 * GETs the URL, up to the given number of attempts until one succeeds, and ignores the
	 * answer's body; see isSuccess().
	 */
	public void sendRequestOnly(int attempts) {
		success = false;
		for (int i = 0; i < attempts && !success; i++) {
			connection = null;
			close(get());
		}
	}

	private InputStream openGet(int timeoutMs) throws IOException {
		success = false;
		responseCode = 0;
		HttpURLConnection conn = getConnection();
		if (conn == null) {
			throw new IOException("no connection for " + url);
		}
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
		InputStream answer = readAnswer(conn);
		if (answer == null) {
			throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
		}
		return answer;
	}

	private InputStream readAnswer(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		responseCode = code;
		Log.d(TAG, "HTTP " + code + " for " + url);
		success = code >= 200 && code < 300;
		return success ? conn.getInputStream() : null;
	}

	private ConnectTimeoutException timeout(IOException cause) {
		ConnectTimeoutException e = new ConnectTimeoutException("no answer from " + url);
		e.initCause(cause);
		return e;
	}

	private void close(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				Log.w(TAG, "could not close answer", e);
			}
		}
	}
}

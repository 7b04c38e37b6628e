package com.zenvevia.amp.lib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: reading a stream into a string and saving a stream into the app's files
 * directory.
 */
public class FileService {

	private static final String TAG = "FileService";

	/**
	 * Reads the whole stream as UTF-8 and closes it. A null stream, or one that cannot be read,
	 * gives null.
	 */
	public static String getStringForInputStream(InputStream is) {
		if (is == null) {
			return null;
		}
		String result = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			copy(is, os);
			result = os.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "could not read stream", e);
		} finally {
			close(is);
		}
		return result;
	}

	/**
	 * Writes the stream to files/fileName, replacing any file of that name, and closes the
	 * stream. Returns false when the stream is null or the write fails.
	 */
	public static boolean save(InputStream is, String fileName) {
		if (is == null) {
			Log.d(TAG, "nothing to save for " + fileName);
			return false;
		}
		boolean saved = false;
		File file = new File(LibraryApplication.context.getFilesDir(), fileName);
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			copy(is, os);
			saved = true;
		} catch (IOException e) {
			Log.e(TAG, "could not save " + fileName, e);
		} finally {
			close(is);
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					saved = false;
				}
			}
		}
		return saved;
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = is.read(buffer)) != -1) {
			os.write(buffer, 0, read);
		}
	}

	private static void close(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
			Log.w(TAG, "could not close stream", e);
		}
	}
}

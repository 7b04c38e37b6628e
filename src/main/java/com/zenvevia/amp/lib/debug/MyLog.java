/*
 * Passes debug messages straight to the platform log under the caller's tag.
 */
package com.zenvevia.amp.lib.debug;

import android.util.Log;

/**
 * Debug logging.
 */
public class MyLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}

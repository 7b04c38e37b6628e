/*
 * Stand-in for the BugSense crash reporter (com.bugsense.trace.BugSenseHandler), which no registry serves.
 * It only logs what it is given; nothing is sent anywhere.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	private static final String TAG = "BugSenseHandler";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(TAG, "initAndStartSession");
	}

	public static void addCrashExtraData(String key, String value) {
		Log.d(TAG, "addCrashExtraData " + key + "=" + value);
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		Log.d(TAG, "leaveBreadcrumb " + breadcrumb);
	}
}

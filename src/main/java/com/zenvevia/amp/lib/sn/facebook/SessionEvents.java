package com.zenvevia.amp.lib.sn.facebook;

import android.util.Log;

import com.facebook.Session;

/**
 * The login and logout events of FacebookHelper's legacy Facebook object.
 */
public class SessionEvents {

	private static final String TAG = "SessionEvents";

	public static void onLoginSuccess() {
		Log.d(TAG, "facebook login succeeded");
	}

	public static void onLoginError(String error) {
		Log.d(TAG, "facebook login failed: " + error);
	}

	/**
	 * Closes the active session and clears its cached token, so the next launch starts logged out.
	 */
	public static void onLogoutBegin() {
		Log.d(TAG, "facebook logout");
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}
}

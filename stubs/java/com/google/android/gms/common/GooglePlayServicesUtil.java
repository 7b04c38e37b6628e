package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services GooglePlayServicesUtil: the map stand-ins need no services
 * app, so they are always available, no error is reported and there is no error dialog to show.
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * False: this stand-in reports no error the user could resolve.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/**
	 * Null: there is no dialog for an error this stand-in never reports.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}

	/**
	 * The open-source licence notices of the services: the stand-ins carry none, so the text is
	 * empty.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "";
	}
}

package com.google.android.gms.common;

/**
 * Stand-in for Google Play services ConnectionResult: holds the status code SUCCESS, the only
 * answer of the GooglePlayServicesUtil stand-in.
 */
public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}

/*
 * Reports whether the device has a connected network, using ConnectivityManager through the
 * application context held by LibraryApplication.
 */
package com.zenvevia.amp.lib.connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectivityService {

	public static boolean networkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) LibraryApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as unavailable, as does one that is present but not yet
		// connected.
		return info != null && info.isConnected();
	}
}

package com.zenvevia.amp.lib.connect;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;

/**
 * The app's connection mode, decided when the service is made (Factory makes a new one at each
 * launch):
 * MODE_CONNECTED (1) the data service can be used,
 * MODE_NO_INTERNET (3) the device has no network,
 * MODE_SERVICE_UNAVAILABLE (2) there is a network but the data service timed out.
 * Outside MODE_CONNECTED the app runs on the content it already has.
 */
public class ConnectionModeService {

	private static final String TAG = "ConnectionModeService";

	public static final int MODE_CONNECTED = 1;
	public static final int MODE_SERVICE_UNAVAILABLE = 2;
	public static final int MODE_NO_INTERNET = 3;

	private int currentMode;

	public ConnectionModeService() {
		if (ConnectivityService.networkAvailable()) {
			currentMode = MODE_CONNECTED;
		} else {
			currentMode = MODE_NO_INTERNET;
		}
		Log.d(TAG, "connection mode " + currentMode);
	}

	public int getCurrentMode() {
		return currentMode;
	}

	public boolean isConnectedMode() {
		return currentMode == MODE_CONNECTED;
	}

	/**
	 * The data service did not answer in time.
	 */
	public void handleTimeout() {
		Log.d(TAG, "data service timed out");
		currentMode = MODE_SERVICE_UNAVAILABLE;
	}

	public CharSequence getStartupMessageTitle() {
		return getContext().getText(currentMode == MODE_NO_INTERNET ? R.string.connection_none_title
				: R.string.connection_unavailable_title);
	}

	public CharSequence getStartupMessage() {
		return getContext().getText(currentMode == MODE_NO_INTERNET ? R.string.connection_none_message
				: R.string.connection_unavailable_message);
	}

	/**
	 * Returns true in connected mode. Otherwise it alerts that the operation, named for the user,
	 * needs a connection, and returns false.
	 */
	public boolean isOperationAllowedAndShowAlert(Activity activity, String operationName) {
		if (isConnectedMode()) {
			return true;
		}
		AlertService.presentAlert(activity, getStartupMessageTitle(),
				activity.getString(R.string.connection_required_message, operationName.trim()));
		return false;
	}

	private Context getContext() {
		return LibraryApplication.context;
	}
}

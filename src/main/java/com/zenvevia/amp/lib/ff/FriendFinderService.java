/*
 * Runs as a sticky service that asks for location updates at an interval set in seconds by an
 * app-domain setting. On each update it posts the position on a new thread and then refreshes the
 * followed friends. Static fields let other screens see whether it runs and what was last sent,
 * without binding to it.
 */
package com.zenvevia.amp.lib.ff;

import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager.AmpLocationListener;
import com.google.inject.Inject;

import java.util.Date;

import roboguice.service.RoboService;

/**
 * Shares this device's position while it runs: every location update (at most one per
 * FriendFinderUpdateInterval seconds, default 8) is sent under the sharing PIN, and the followed
 * friends' positions are refreshed with it. FriendFinderActivity starts and stops it; the maps
 * read the static sharing state.
 */
public class FriendFinderService extends RoboService implements AmpLocationListener {
	private static final String TAG = "FriendFinderService";
	private static final String UPDATE_SECS_SETTING = "FriendFinderUpdateInterval";
	/**
	 * Used when the setting is missing or blank.
	 */
	private static final int DEFAULT_MS_BETWEEN_UPDATES = 8 * 1000;

	/**
	 * Volatile so that other threads see the latest value. The location and time are written on
	 * worker threads.
	 */
	public static volatile boolean isRunning;
	private static volatile Location lastLocationSent;
	private static volatile Date timeLastLocationSent;

	@Inject AmpLocationManager locationManager;
	@Inject FriendFinderManager ffManager;

	public static Location getLastLocationSent() {
		return lastLocationSent;
	}

	public static Date getTimeLastLocationSent() {
		return timeLastLocationSent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		int updatePeriod = DEFAULT_MS_BETWEEN_UPDATES;
		String updateString = LibraryApplication.getAppDomainSetting(UPDATE_SECS_SETTING);
		if (updateString != null && updateString.trim().length() > 0) {
			// For example, a setting of " 15 " is trimmed and becomes 15 * 1000 = 15000 ms.
			updatePeriod = Integer.parseInt(updateString.trim()) * 1000;
		}
		Log.d(TAG, "sharing location every " + updatePeriod + " ms");
		locationManager.requestLocationUpdates(this, (long) updatePeriod, 0f);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, so sharing goes
		// on until the user stops it.
		return START_STICKY;
	}

	public void onLocationChanged(final Location location) {
		// A new thread for each update keeps the network calls off the main thread.
		new Thread(new Runnable() {
			public void run() {
				if (ffManager.sendLocation(location)) {
					// Only a position the service accepted is recorded, together with the time it
					// was sent.
					lastLocationSent = location;
					timeLastLocationSent = new Date();
				} else {
					Log.d(TAG, "location not sent");
				}
				// Friends are refreshed even when sending the location failed.
				ffManager.updateFriends();
			}
		}).start();
	}

	public void onLocationDisconnected() {
		Log.d(TAG, "location disconnected");
	}

	@Override
	public void onDestroy() {
		// The listener is removed first, so no new updates arrive once isRunning turns false.
		locationManager.removeUpdates(this);
		isRunning = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

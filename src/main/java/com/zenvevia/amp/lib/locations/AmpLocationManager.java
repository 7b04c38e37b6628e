package com.zenvevia.amp.lib.locations;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.map.gps_map.FixedMyLocationOverlay;
import com.google.android.maps.GeoPoint;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's access to Android's location providers (a Guice singleton). Listeners get
 * locations from the GPS and/or network providers and are told when location is no longer
 * available. The last location received is kept for getLastLocation().
 */
public class AmpLocationManager {

	private static final String TAG = "AmpLocationManager";
	private static final long DEFAULT_MIN_TIME_MS = 1000;
	private static final float DEFAULT_MIN_DISTANCE_M = 0;

	/**
	 * Receives locations. onLocationDisconnected is called when every provider it listens to is
	 * disabled, or when a timed request got no location in time.
	 */
	public interface AmpLocationListener {
		void onLocationChanged(Location location);
		void onLocationDisconnected();
	}

	private final LocationManager locationManager;
	private final Map<AmpLocationListener, ListenerAdapter> listeners = new HashMap<AmpLocationListener, ListenerAdapter>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Location lastLocation;

	public AmpLocationManager() {
		locationManager = (LocationManager) LibraryApplication.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(AmpLocationListener listener) {
		requestLocationUpdates(listener, DEFAULT_MIN_TIME_MS, DEFAULT_MIN_DISTANCE_M, true, true);
	}

	public void requestLocationUpdates(AmpLocationListener listener, boolean useGps, boolean useNetwork) {
		requestLocationUpdates(listener, DEFAULT_MIN_TIME_MS, DEFAULT_MIN_DISTANCE_M, useGps, useNetwork);
	}

	public void requestLocationUpdates(AmpLocationListener listener, long minTimeMs, float minDistanceM) {
		requestLocationUpdates(listener, minTimeMs, minDistanceM, true, true);
	}

	public void requestLocationUpdates(AmpLocationListener listener, int minTimeMs, int minDistanceM, boolean useGps, boolean useNetwork) {
		requestLocationUpdates(listener, (long) minTimeMs, (float) minDistanceM, useGps, useNetwork);
	}

	/**
	 * Listens to both providers; when no location has arrived after timeoutMs the updates stop
	 * and the listener's onLocationDisconnected is called.
	 */
	public void requestLocationUpdates(final AmpLocationListener listener, int minTimeMs, int minDistanceM, int timeoutMs) {
		requestLocationUpdates(listener, (long) minTimeMs, (float) minDistanceM, true, true);
		final ListenerAdapter adapter = listeners.get(listener);
		handler.postDelayed(new Runnable() {
			public void run() {
				if (listeners.get(listener) == adapter && !adapter.hadLocation) {
					Log.d(TAG, "no location in time");
					removeUpdates(listener);
					listener.onLocationDisconnected();
				}
			}
		}, timeoutMs);
	}

	/**
	 * Replaces any earlier request of the same listener.
	 */
	private void requestLocationUpdates(AmpLocationListener listener, long minTimeMs, float minDistanceM, boolean useGps, boolean useNetwork) {
		removeUpdates(listener);
		ListenerAdapter adapter = new ListenerAdapter(listener, useGps, useNetwork);
		listeners.put(listener, adapter);
		if (useGps && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceM, adapter, Looper.getMainLooper());
		}
		if (useNetwork && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, minDistanceM, adapter, Looper.getMainLooper());
		}
	}

	public void removeUpdates(AmpLocationListener listener) {
		ListenerAdapter adapter = listeners.remove(listener);
		if (adapter != null) {
			locationManager.removeUpdates(adapter);
		}
	}

	public boolean locationServicesEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public Location getLastKnownLocation(String provider) {
		return locationManager.getLastKnownLocation(provider);
	}

	/**
	 * The last location received, else the last known GPS location, else the last known network
	 * location; null when there is none.
	 */
	public Location getLastLocation() {
		if (lastLocation != null) {
			return lastLocation;
		}
		Location location = getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	/**
	 * The given location, or getLastLocation() when it is null.
	 */
	public Location getLastLocation(Location location) {
		return location != null ? location : getLastLocation();
	}

	/**
	 * The overlay's last fix, or getLastLocation() when it has none.
	 */
	public Location getLastLocation(FixedMyLocationOverlay overlay) {
		return getLastLocation(overlay.getLastFix());
	}

	public GeoPoint getLastKnownGPLocation(FixedMyLocationOverlay overlay) {
		Location location = getLastLocation(overlay);
		if (location == null) {
			return null;
		}
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	/**
	 * Starts SendLocationService now and then about every fifteen minutes.
	 */
	public void scheduleSendLocationToServer() {
		Context ctx = LibraryApplication.context;
		Intent intent = new Intent(ctx, SendLocationService.class);
		PendingIntent pending = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending);
	}

	private class ListenerAdapter implements LocationListener {
		private final AmpLocationListener listener;
		private final boolean useGps;
		private final boolean useNetwork;
		private boolean hadLocation;

		ListenerAdapter(AmpLocationListener listener, boolean useGps, boolean useNetwork) {
			this.listener = listener;
			this.useGps = useGps;
			this.useNetwork = useNetwork;
		}

		@Override
		public void onLocationChanged(Location location) {
			hadLocation = true;
			lastLocation = location;
			listener.onLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			boolean gpsOn = useGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkOn = useNetwork && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (!gpsOn && !networkOn) {
				listener.onLocationDisconnected();
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}

package com.zenvevia.amp.lib.map.gps_map;

import android.location.Location;

import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.google.android.gms.maps.LocationSource;
import com.google.inject.Inject;

/**
 * Location source of the Google map that passes on the locations of the app's AmpLocationManager,
 * so the map's own location marker follows the same fixes as the rest of the app.
 */
public class CustomMapSource implements LocationSource, AmpLocationManager.AmpLocationListener {

	@Inject AmpLocationManager lm;
	private OnLocationChangedListener listener;

	@Override
	public void activate(OnLocationChangedListener listener) {
		this.listener = listener;
		lm.requestLocationUpdates(this);
	}

	@Override
	public void deactivate() {
		lm.removeUpdates(this);
		listener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (listener != null) {
			listener.onLocationChanged(location);
		}
	}

	@Override
	public void onLocationDisconnected() {
	}
}

package com.google.android.gms.maps;

import android.location.Location;

/**
 * Stand-in for Google Maps Android API v2 LocationSource: a source of locations for the map's
 * my-location layer. While active it passes each new location to the listener given to activate.
 */
public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}

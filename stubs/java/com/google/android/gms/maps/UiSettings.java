package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps Android API v2 UiSettings: keeps the settings of the map's own
 * controls (the stand-in map draws no controls).
 */
public final class UiSettings {
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}

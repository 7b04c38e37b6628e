package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps Android API v2 LatLng: a point in degrees. The latitude is kept within
 * -90 to 90 and the longitude is wrapped into -180 (inclusive) to 180 (exclusive).
 */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		if (-180.0 <= longitude && longitude < 180.0) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
	}
}

package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps Android API v2 CameraUpdate: an opaque camera move made by
 * CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera. It holds a new target
 * and/or zoom (NaN keeps the zoom), or bounds to fit into the view with a padding.
 */
public final class CameraUpdate {
	final LatLng target;
	final float zoom;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}

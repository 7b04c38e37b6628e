package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for Google Maps Android API v1 Projection: turns a GeoPoint into a screen point of the
 * MapView it came from (see MapView.getProjection).
 */
public interface Projection {
	/**
	 * Fills out, or a new Point when out is null, with the pixel position of in, and returns it.
	 */
	Point toPixels(GeoPoint in, Point out);
}

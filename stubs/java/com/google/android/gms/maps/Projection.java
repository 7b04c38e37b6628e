package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps Android API v2 Projection: converts between LatLng and screen points
 * with Web Mercator math (a world of 256 * 2^zoom pixels), for the camera and view size at the time
 * GoogleMap.getProjection was called.
 */
public final class Projection {
	private static final double MAX_LATITUDE = 85.05112878;

	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final int width;
	private final int height;

	Projection(LatLng center, float zoom, int width, int height) {
		this.worldSize = 256.0 * Math.pow(2.0, zoom);
		this.centerX = x(center.longitude) * worldSize;
		this.centerY = y(center.latitude) * worldSize;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(x(location.longitude) * worldSize - centerX + width / 2.0),
				(int) Math.round(y(location.latitude) * worldSize - centerY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(latitude((centerY + point.y - height / 2.0) / worldSize),
				longitude((centerX + point.x - width / 2.0) / worldSize));
	}

	/** Longitude to x on a world of size 1. */
	static double x(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** Latitude to y on a world of size 1 (0 at the top). */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitude(double x) {
		return x * 360.0 - 180.0;
	}

	static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}

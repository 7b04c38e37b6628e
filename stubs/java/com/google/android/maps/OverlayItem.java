package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for Google Maps Android API v1 OverlayItem: one point of an ItemizedOverlay with a
 * title, a snippet and an optional marker of its own (null means the overlay's default marker).
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * The marker for the given state bits (this stand-in has one marker for all states), or null.
	 */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}

	public GeoPoint getPoint() {
		return point;
	}
}

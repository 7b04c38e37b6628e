package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Stand-in for Google Maps Android API v1 Overlay: something drawn over a MapView. The MapView
 * calls draw with shadow true for every overlay, then with shadow false, hands each touch to
 * onTouchEvent and each tap (with its GeoPoint) to onTap, the top overlay first.
 */
public abstract class Overlay {

	public Overlay() {
	}

	/**
	 * Draws nothing; subclasses draw here.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Calls draw(canvas, mapView, shadow). Returns true if the overlay wants to be drawn again
	 * right away.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * Returns true if the overlay used the event, so the map and the overlays below skip it.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * Returns true if the overlay handled the tap at p.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

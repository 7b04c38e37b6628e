package com.google.android.gms.maps.model;

import android.view.View;

import java.util.Collection;

/**
 * Stand-in for Google Maps Android API v2 Marker: a point on a GoogleMap with a title, a snippet,
 * a visibility and an info window (at most one marker of a map shows its info window). The
 * MapView draws it as a dot. Made by GoogleMap.addMarker, which passes the map's marker list and
 * view; remove takes the marker off that list.
 */
public final class Marker {
	private final Collection<Marker> markers;
	private final View mapView;
	private final String title;
	private volatile LatLng position;
	private volatile String snippet;
	private volatile boolean visible;
	private volatile boolean infoWindowShown;

	public Marker(MarkerOptions options, Collection<Marker> markers, View mapView) {
		this.markers = markers;
		this.mapView = mapView;
		this.title = options.title;
		this.position = options.position;
		this.snippet = options.snippet;
		this.visible = options.visible;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		mapView.postInvalidate();
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
		mapView.postInvalidate();
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		mapView.postInvalidate();
	}

	/**
	 * Shows this marker's info window and hides any other of the same map.
	 */
	public void showInfoWindow() {
		for (Marker marker : markers) {
			marker.infoWindowShown = false;
		}
		infoWindowShown = true;
		mapView.postInvalidate();
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		mapView.postInvalidate();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		markers.remove(this);
		mapView.postInvalidate();
	}
}

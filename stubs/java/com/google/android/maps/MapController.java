package com.google.android.maps;

/**
 * Stand-in for Google Maps Android API v1 MapController: moves the centre and zoom level of its
 * MapView, at once (no animation). A zoomToSpan made before the view has a size is applied when it
 * gets one.
 */
public class MapController {
	private final MapView mapView;
	private boolean spanPending;
	private int pendingLatSpanE6;
	private int pendingLonSpanE6;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Sets the zoom level, kept within 1 to 21, and returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.postInvalidate();
		return mapView.zoom;
	}

	/**
	 * Picks the closest zoom level at which the view shows at least the given spans.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
			spanPending = true;
			pendingLatSpanE6 = latSpanE6;
			pendingLonSpanE6 = lonSpanE6;
			return;
		}
		spanPending = false;
		int level = MapView.MAX_ZOOM;
		mapView.zoom = level;
		while (level > MapView.MIN_ZOOM
				&& (mapView.getLatitudeSpan() < Math.abs(latSpanE6) || mapView.getLongitudeSpan() < Math.abs(lonSpanE6))) {
			mapView.zoom = --level;
		}
		mapView.postInvalidate();
	}

	void applyPendingSpan() {
		if (spanPending) {
			zoomToSpan(pendingLatSpanE6, pendingLonSpanE6);
		}
	}
}

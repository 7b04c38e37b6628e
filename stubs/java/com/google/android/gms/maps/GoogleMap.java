package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Maps Android API v2 GoogleMap: the state of one MapView. It keeps the
 * camera (zoom 2 to 21), map type, markers, tile overlays, location source, my-location flag and
 * listeners. Camera updates apply at once (animateCamera does not animate) and then call the
 * camera change listener; the MapView draws the result and calls the info window click listener
 * when a shown info window is tapped. The stand-in has no location provider of its own and draws
 * no tiles.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;
	static final float MIN_ZOOM = 2.0f;
	static final float MAX_ZOOM = 21.0f;

	final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<TileOverlay>();
	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private volatile CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
	private volatile int mapType = MAP_TYPE_NORMAL;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	GoogleMap(View view) {
		this.view = view;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
		view.postInvalidate();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, view);
		markers.add(marker);
		view.postInvalidate();
		return marker;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(options, tileOverlays);
		tileOverlays.add(overlay);
		return overlay;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera.target, camera.zoom, view.getWidth(), view.getHeight());
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.target != null ? update.target : camera.target;
		float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
		if (update.bounds != null) {
			LatLngBounds bounds = update.bounds;
			double west = Projection.x(bounds.southwest.longitude);
			double east = Projection.x(bounds.northeast.longitude);
			if (east < west) {
				east += 1.0;
			}
			double north = Projection.y(bounds.northeast.latitude);
			double south = Projection.y(bounds.southwest.latitude);
			target = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
			double width = view.getWidth() - 2.0 * update.padding;
			double height = view.getHeight() - 2.0 * update.padding;
			if (width > 0 && height > 0) {
				double scale = Math.min(width / ((east - west) * 256.0), height / ((south - north) * 256.0));
				zoom = (float) (Math.log(scale) / Math.log(2.0));
			}
		}
		camera = CameraPosition.fromLatLngZoom(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
		cameraChanged();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/**
	 * Moves the camera target by dx, dy screen pixels, without telling the listener (a drag in
	 * progress).
	 */
	void scrollBy(float dx, float dy) {
		Point moved = new Point(Math.round(view.getWidth() / 2f + dx), Math.round(view.getHeight() / 2f + dy));
		camera = CameraPosition.fromLatLngZoom(getProjection().fromScreenLocation(moved), camera.zoom);
		view.postInvalidate();
	}

	void cameraChanged() {
		view.postInvalidate();
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
	}

	void infoWindowClicked(Marker marker) {
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}

package com.zenvevia.amp.lib.map.gps_map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * The GPS map view. It tells its delegate once the map is laid out, and can keep the map inside
 * a latitude/longitude box: after a drag, or when asked, the map is panned back so that the view
 * lies inside the box (or is centred on it when the box is smaller than the view).
 */
public class GPSMapView extends MapView {
	private static final String TAG = "GPSMapView";

	/**
	 * Told when the map has its size and can be set up.
	 */
	public interface OnMapLoadedDelegate {
		void mapLoaded();
	}

	private OnMapLoadedDelegate loadedDelegate;
	private boolean loaded;

	private boolean restricted;
	private int minLonE6, maxLonE6, minLatE6, maxLatE6;

	private ZoomButtonsController.OnZoomListener zoomListener;
	private int drawnZoom;

	public GPSMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	/**
	 * The delegate's mapLoaded is called after the next layout that gives the map a size.
	 */
	public void setLoadedDelegate(OnMapLoadedDelegate delegate) {
		loadedDelegate = delegate;
		loaded = false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!loaded && loadedDelegate != null && r > l && b > t) {
			loaded = true;
			final OnMapLoadedDelegate delegate = loadedDelegate;
			post(new Runnable() {
				public void run() {
					delegate.mapLoaded();
				}
			});
		}
	}

	/**
	 * Keeps the map inside the given box, in microdegrees. Each pair may come in either order. A
	 * box without area (no bounds given, all 0) restricts nothing.
	 */
	public void restrictToBounds(int lon1E6, int lon2E6, int lat1E6, int lat2E6) {
		minLonE6 = Math.min(lon1E6, lon2E6);
		maxLonE6 = Math.max(lon1E6, lon2E6);
		minLatE6 = Math.min(lat1E6, lat2E6);
		maxLatE6 = Math.max(lat1E6, lat2E6);
		restricted = maxLatE6 > minLatE6 && maxLonE6 > minLonE6;
		Log.d(TAG, "bounds lat " + minLatE6 + ".." + maxLatE6 + " lon " + minLonE6 + ".." + maxLonE6);
	}

	/**
	 * True when the point lies inside the bounds, or when there are none.
	 */
	public boolean checkBounds(GeoPoint point) {
		return !restricted
				|| (point.getLatitudeE6() >= minLatE6 && point.getLatitudeE6() <= maxLatE6
						&& point.getLongitudeE6() >= minLonE6 && point.getLongitudeE6() <= maxLonE6);
	}

	/**
	 * True when the whole visible area lies inside the bounds, or when there are none.
	 */
	public boolean checkAllBounds() {
		GeoPoint center = getMapCenter();
		int halfLat = getLatitudeSpan() / 2;
		int halfLon = getLongitudeSpan() / 2;
		return checkBounds(new GeoPoint(center.getLatitudeE6() - halfLat, center.getLongitudeE6() - halfLon))
				&& checkBounds(new GeoPoint(center.getLatitudeE6() + halfLat, center.getLongitudeE6() + halfLon));
	}

	public void panToBounds() {
		panToBounds(false);
	}

	/**
	 * Moves the centre so that the visible area lies inside the bounds; along an axis where the
	 * bounds are smaller than the view, the map is centred on them.
	 */
	public void panToBounds(boolean animate) {
		if (!restricted) {
			return;
		}
		GeoPoint center = getMapCenter();
		int lat = clamp(center.getLatitudeE6(), minLatE6, maxLatE6, getLatitudeSpan() / 2);
		int lon = clamp(center.getLongitudeE6(), minLonE6, maxLonE6, getLongitudeSpan() / 2);
		if (lat != center.getLatitudeE6() || lon != center.getLongitudeE6()) {
			GeoPoint point = new GeoPoint(lat, lon);
			if (animate) {
				getController().animateTo(point);
			} else {
				getController().setCenter(point);
			}
		}
	}

	private int clamp(int value, int min, int max, int half) {
		if (max - min < 2 * half) {
			return min + (max - min) / 2;
		}
		return Math.max(min + half, Math.min(max - half, value));
	}

	public void setNewZoomLevel(int zoomLevel) {
		getController().setZoom(zoomLevel);
	}

	/**
	 * The listener hears of each change of the zoom level, however made, when the map is next drawn.
	 */
	public void setOnZoomListener(ZoomButtonsController.OnZoomListener listener) {
		zoomListener = listener;
		drawnZoom = getZoomLevel();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int zoom = getZoomLevel();
		if (zoomListener != null && zoom != drawnZoom) {
			boolean zoomIn = zoom > drawnZoom;
			drawnZoom = zoom;
			zoomListener.onZoom(zoomIn);
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			panToBounds(true);
		}
		return handled;
	}
}

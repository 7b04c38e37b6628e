package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Stand-in for Google Maps Android API v1 MyLocationOverlay: while enabled it takes location
 * updates from the GPS and network providers of the LocationManager, keeps the last fix and draws
 * it as a blue dot on its MapView.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final Context context;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		paint.setColor(0xFF2A7DE1);
	}

	/**
	 * Registers for updates from each enabled provider of GPS and network. Returns true if at
	 * least one was enabled.
	 */
	public boolean enableMyLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (manager.isProviderEnabled(provider)) {
				manager.requestLocationUpdates(provider, 0, 0, this);
				enabled = true;
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		manager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
		mapView.postInvalidate();
	}

	public Location getLastFix() {
		return lastFix;
	}

	/**
	 * The last fix as a GeoPoint, or null before the first fix.
	 */
	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint myLocation = getMyLocation();
		if (shadow || myLocation == null) {
			return;
		}
		Point at = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(at.x, at.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
	}
}

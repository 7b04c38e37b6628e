package com.zenvevia.amp.lib.map.gps_map;

import android.location.Location;

import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The my-location dot of a GPS map fragment. Besides drawing the fix, it hands each new location
 * to the listener set with setLocationListener.
 */
public class FixedMyLocationOverlay extends MyLocationOverlay {

	private AmpLocationManager.AmpLocationListener listener;

	public FixedMyLocationOverlay(AbstractGpsMapFragment fragment, GPSMapView mapView) {
		super(fragment.getActivity(), mapView);
	}

	public void setLocationListener(AmpLocationManager.AmpLocationListener listener) {
		this.listener = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		if (listener != null) {
			listener.onLocationChanged(location);
		}
	}
}

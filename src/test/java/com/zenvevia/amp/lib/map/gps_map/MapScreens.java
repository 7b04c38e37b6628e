package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The map screens the way a user reaches them: a map opened with the intent it is given, taps on the map. */
class MapScreens {
	private final AppHost host;

	MapScreens(AppHost host) {
		this.host = host;
	}

	Activity open(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RuntimeEnvironment.getApplication().startActivity(intent);
		return host.follow();
	}

	/** The Google map (v2) of the screen on top. */
	GoogleMap map() {
		return mapView().getMap();
	}

	MapView mapView() {
		return (MapView) host.getActivity().findViewById(R.id.map);
	}

	/** The titles of the pins shown on the Google map, in the order they were added. */
	List<String> pinTitles() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : markers()) {
			if (marker.isVisible()) {
				titles.add(marker.getTitle());
			}
		}
		return titles;
	}

	/** The titles of the pins whose info window is open. */
	List<String> infoWindowTitles() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : markers()) {
			if (marker.isVisible() && marker.isInfoWindowShown()) {
				titles.add(marker.getTitle());
			}
		}
		return titles;
	}

	@SuppressWarnings("unchecked")
	private List<Marker> markers() throws Exception {
		Field field = GoogleMap.class.getDeclaredField("markers");
		field.setAccessible(true);
		return (List<Marker>) field.get(map());
	}

	/**
	 * Taps the map where the position is shown, dy pixels lower (negative: higher). Returns the
	 * activity on top afterwards.
	 */
	Activity tapMap(LatLng position, int dy) {
		Point at = map().getProjection().toScreenLocation(position);
		AppProcess.tapAt(mapView(), at.x, at.y + dy);
		return host.follow();
	}

	/** Taps the pin at the position, then its info window. */
	Activity tapPinAndInfoWindow(LatLng position) {
		tapMap(position, 0);
		float density = host.getActivity().getResources().getDisplayMetrics().density;
		return tapMap(position, (int) (-12 * density));
	}
}

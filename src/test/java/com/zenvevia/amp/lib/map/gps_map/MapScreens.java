package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The map screens the way a user reaches them: the app started and synced from the data service
 * stand-in, a position fix, a map item opened through the navigation manager, taps on the map.
 */
class MapScreens {
	final AppHost host = new AppHost(RuntimeEnvironment.getApplication());

	/** Starts the data service stand-in and the app, up to its home screen. */
	void start() throws Exception {
		host.startDataService();
		host.launch();
	}

	void stop() {
		host.stop();
	}

	/** The device's GPS reports this position. */
	static void locateAt(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(location);
	}

	/** Opens the item with the intent the navigation manager gives for it. */
	Activity openItem(int itemId) {
		return open(Factory.getNavigationManager().getIntentForItem(RuntimeEnvironment.getApplication(), ItemManager.getItemForId(itemId)));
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
		tap(mapView(), at.x, at.y + dy);
		return host.follow();
	}

	/** Taps the pin at the position, then its info window. */
	Activity tapPinAndInfoWindow(LatLng position) {
		tapMap(position, 0);
		float density = host.getActivity().getResources().getDisplayMetrics().density;
		return tapMap(position, (int) (-12 * density));
	}

	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}
}

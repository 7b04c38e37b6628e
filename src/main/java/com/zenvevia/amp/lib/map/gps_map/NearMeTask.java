package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the locations of a map that lie within the delegate's near-me radius (meters) of the
 * given location and pins them on the delegate's map. The pin is the map pin path when one is
 * given, else the near-me pin, sized to the delegate's pin width. The delegate must be an
 * AbstractGoogleMapFragment.
 */
public class NearMeTask extends AsyncTask<Location, Void, List<AmpLocation>> {

	private static final String TAG = "NearMeTask";

	public interface NearMeDelegate {
		GoogleMap getMap();
		int getMapPinWidth();
		int getNearMeRadius();
		void finishedNearMeUpdate(LocationMarkers markers);
	}

	private final NearMeDelegate delegate;
	private final int mapId;
	private final String mapPinPath;
	private Bitmap pin;

	public NearMeTask(NearMeDelegate delegate, int mapId, String mapPinPath) {
		this.delegate = delegate;
		this.mapId = mapId;
		this.mapPinPath = mapPinPath;
	}

	@Override
	protected List<AmpLocation> doInBackground(Location... params) {
		Location myLocation = params[0];
		int radius = delegate.getNearMeRadius();
		List<AmpLocation> nearLocations = new ArrayList<AmpLocation>();
		for (AmpLocation location : LocationInfoManager.getLocationsForMap(mapId)) {
			if (myLocation.distanceTo(location.getLocation()) <= radius) {
				nearLocations.add(location);
			}
		}
		Log.d(TAG, nearLocations.size() + " locations within " + radius + " m");

		int pinWidth = delegate.getMapPinWidth();
		Drawable marker = null;
		if (mapPinPath != null && !mapPinPath.equals("")) {
			String name = mapPinPath.substring(mapPinPath.lastIndexOf("/") + 1);
			marker = ImageFinder.getDrawable(name, mapPinPath, pinWidth);
		}
		if (marker == null) {
			marker = LibraryApplication.context.getResources().getDrawable(R.drawable.near_me_pin);
		}
		pin = ((BitmapDrawable) LocationInfoManager.getCustomMapMarker(mapId, marker, pinWidth)).getBitmap();
		return nearLocations;
	}

	@Override
	protected void onPostExecute(List<AmpLocation> locations) {
		LocationMarkers markers = new LocationMarkers((AbstractGoogleMapFragment) delegate, pin);
		markers.addMarkers(locations);
		delegate.finishedNearMeUpdate(markers);
	}
}

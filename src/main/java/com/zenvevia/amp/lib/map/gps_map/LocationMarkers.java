/*
 * Creates Google Maps markers through many addMarker overloads that fill in defaults and funnel
 * into a few methods that call GoogleMap.addMarker. Those methods register each marker with the
 * fragment's marker info, together with an item id and marker type, and append it to a list. That
 * list lets removeMarkers, setAllInvisible and setAllVisible act on every marker this instance
 * created. The map, fragment, default icon and list are set only by the two-argument constructor
 * or by init, so after the no-argument constructor init must run before any add.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.Bitmap;

import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class LocationMarkers
{
	private static final String TAG = "LocationMarkers";
	private GoogleMap map;
	/**
	 * Markers created by this instance, in creation order; removeMarkers replaces the list with a
	 * new one rather than clearing it.
	 */
	private List<Marker> markers;
	/**
	 * Default bitmap for overloads that take no icon; it is converted with
	 * BitmapDescriptorFactory.fromBitmap on every add.
	 */
	private Bitmap icon;
	private AbstractGoogleMapFragment fragment;

	public LocationMarkers()
	{

	}
	public LocationMarkers(AbstractGoogleMapFragment fragment, Bitmap defaultMarker)
	{
		this.icon = defaultMarker;
		this.fragment = fragment;
		// The map is read once here, so the marker methods keep using this map even if the
		// fragment later returns another.
		this.map = fragment.getMap();
		markers = new ArrayList<Marker>();
	}
	
	/**
	 * Same setup as the two-argument constructor; calling it again replaces the list, so markers
	 * added before are no longer reached by removeMarkers or the visibility methods.
	 */
	public void init(AbstractGoogleMapFragment fragment, Bitmap defaultMarker)
	{
		this.icon = defaultMarker;
		this.fragment = fragment;
		this.map = fragment.getMap();
		markers = new ArrayList<Marker>();
	}

	public Marker addMarker(String title, LatLng location) {
		return addMarker(title, location, MarkerInfoMap.MarkerType.LOCATION);
	}

	public Marker addMarker(String title, int itemToLaunchId, LatLng location) {
		return addMarker(title, itemToLaunchId, location, MarkerInfoMap.MarkerType.LOCATION);
	}

	public Marker addMarker(String title, int itemToLaunchId, LatLng location,
			Bitmap icon, boolean isVisible) {
		return addMarker(title, itemToLaunchId, location, MarkerInfoMap.MarkerType.LOCATION,
				isVisible, BitmapDescriptorFactory.fromBitmap(icon), false);
	}

	public Marker addMarker(String title, int itemToLaunchId, LatLng location,
			boolean isVisible) {
		return addMarker(title, itemToLaunchId, location, MarkerInfoMap.MarkerType.LOCATION,
				isVisible, BitmapDescriptorFactory.fromBitmap(icon), false);
	}

	public Marker addMarker(String title, int itemToLaunchId, String snippet,
			LatLng location) {
		return addMarker(title, itemToLaunchId, snippet, location,
				MarkerInfoMap.MarkerType.LOCATION);
	}

	public Marker addMarker(String title, int itemToLaunchId, String snippet,
			LatLng location, Bitmap icon, float xAnchor, float yAnchor) {
		return addMarker(title, itemToLaunchId, snippet, location, icon,
				xAnchor, yAnchor, MarkerInfoMap.MarkerType.LOCATION);
	}

	public Marker addMarker(String title, LatLng location, MarkerInfoMap.MarkerType markerType) {
		// Without an item id the marker is registered with id 0.
		return addMarker(title, 0, location, markerType);
	}

	public Marker addMarker(String title, int itemToLaunchId, LatLng location,
			MarkerInfoMap.MarkerType markerType) {
		return addMarker(title, itemToLaunchId, location, markerType, true,
				BitmapDescriptorFactory.fromBitmap(icon), false);
	}

	public Marker addMarker(String title, int itemToLaunchId, LatLng location,
			BitmapDescriptor icon) {
		return addMarker(title, itemToLaunchId, location, MarkerInfoMap.MarkerType.LOCATION,
				true, icon, false);
	}

	public Marker addMarker(String title, int itemToLaunchId, LatLng location,
			MarkerInfoMap.MarkerType markerType, int drawableIconResId) {
		return addMarker(title, itemToLaunchId, location, markerType, true,
				BitmapDescriptorFactory.fromResource(drawableIconResId), false);
	}

	public Marker addMarker(String title, int itemToLaunchId, LatLng location,
			MarkerInfoMap.MarkerType markerType, Bitmap icon, boolean draggable) {
		return addMarker(title, itemToLaunchId, location, markerType, true,
				BitmapDescriptorFactory.fromBitmap(icon), draggable);
	}

	public Marker addMarker(String title, int itemToLaunchId, LatLng location,
			MarkerInfoMap.MarkerType markerType, boolean draggable) {
		return addMarker(title, itemToLaunchId, location, markerType, true,
				BitmapDescriptorFactory.fromBitmap(icon), draggable);
	}

	/**
	 * Core overload most others reach: it applies position, title, icon, visibility and
	 * draggability, then registers and tracks the marker.
	 */
	public Marker addMarker(String title, int itemToLaunchId, LatLng location,
			MarkerInfoMap.MarkerType markerType, boolean isVisible, BitmapDescriptor icon,
			boolean draggable) {
		// Adding Point to MapView.
		Marker marker = map.addMarker(new MarkerOptions().position(location)
				.title(title).icon(icon).visible(isVisible)
				.draggable(draggable));
		marker.setVisible(isVisible);
		// Registration ties the new marker to itemToLaunchId and markerType in the fragment's
		// marker info, before it is added to this instance's list.
		fragment.getMarkerInfo().addMarker(marker, itemToLaunchId, markerType);
		markers.add(marker);
		return marker;
	}

	public Marker addMarker(String title, int itemToLaunchId, String snippet,
			LatLng location, MarkerInfoMap.MarkerType markerType) {
		// The marker is created without a snippet and updated afterwards, so it also gets the
		// default icon, stays visible and is not draggable.
		Marker marker = addMarker(title, itemToLaunchId, location, markerType);
		marker.setSnippet(snippet);
		return marker;
	}

	/**
	 * Builds options directly with a resource icon and an anchor; visibility and draggability are
	 * left at the Maps defaults of visible and not draggable.
	 */
	public Marker addMarker(String title, int itemToLaunchId, String snippet,
			LatLng location, int drawableIconResId, float xAnchor,
			float yAnchor, MarkerInfoMap.MarkerType markerType) {
		Marker marker = map
				.addMarker(new MarkerOptions().position(location)
						.title(title).snippet(snippet)
						.anchor(xAnchor, yAnchor)
						.icon(BitmapDescriptorFactory
								.fromResource(drawableIconResId)));
		fragment.getMarkerInfo().addMarker(marker, itemToLaunchId, markerType);
		markers.add(marker);
		return marker;
	}

	/**
	 * Delegates with isVisible set to true.
	 */
	public Marker addMarker(String title, int itemToLaunchId, String snippet,
			LatLng location, Bitmap icon, float xAnchor, float yAnchor,
			MarkerInfoMap.MarkerType markerType) {
		return addMarker(title, itemToLaunchId, snippet, location, icon, xAnchor, yAnchor, markerType, true);
	}
	
	public Marker addMarker(String title, int itemToLaunchId, String snippet,
			LatLng location, Bitmap icon, float xAnchor, float yAnchor,
			MarkerInfoMap.MarkerType markerType, boolean isVisible) {
		Marker marker = map.addMarker(new MarkerOptions().position(location)
				.title(title).snippet(snippet).anchor(xAnchor, yAnchor).visible(isVisible)
				.icon(BitmapDescriptorFactory.fromBitmap(icon)));
		fragment.getMarkerInfo().addMarker(marker, itemToLaunchId, markerType);
		markers.add(marker);
		return marker;
	}

	/**
	 * Will remove all markers from the map
	 */
	public void removeMarkers() {
		// Before init markers is null, so this and the two visibility methods do nothing.
		if (markers != null) {
			for (Marker m : markers) {
				m.remove();
			}
			markers = new ArrayList<Marker>();
		}
	}

	/**
	 * Sets all overlays invisible without removing them
	 */
	public void setAllInvisible() {
		if (markers != null) {
			for (Marker m : markers) {
				m.setVisible(false);
			}
		}
	}

	/**
	 * Will set all current overlays visible on the map
	 */
	public void setAllVisible() {
		if (markers != null) {
			for (Marker m : markers)
				m.setVisible(true);
		}
	}

	public void addMarkers(List<AmpLocation> locations) {
		addMarkers(locations, true);
	}

	/**
	 * Each location becomes a marker at its latitude and longitude, titled with its name and
	 * registered with its item id, using the default icon, type LOCATION and no dragging.
	 */
	public void addMarkers(List<AmpLocation> locations, boolean visible) {
		for (AmpLocation loc : locations) {
			LatLng point = new LatLng(loc.getLatitude(), loc.getLongitude());
			String title = loc.getName();

			addMarker(title, loc.getItemId(), point, visible);
		}
	}

	/**
	 * Single-location form that uses the given bitmap instead of the default icon.
	 */
	public void addMarker(AmpLocation location, Bitmap icon, boolean visible) {
		LatLng point = new LatLng(location.getLatitude(),
				location.getLongitude());
		String title = location.getName();

		addMarker(title, location.getItemId(), point, icon, visible);
	}
}

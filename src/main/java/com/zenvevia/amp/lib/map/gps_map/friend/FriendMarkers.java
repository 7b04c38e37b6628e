package com.zenvevia.amp.lib.map.gps_map.friend;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.Friend;
import com.zenvevia.amp.lib.map.gps_map.AbstractGoogleMapFragment;
import com.zenvevia.amp.lib.map.gps_map.LocationMarkers;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Draws the friends of the friend finder on a Google map fragment, one marker per friend named
 * after the friend. Each redraw replaces the markers of the last one.
 */
public class FriendMarkers {

	private static final String TAG = "FriendMarkers";
	private AbstractGoogleMapFragment fragment;
	private LocationMarkers markers;

	public void init(AbstractGoogleMapFragment fragment) {
		this.fragment = fragment;
		markers = null;
	}

	/**
	 * Runs on the UI thread. Before init (the map is still loading) there is no map to draw on.
	 */
	public void redrawFriends(List<Friend> friends) {
		if (fragment == null) {
			return;
		}
		removeMarkers();
		if (markers == null) {
			markers = new LocationMarkers(fragment,
					BitmapFactory.decodeResource(fragment.getResources(), R.drawable.friend_pin));
		}
		Log.d(TAG, "drawing " + friends.size() + " friends");
		for (Friend friend : friends) {
			markers.addMarker(friend.getName(), new LatLng(friend.getLatitude(), friend.getLongitude()),
					MarkerInfoMap.MarkerType.FRIEND);
		}
	}

	public void removeMarkers() {
		if (markers != null) {
			markers.removeMarkers();
		}
	}
}

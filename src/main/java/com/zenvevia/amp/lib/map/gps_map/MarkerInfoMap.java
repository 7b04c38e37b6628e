package com.zenvevia.amp.lib.map.gps_map;

import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, for each marker put on the Google map, the item it opens and what kind of marker it
 * is, so an info window click can be handled.
 */
public class MarkerInfoMap {

	/**
	 * LOCATION markers open their item when the info window is clicked; FRIEND markers do not.
	 */
	public enum MarkerType {
		LOCATION, FRIEND
	}

	public static class MarkerInfo {
		private final int markerId;
		private final MarkerType type;

		public MarkerInfo(int markerId, MarkerType type) {
			this.markerId = markerId;
			this.type = type;
		}

		/**
		 * The id of the item the marker opens, 0 for none.
		 */
		public int getMarkerId() {
			return markerId;
		}

		public MarkerType getType() {
			return type;
		}
	}

	private final Map<Marker, MarkerInfo> markers = new HashMap<Marker, MarkerInfo>();

	public void addMarker(Marker marker, int itemId, MarkerType type) {
		markers.put(marker, new MarkerInfo(itemId, type));
	}

	/**
	 * Null for a marker that was not added here.
	 */
	public MarkerType getType(Marker marker) {
		MarkerInfo info = markers.get(marker);
		return info == null ? null : info.getType();
	}

	public MarkerInfo getMarkerInfo(Marker marker) {
		return markers.get(marker);
	}
}

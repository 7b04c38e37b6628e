package com.zenvevia.amp.lib.map.gps_map.trail;

import com.google.android.maps.GeoPoint;

import java.util.List;

/**
 * A named trail made of one or more paths of GeoPoints.
 */
public class Trail {

	private String name;
	private List<List<GeoPoint>> paths;

	public Trail(String name, List<List<GeoPoint>> paths) {
		this.name = name;
		this.paths = paths;
	}

	public String getName() {
		return name;
	}

	public List<List<GeoPoint>> getPaths() {
		return paths;
	}

	/**
	 * The first point of the first path that has one, or null.
	 */
	public GeoPoint getFirstPoint() {
		if (paths != null) {
			for (List<GeoPoint> points : paths) {
				if (points.size() > 0) {
					return points.get(0);
				}
			}
		}
		return null;
	}
}

package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Class Used to put a single color over most of the map
 */
public class MapCoverOverlay extends Overlay {

	private static final String TAG = "MapCoverOverlay";

	/**
	 * Paint used to paint overlay
	 */
	Paint paint;
	
	/**
	 * First corner for area that is painted
	 */
	private GeoPoint corner1;
	
	/**
	 * Second corner for area that is painted
	 */
	private GeoPoint corner2;

	/**
	 * If set to true, we ignore corners and paint whole map view.
	 */
	boolean entireMap;

	/**
	 * Constructor
	 * 
	 * @param maxLatitude
	 *            The maximum latitude for the coverage areas
	 * @param minLatitude
	 *            The minimum latitude for the cover
	 * @param maxLongitude
	 *            The maximum longitude for the cover
	 * @param minLongitude
	 *            The minimum longitude for the cover
	 */
	public MapCoverOverlay(double maxLatitude, double minLatitude,
			double maxLongitude, double minLongitude) {
		// GeoPoints take microdegrees
		int maxLat = (int) (maxLatitude * 1E6);
		
		// Casting truncates toward zero, so 45.1234567 becomes 45123456 microdegrees.
		int minLat = (int) (minLatitude * 1E6);

		int maxLon = (int) (maxLongitude * 1E6);
		
		int minLon = (int) (minLongitude * 1E6);
		

		// corner1 holds both maxima and corner2 both minima, whatever order the caller had in
		// mind.
		this.corner1 = new GeoPoint(maxLat, maxLon);
		this.corner2 = new GeoPoint(minLat, minLon);
		this.entireMap = false;

		Log.d(TAG,
				"mapcover corner 1:" + corner1.getLatitudeE6() + ","
						+ corner1.getLongitudeE6());
		Log.d(TAG,
				"mapcover corner 2:" + corner2.getLatitudeE6() + ","
						+ corner2.getLongitudeE6());

		// Opaque light grey (alpha 255), so the map under the rectangle is fully hidden.
		paint = new Paint();
		paint.setARGB(255, 222, 222, 222);
	}

	/**
	 * Constructor to fill whole map.
	 * 
	 * @param entireMap
	 *            Ignored; the whole map view is always painted.
	 */
	public MapCoverOverlay(boolean entireMap) {
		
		// Corners stay null here. draw never reads them in this mode.
		this.entireMap = true;
		paint = new Paint();
		paint.setARGB(255, 222, 222, 222);
	}

	/**
	 * Actually paints the overlay
	 * 
	 * @param canvas
	 *            Canvas used to draw
	 * @param mapView
	 *            Mapview this is drawn on
	 * @param shadow
	 *            Whether this is the "shadow" to layer behind.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		Projection proj = mapView.getProjection();
		int top;
		int bottom;
		int left;
		int right;

		// Covers the view's own pixel bounds, so the cover follows panning and resizing.
		if (entireMap) {
			top = 0;
			bottom = mapView.getHeight();
			left = 0;
			right = mapView.getWidth();

		} else {
			Point pt1 = proj.toPixels(this.corner1, null);
			Point pt2 = proj.toPixels(this.corner2, null);

			// The corners are sorted on screen, because screen y grows downward: the larger
			// latitude gives the smaller y. Rect expects left <= right and top <= bottom.
			if (pt1.x < pt2.x) {
				left = pt1.x;
				right = pt2.x;
			} else {
				left = pt2.x;
				right = pt1.x;
			}
			if (pt1.y < pt2.y) {
				top = pt1.y;
				bottom = pt2.y;
			} else {
				top = pt2.y;
				bottom = pt1.y;
			}
		}

		Rect rect = new Rect(left, top, right, bottom);
		canvas.drawRect(rect, paint);
	}
}

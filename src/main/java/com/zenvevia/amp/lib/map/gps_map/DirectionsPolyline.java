package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the path of a Track on a Google map, as a tile overlay whose tiles show the line. The
 * path is the sub-track of each track point in turn, or the point itself when it has none.
 */
public class DirectionsPolyline {

	private static final String TAG = "DirectionsPolyline";
	private static final int TILE_SIZE = 256;
	private static final int LINE_COLOR = 0xCC1565C0;
	private static final float LINE_WIDTH = 6;

	private final GoogleMap map;
	private final Track track;
	private TileOverlay lineOverlay;

	public DirectionsPolyline(GoogleMap map, Track track) {
		this.map = map;
		this.track = track;
	}

	public void drawLine() {
		clearDirectionsLines();
		final List<LatLng> line = new ArrayList<LatLng>();
		for (TrackPoint point : track.getPoints()) {
			if (point.getSubTrack() != null) {
				for (GeoPoint gp : point.getSubTrack()) {
					line.add(AbstractGoogleMapFragment.fromGeoPoint(gp));
				}
			} else {
				line.add(point.getLatLng());
			}
		}
		Log.d(TAG, "drawing line of " + line.size() + " points");
		lineOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new TileProvider() {
			@Override
			public Tile getTile(int x, int y, int zoom) {
				return drawTile(line, x, y, zoom);
			}
		}));
	}

	public void clearDirectionsLines() {
		if (lineOverlay != null) {
			lineOverlay.remove();
			lineOverlay = null;
		}
	}

	/**
	 * The tile at column x, row y (from the north) of the zoom level, with the part of the line
	 * that crosses it. Points are placed in Web Mercator pixels of 256-pixel tiles.
	 */
	private static Tile drawTile(List<LatLng> line, int x, int y, int zoom) {
		double worldSize = TILE_SIZE * Math.pow(2, zoom);
		Path path = new Path();
		for (int i = 0; i < line.size(); i++) {
			LatLng point = line.get(i);
			double sinLat = Math.sin(Math.toRadians(point.latitude));
			float px = (float) ((point.longitude + 180) / 360 * worldSize - x * TILE_SIZE);
			float py = (float) ((0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize - y * TILE_SIZE);
			if (i == 0) {
				path.moveTo(px, py);
			} else {
				path.lineTo(px, py);
			}
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(LINE_COLOR);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(LINE_WIDTH);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		Bitmap bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawPath(path, paint);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		bitmap.recycle();
		return new Tile(TILE_SIZE, TILE_SIZE, png.toByteArray());
	}
}

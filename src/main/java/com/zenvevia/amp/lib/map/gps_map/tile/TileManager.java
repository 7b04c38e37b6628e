package com.zenvevia.amp.lib.map.gps_map.tile;

import com.zenvevia.amp.lib.map.gps_map.MapCoverOverlay;
import com.google.android.maps.GeoPoint;

public class TileManager {
	private static final String TAG = "TileManager";
	private static int MAP_COVER_POSITION = 0;
	
	private static MapCoverOverlay baseCover;
	
	/* static resolution for all image tiles */
	final static private double initialRes = 156543.03392804097;
	/* static offset for all image tiles */
	final static private double oShift = 20037508.342789244d;

	/**
	 * Row counted from the south edge of the world. Latitude goes through Mercator to meters, then
	 * is divided by this zoom's resolution and 256-pixel tiles. Ceil minus one puts a value lying
	 * on a tile edge into the lower tile.
	 */
	public static int tileYForLatitude(double latitude, int zoom, boolean isInverted) {
        double mx = latitude;
        double my = Math.log( Math.tan((90 + mx) * Math.PI / 360)) / (Math.PI / 180);

        my = oShift * my / 180.0;

        // new resolution
        double resVar = initialRes / Math.pow(2, zoom);

        // if you want a relative position in this picture (0,0) is top
        // left (-20037508,20037508)
        int tY = (int) ( Math.ceil( (oShift + my) / resVar / 256) - 1);
		// Flips the row to 2^zoom - 1 - tY, counting from the north instead; at zoom 2, row 0
		// becomes 3.
		if (isInverted) {
			// invert the y value, which only works if 1:1, square
			tY = (int) Math.abs((tY + 1) - Math.pow(2.0, zoom));
		}
		return (tY);
	}

	/**
	 * At zoom 1, longitude 90 lies 1.5 tile widths east of the west edge, giving column 1.
	 */
	public static int tileXForLongitude(double longitude, int zoom) {
        double mx = longitude;

        mx = oShift * mx / 180.0;

        // new resolution
        double resVar = initialRes / Math.pow(2, zoom);

        // if you want a relative position in this picture (0,0) is top
        // left (-20037508,20037508)
        int tX = (int) ( Math.ceil( (oShift + mx) / resVar / 256) - 1);
		return (tX);
	}

	/**
	 * South edge of the row; an inverted row is flipped back first. The start and end methods give
	 * a tile's north-west and south-east corners.
	 */
	public static double tileLatEnd(int yTile, int zoom, boolean isInverted) {
		double dRes = 2 * Math.PI * 6378137 / 256 / Math.pow(2.0, zoom);

		if (isInverted) {
			yTile = (int) Math.abs((yTile + 1) - Math.pow(2.0, zoom));
		}
		double lat = ((yTile * 256) * dRes - oShift) / oShift * 180.0;
		
		lat  = 180/Math.PI*(2*Math.atan(Math.exp(lat*Math.PI/180.0))-Math.PI/2.0);
		return (lat);
	}
	
	public static double tileLonEnd(int xTile, int zoom) {
		double dRes = 2 * Math.PI * 6378137 / 256 / Math.pow(2.0, zoom);

		// each individual tile starts in the upper left;
		// new res * 256 => distance to complete tile
		
		// here we add one, since tiled starts at negative of utm origin:
		double lon = ((double)((xTile + 1) * 256) * dRes - oShift)
				/ oShift * 180.0;
		return (lon);
	}
	
	public static double tileLatStart(int yTile, int zoom, boolean isInverted) {
		double dRes = 2 * Math.PI * 6378137 / 256 / Math.pow(2.0, zoom);

		if (isInverted) {
			yTile = (int) Math.abs((yTile + 1) - Math.pow(2.0, zoom));
		}
		// + 1 since we start at the negative of the Cartesian origin
		double lat = (double)((yTile + 1) * 256) * dRes;
		lat = (lat - oShift) / oShift * 180.0;
		lat = 180/Math.PI*(2*Math.atan(Math.exp(lat*Math.PI/180.0))-Math.PI/2.0);
		return (lat);
	}

	public static double tileLonStart(int xTile, int zoom) {
		double dRes = 2 * Math.PI * 6378137 / 256 / Math.pow(2.0, zoom);

		// each individual tile starts in the upper left;
		// new res * 256 => distance to complete tile
		double lon = ((xTile * 256) * dRes - oShift)
				/ oShift * 180.0;
		return (lon);
	}

	/**
	 * Rows count from the north here, whatever the inversion; the result is in microdegrees,
	 * truncated.
	 */
	public static GeoPoint tileCenter(int xTile, int yTile, int zoom) {
		double latCenter = (double) yTile + 0.5;
		double lonCenter = (double) xTile + 0.5;
		
		double n = Math.pow(2.0, zoom);
		double lon = lonCenter/ n * 360 - 180;
		double latRad = Math.atan(Math.sinh(Math.PI * (1 - 2 * latCenter / n )));
		double lat = Math.toDegrees(latRad);
		
		GeoPoint point = new GeoPoint((int) (lat * ((double) 1E6)), (int) (lon * ((double) 1E6)));
		return point;
	}

}

/*
 * Draws one zoom level of a tiled map over a MapView. Each draw takes the visible box in
 * microdegrees, turns it into a clamped range of tile indices through TileManager, draws each tile
 * the provider already holds into the pixel rectangle of its corners, and gathers the rest. When
 * the map centre has moved since the last draw, the missing tiles go to the provider, followed by
 * a redraw request. Zoom and centre from the previous draw decide when caches are cleared and
 * tiles fetched.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.zenvevia.amp.lib.map.tiled.TileFactory;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.HashSet;
import java.util.Set;

public class TilesOverlay extends Overlay {
	// constant
	private static final String TAG = "TilesOverlay";
	private static final int TILE_PADDING = 1;

	private static final int TILE_SIZE = 128;

	// private
	private MapView mMapView;
	/**
	 * Supplies the tile index limits getTileBounds clamps to; replaced together with the zoom in
	 * setZoomLevel.
	 */
	private TileFactory.ZoomInfo mZoomInfo;

	// callback
	private TileMapInterface map;

	// zoom level
	private int mZoomLevel;
	/**
	 * Zoom and centre seen by the previous draw; a change in them triggers cache clearing and tile
	 * fetching respectively.
	 */
	private int previousZoomLevel = 0;

	private Paint debugPaint;
	private LegacyTileProvider provider;

	/**
	 * False for one draw after requestRedrawNoCache; draw sets it back to true at the end.
	 */
	private boolean redrawWithCaching = true;

	private boolean minZoomLevel;
	
	GeoPoint center;
	Point startPoint, endPoint;
	/**
	 * Visible box in microdegrees, filled by setCacheSize and again at the start of each draw.
	 */
	double minLat, maxLat, minLong, maxLong;

	public TilesOverlay(int zoomLevel, MapView mapView, TileFactory.ZoomInfo zoomInfo,
			TileMapInterface tileMapInterface, boolean isMinZoomLevel, boolean invertY, LegacyTileProvider provider) {
		Log.d(TAG, "constructor. is base:" + isMinZoomLevel + " zoomlevel:" + zoomLevel);
		mZoomLevel = zoomLevel;
		mZoomInfo = zoomInfo;
		mMapView = mapView;
		map = tileMapInterface;
		minZoomLevel = isMinZoomLevel;
		this.provider = provider;
		// Registers this overlay with the provider before any draw happens.
		provider.setOverlay(this);
		invertedY = invertY;

		setCacheSize();
	}
	
	public TilesOverlay(int zoomLevel, MapView mapView, TileFactory.ZoomInfo zoomInfo,
			TileMapInterface tileMapInterface, boolean isMinZoomLevel, LegacyTileProvider provider) {
		this(zoomLevel,mapView,zoomInfo,tileMapInterface,isMinZoomLevel,false,provider);
	}
	
	private void setCacheSize() {
		center = mMapView.getMapCenter();
		int latSpan = mMapView.getLatitudeSpan();
		int lonSpan = mMapView.getLongitudeSpan();
		minLat = center.getLatitudeE6() - latSpan * 0.5;
		maxLat = center.getLatitudeE6() + latSpan * 0.5;
		minLong = center.getLongitudeE6() - lonSpan * 0.5;
		maxLong = center.getLongitudeE6() + lonSpan * 0.5;
	}

	/**
	 * gets the zoom level of this tilesoverlay
	 * 
	 * @return the zoom level
	 */
	public int getZoomLevel() {
		return mZoomLevel;
	}

	public void setZoomLevel(int zoomLevel,	TileFactory.ZoomInfo zoomInfo) {
		Log.d(TAG, "set zoom level:" + zoomLevel + " mZoom:" + mZoomLevel
				+ " is base:" + minZoomLevel);
		// Only a real change swaps the zoom info and invalidates the view; the next draw then sees
		// previousZoomLevel differ and clears the provider caches.
		if (mZoomLevel != zoomLevel) {
			Log.d(TAG, "actually setting zoom. new zoom:" + zoomLevel);
			mZoomLevel = zoomLevel;
			Log.d(TAG, "zoom has been set:" + mZoomLevel);
			mZoomInfo = zoomInfo;
			mMapView.invalidate();
		}
	}

	private Paint getPaint() {
		if (debugPaint != null) {
			return (Paint) debugPaint;
		} else {
			debugPaint = new Paint();
			debugPaint.setColor(Color.RED);
			debugPaint.setStrokeWidth((float) 2.0);
			debugPaint.setStyle(Paint.Style.STROKE);
			return debugPaint;
		}
	}
	
	public void requestRedrawNoCache() {
		redrawWithCaching = false;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		boolean superValue = false;

		// Shadow passes draw nothing, and an overlay at the map's minimum zoom draws only if it
		// was built as the base one.
		if (!shadow
				&& ((mZoomLevel != this.map.getMinZoom()) || minZoomLevel)) {
			// not for shadow drawing and if not for the map's auto background
			// (which is for > min Zoom Level)
			// if the zoom is new, lets clear our caches. we can do this
			// because map panning won't change our zoom at all
			if (redrawWithCaching && (previousZoomLevel != mZoomLevel)) {
				Log.d(TAG, "NEW ZOOM LEVEL, clearing caches");
				provider.clearAllCaches();
			}

			// otherwise, lets draw as usual
			center = mMapView.getMapCenter();
			int latSpan = mMapView.getLatitudeSpan();
			int lonSpan = mMapView.getLongitudeSpan();
			minLat = center.getLatitudeE6() - latSpan * 0.5;
			maxLat = center.getLatitudeE6() + latSpan * 0.5;
			minLong = center.getLongitudeE6() - lonSpan * 0.5;
			maxLong = center.getLongitudeE6() + lonSpan * 0.5;

			tileBounds = getTileBounds();
			loadTilesFromCache(canvas);

			// if the map moved, request the tiles that were missing
			if (redrawWithCaching && !mapView.getMapCenter().equals(previousCenter)) {
				cacheTiles();
			}

			// update our previous lat/lon values
			if (!mapView.getMapCenter().equals(previousCenter)) {
				// A no-cache draw still records centre and zoom, so changes it saw later neither
				// clear caches nor fetch tiles.
				previousCenter = mapView.getMapCenter();
			}

			// lastly, set the previous zoom level
			if (previousZoomLevel != mZoomLevel) {
				previousZoomLevel = mZoomLevel;
			}

			// reset the redraw
			redrawWithCaching = true;

			// call super to finish up the drawing (if needed)
			superValue = super.draw(canvas, mapView, shadow, when);
		}

		return superValue;
	}

	private void loadTilesFromCache(Canvas canvas) {
		// this will keep track of all tiles we want to cache, which
		// are tiles in our bounds that are not loaded yet.
		tilesToCache = new HashSet<AmpTile>();
		// Emptied first so the visible set holds only tiles drawn in this pass.
		provider.clearVisibleTiles();

		// nitty gritty
		for (int x = tileBounds.minXTile; x <= tileBounds.maxXTile; x++) {
			for (int y = tileBounds.minYTile; y <= tileBounds.maxYTile; y++) {
				AmpTile tile = new AmpTile(x, y, mZoomLevel);
				Bitmap bitmap = provider.getTile(tile);
				if (bitmap == null) {
					// Missing tiles are not drawn now; cacheTiles fetches them when the centre has
					// moved.
					tilesToCache.add(tile);
				} else {
					provider.addToVisibleCache(tile, bitmap);

					// storing up critical region
					startPoint = startPointForTile(x, y, mMapView.getProjection());
					endPoint = endPointForTile(x, y, mMapView.getProjection());
					
					// start is the tile's north-west corner and end its south-east one, giving
					// left, top, right and bottom in screen pixels.
					Rect rect = new Rect(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
					drawTile(canvas, bitmap, rect);
				}
			}
		}
	}

	private void cacheTiles() {
		if (tilesToCache.size() > 0) {
			provider.cacheImages(tilesToCache);
			provider.requestRedraw();
		}
	}

	public void destroyCache() {
		provider.clearAllCaches();
	}

	/**
	 * Calculates the tile range covering the visible map area, padded by one
	 * tile and clamped to the bounds of the current zoom level.
	 * 
	 */
	private TileBounds getTileBounds() {
		int minXTile;
		int maxXTile;
		int minYTile;
		int maxYTile;

		// Tile x is ceil(2^zoom * (lon + 180) / 360) - 1, so at zoom 1 longitudes -10 and 10 give
		// tiles 0 and 1.
		minXTile = TileManager.tileXForLongitude(minLong / 1e6, mZoomLevel) - TILE_PADDING;
		// The padding cancels on the maximum side: edges on tiles 3 and 5 give the range 2 to 5.
		maxXTile = TileManager.tileXForLongitude(maxLong / 1e6, mZoomLevel) - TILE_PADDING + 1;
		
		minYTile = TileManager.tileYForLatitude(minLat / 1e6, mZoomLevel, invertedY) - TILE_PADDING;
		maxYTile = TileManager.tileYForLatitude(maxLat / 1e6, mZoomLevel, invertedY) - TILE_PADDING + 1;

		// swap the bounds if they came out reversed
		if (maxXTile < minXTile) {
			int temp = maxXTile;
			maxXTile = minXTile;
			minXTile = temp;
		}
		if (maxYTile < minYTile) {
			int temp = maxYTile;
			maxYTile = minYTile;
			minYTile = temp;
		}

		// If the view lies wholly outside the zoom's tiles, clamping can leave a minimum above its
		// maximum, and the draw loops then run zero times.
		if (minXTile < mZoomInfo.getMinXTile()) {
			minXTile = mZoomInfo.getMinXTile();
		}
		if (maxXTile > mZoomInfo.getMaxXTile()) {
			maxXTile = mZoomInfo.getMaxXTile();
		}
		if (minYTile < mZoomInfo.getMinYTile()) {
			minYTile = mZoomInfo.getMinYTile();
		}
		if (maxYTile > mZoomInfo.getMaxYTile()) {
			maxYTile = mZoomInfo.getMaxYTile();
		}

		return new TileBounds(minXTile, maxXTile, minYTile, maxYTile);
	}

	private void drawTile(Canvas canvas, Bitmap tile, Rect rect) {
		// A bitmap recycled after lookup is skipped, since drawing a recycled bitmap fails.
		if (tile != null && !tile.isRecycled()) {
			// The null source rectangle scales the whole bitmap into rect.
			canvas.drawBitmap(tile, null, rect, null);
		}
	}

	public GeoPoint startGeoPointForTileIndex(int xTile, int yTile, int zoom) {
        double lat = TileManager.tileLatStart(yTile, zoom, invertedY);
        double lon = TileManager.tileLonStart(xTile, zoom);
		// Degrees become the integer microdegrees GeoPoint takes; the cast truncates toward zero.
		return new GeoPoint((int) (lat * (double) 1E6), (int) (lon * (double) 1E6));
	}

	private Point startPointForTile(int x, int y, Projection projection) {
		Point point = new Point();
		GeoPoint gp = startGeoPointForTileIndex(x, y, mZoomLevel);
		projection.toPixels(gp, point);
		return point;
	}

	private Point endPointForTile(int x, int y, Projection projection) {
		Point point = new Point();
		double lat = TileManager.tileLatEnd(y, mZoomLevel, invertedY);
		double lon = TileManager.tileLonEnd(x, mZoomLevel);
		GeoPoint gp = new GeoPoint((int) (lat * (double) 1E6), (int) (lon * (double) 1E6));
		
		projection.toPixels(gp, point);
		return point;
	}

	private class TileBounds {
		public TileBounds(int minXTile, int maxXTile, int minYTile,
				int maxYTile) {
			this.minXTile = minXTile;
			this.maxXTile = maxXTile;
			this.minYTile = minYTile;
			this.maxYTile = maxYTile;
		}
		int minXTile, maxXTile, minYTile, maxYTile;
	}

	private TileBounds tileBounds;

	private GeoPoint previousCenter;

	/**
	 * Rebuilt on each draw with the in-range tiles the provider could not return.
	 */
	private Set<AmpTile> tilesToCache;

	private boolean invertedY;
}

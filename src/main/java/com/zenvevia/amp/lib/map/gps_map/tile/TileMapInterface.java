package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.Bitmap;

/**
 * Callbacks a tiled map supplies to its overlays: zoom range, per-zoom tile bounds, tile file
 * names and tile bitmaps.
 */
public interface TileMapInterface {
	public void setupTileOverlays();
	public void setupBaseTiles();
	public void setZoom(int newZoom);
	public int getStartingZoom();
	public void setupBounds();
	public int getCurrentZoom();
	public int getMaxZoom();
	public int getMinZoom();
	public boolean isBoundsValid();
	public ZoomLevelTileBounds getBounds(int zoom);
	public String getFilename(int tileRow, int tileColumn, int zoom);
	public Bitmap getTileBitmap(int zoomLevel, int x, int y, int quality);
}

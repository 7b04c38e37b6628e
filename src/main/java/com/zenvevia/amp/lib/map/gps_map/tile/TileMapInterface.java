package com.zenvevia.amp.lib.map.gps_map.tile;

/**
 * Callbacks a tiled map supplies to its overlays: zoom range, per-zoom tile bounds and tile file
 * names.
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
}

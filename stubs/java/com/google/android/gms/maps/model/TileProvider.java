package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps Android API v2 TileProvider: gives the tile image at tile column x,
 * row y of a zoom level.
 */
public interface TileProvider {
	Tile getTile(int x, int y, int zoom);
}

package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps Android API v2 Tile: one encoded (PNG or JPEG) map tile image and its
 * size in pixels, as a TileProvider hands it out.
 */
public final class Tile {
	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}

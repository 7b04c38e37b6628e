package com.zenvevia.amp.lib.map.gps_map.tile;

/**
 * Key of one map tile: its column x, row y and zoom level. Two tiles with the same three values
 * are equal, so a tile can be looked up in the TileCache.
 */
public class AmpTile {

	private final int x;
	private final int y;
	private final int zoom;

	public AmpTile(int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZoom() {
		return zoom;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AmpTile)) {
			return false;
		}
		AmpTile other = (AmpTile) o;
		return x == other.x && y == other.y && zoom == other.zoom;
	}

	@Override
	public int hashCode() {
		return (zoom * 31 + x) * 31 + y;
	}

	@Override
	public String toString() {
		return zoom + "/" + x + "/" + y;
	}
}

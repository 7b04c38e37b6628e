package com.zenvevia.amp.lib.map.gps_map.tile;

/**
 * The tiles that exist at one zoom level: columns minXTile..maxXTile and rows minYTile..maxYTile.
 * inverted tells whether the rows count from the north (Google) rather than from the south (TMS).
 */
public class ZoomLevelTileBounds {

	private final int zoom;
	private final int minXTile;
	private final int maxXTile;
	private final int minYTile;
	private final int maxYTile;
	private final boolean inverted;

	public ZoomLevelTileBounds(int zoom, int minXTile, int maxXTile, int minYTile, int maxYTile, boolean inverted) {
		this.zoom = zoom;
		this.minXTile = minXTile;
		this.maxXTile = maxXTile;
		this.minYTile = minYTile;
		this.maxYTile = maxYTile;
		this.inverted = inverted;
	}

	public int getMinXTile() {
		return minXTile;
	}

	public int getMaxXTile() {
		return maxXTile;
	}

	public int getMinYTile() {
		return minYTile;
	}

	public int getMaxYTile() {
		return maxYTile;
	}

	@Override
	public String toString() {
		return "zoom " + zoom + " x " + minXTile + ".." + maxXTile + " y " + minYTile + ".." + maxYTile
				+ (inverted ? " inverted" : "");
	}
}

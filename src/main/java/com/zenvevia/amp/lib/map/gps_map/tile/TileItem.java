/*
 * Describes one map tile as an overlay item with empty title and snippet: a path, zoom level and
 * x/y tile indices, plus a loaded flag and a removal flag. Both flags start false and change only
 * through their setters.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class TileItem extends OverlayItem {
	private String tilePath;
	private int zoomLevel, tileX, tileY;
	private boolean tileLoaded, removeFlag;

	/**
	 * Zoom level and tile indices stay at zero with this constructor.
	 */
	public TileItem(GeoPoint point, String pathUri) {
		super(point, "", "");
		// The path is stored as given; nothing checks that it exists.
		tilePath = pathUri;
		tileLoaded = false;
	}

	public TileItem(GeoPoint point, String pathUri, int zoom, int xTile,
			int yTile) {
		super(point, "", "");
		tilePath = pathUri;
		zoomLevel = zoom;
		tileX = xTile;
		tileY = yTile;
		tileLoaded = false;
	}

	public TileItem(GeoPoint point, String pathUri, int zoom, int xTile,
			int yTile, Drawable background) {
		super(point, "", "");
		tilePath = pathUri;
		zoomLevel = zoom;
		tileX = xTile;
		tileY = yTile;
		tileLoaded = false;
		// The given drawable becomes this item's marker.
		this.setMarker(background);
	}

	public String getTilePath() {
		return tilePath;
	}

	public void setTilePath(String tilePath) {
		this.tilePath = tilePath;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public int getTileY() {
		return tileY;
	}

	public void setTileY(int tileY) {
		this.tileY = tileY;
	}

	public int getTileX() {
		return tileX;
	}

	public void setTileX(int tileX) {
		this.tileX = tileX;
	}

	public void setTileLoaded(boolean tileLoaded) {
		this.tileLoaded = tileLoaded;
	}

	public boolean isTileLoaded() {
		return tileLoaded;
	}

	public void setRemoveFlag(boolean removeFlag) {
		this.removeFlag = removeFlag;
	}

	public boolean flaggedToRemove() {
		return removeFlag;
	}

}

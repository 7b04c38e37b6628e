package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps Android API v2 TileOverlayOptions: the provider and visibility that
 * GoogleMap.addTileOverlay gives a new TileOverlay. Visible by default.
 */
public final class TileOverlayOptions {
	TileProvider tileProvider;
	boolean visible = true;

	public TileOverlayOptions() {
	}

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}
}

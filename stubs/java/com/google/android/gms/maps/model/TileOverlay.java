package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Stand-in for Google Maps Android API v2 TileOverlay: a tile provider kept by a GoogleMap (the
 * stand-in map draws no tiles). Made by GoogleMap.addTileOverlay, which passes the map's overlay
 * list; remove takes the overlay off that list.
 */
public final class TileOverlay {
	private final Collection<TileOverlay> overlays;
	private final TileProvider tileProvider;
	private final boolean visible;

	public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> overlays) {
		this.overlays = overlays;
		this.tileProvider = options.tileProvider;
		this.visible = options.visible;
	}

	public void remove() {
		overlays.remove(this);
	}
}

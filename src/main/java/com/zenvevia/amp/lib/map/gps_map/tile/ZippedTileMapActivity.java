package com.zenvevia.amp.lib.map.gps_map.tile;

import android.os.Bundle;

public class ZippedTileMapActivity extends TileAssetMapActivity {
	private static final String TAG = "ZippedTileMapActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Hands a fresh ZippedTileMapFragment to the parent's two-argument onCreate.
		super.onCreate(savedInstanceState, new ZippedTileMapFragment());
	}
}

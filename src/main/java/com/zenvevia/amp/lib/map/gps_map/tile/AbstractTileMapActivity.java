package com.zenvevia.amp.lib.map.gps_map.tile;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts an AbstractTileMapFragment, the Google map drawn from a downloaded tile package; the
 * intent extras become its arguments.
 */
public class AbstractTileMapActivity extends AmpFragmentActivity {

	private static final String TAG = "AbstractTileMapActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new AbstractTileMapFragment());
	}
}

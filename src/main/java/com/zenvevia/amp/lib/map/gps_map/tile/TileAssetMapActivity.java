/*
 * Activity that hosts a TileAssetMapFragment by passing a new one to the superclass's two-argument
 * onCreate.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.os.Bundle;

import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;

public class TileAssetMapActivity extends GPSMapActivity  {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		onCreate(savedInstanceState, new TileAssetMapFragment());
	}
	
}

package com.zenvevia.amp.lib.map.gps_map;

import android.os.Bundle;

/**
 * Hosts the GPS map fragment; the intent extras become its arguments.
 */
public class GPSMapActivity extends AbstractGpsMapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, new GpsMapFragment());
	}
}

package com.zenvevia.amp.lib.map.gps_map;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a GoogleMapFragment; the intent extras become its arguments.
 */
public class GoogleMapActivity extends AmpFragmentActivity {

	private static final String TAG = "GoogleMapActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new GoogleMapFragment());
	}
}

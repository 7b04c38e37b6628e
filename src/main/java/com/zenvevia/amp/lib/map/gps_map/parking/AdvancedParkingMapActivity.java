package com.zenvevia.amp.lib.map.gps_map.parking;

import android.os.Bundle;

import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;

/**
 * The advanced parking map: the GPS map screen (an AdvancedParkingMapFragment, which ParkingService
 * shows the lot information on).
 */
public class AdvancedParkingMapActivity extends GPSMapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, new AdvancedParkingMapFragment());
	}
}

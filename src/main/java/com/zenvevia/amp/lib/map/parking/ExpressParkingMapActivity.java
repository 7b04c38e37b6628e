/*
 * Gives AbstractParkingMapActivity the express lot tables from ParkingService. The base class
 * fetches the lot states and then draws a ParkingMapView with these details.
 */
package com.zenvevia.amp.lib.map.parking;

import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingButtonInfo;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingDetails;

import java.util.ArrayList;
import java.util.Map;

/**
 * Occupancy map of the express parking lots.
 */
public class ExpressParkingMapActivity extends AbstractParkingMapActivity {
	private static final String TAG = "ExpressParkingMapActivity";

	@Override
	protected Map<Integer, ParkingDetails> getParkingInfo() {
		return ParkingService.EXPRESS_INFO;
	}

	@Override
	protected ArrayList<ParkingButtonInfo> getParkingButtons() {
		// No resource flag picks a variant here, unlike the on-site map.
		return ParkingService.EXPRESS_BUTTON_INFO;
	}
}

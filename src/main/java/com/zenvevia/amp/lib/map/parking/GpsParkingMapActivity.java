package com.zenvevia.amp.lib.map.parking;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingButtonInfo;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingDetails;

import java.util.ArrayList;
import java.util.Map;

/**
 * Occupancy map of the on-site lots. The bool show_green_parking_lots tells which on-site map
 * picture the app ships: with the green lots, or the one without them.
 */
public class GpsParkingMapActivity extends AbstractParkingMapActivity {
	private static final String TAG = "GpsParkingMapActivity";

	@Override
	protected Map<Integer, ParkingDetails> getParkingInfo() {
		if (getResources().getBoolean(R.bool.show_green_parking_lots)) {
			return ParkingService.ON_SITE_INFO;
		}
		return ParkingService.ON_SITE_INFO_WITHOUT_GREEN;
	}

	@Override
	protected ArrayList<ParkingButtonInfo> getParkingButtons() {
		if (getResources().getBoolean(R.bool.show_green_parking_lots)) {
			return ParkingService.ONSITE_BUTTON_INFO;
		}
		return ParkingService.ONSITE_BUTTON_INFO_WITHOUT_GREEN;
	}
}

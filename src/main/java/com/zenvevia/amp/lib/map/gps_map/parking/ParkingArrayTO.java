package com.zenvevia.amp.lib.map.gps_map.parking;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled by Gson from ParkingObjectTO's lotInfo text: {"parkingLots":[{...}, ...]}. A missing list
 * reads as empty.
 */
public class ParkingArrayTO {
	private List<ParkingLotTO> parkingLots;

	public List<ParkingLotTO> getParkingLots() {
		if (parkingLots == null) {
			parkingLots = new ArrayList<ParkingLotTO>();
		}
		return parkingLots;
	}
}

package com.zenvevia.amp.lib.map.gps_map.parking;

/**
 * One lot of ParkingArrayTO, filled by Gson: {"itemId":27311,"percentFull":45,"type":"percentage"}.
 * itemId is the lot's page item; percentFull is -1 for a closed lot; type is one of
 * ParkingService.BOOL_TYPE, PERCENT_TYPE and NO_TYPE.
 */
public class ParkingLotTO {
	private int itemId;
	private int percentFull;
	private String type;

	public int getItemId() {
		return itemId;
	}

	public int getPercentFull() {
		return percentFull;
	}

	public String getType() {
		return type;
	}
}

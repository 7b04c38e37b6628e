package com.zenvevia.amp.lib.map.gps_map.parking;

/**
 * Current state of one parking lot, keyed by its page item id.
 */
public class ParkingLot {
	private int itemId;
	private int percentFull;
	private String type;

	public ParkingLot(ParkingLotTO lotTo) {
		this.itemId = lotTo.getItemId();
		this.percentFull = lotTo.getPercentFull();
		this.type = lotTo.getType();
	}

	public int getItemId() {
		return itemId;
	}

	/**
	 * How full the lot is, 0 to 100; -1 when it is closed (see ParkingService.isDisabled).
	 */
	public int getPercentFull() {
		return percentFull;
	}

	/**
	 * ParkingService.BOOL_TYPE, PERCENT_TYPE or NO_TYPE; may be null.
	 */
	public String getType() {
		return type;
	}
}

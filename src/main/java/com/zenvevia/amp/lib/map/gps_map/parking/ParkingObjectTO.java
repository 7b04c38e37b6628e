package com.zenvevia.amp.lib.map.gps_map.parking;

/**
 * Filled by Gson from the parkinginfo app domain setting, so field names must match its JSON keys:
 * {"lotInfo":"..."}. lotInfo is itself JSON text, parsed again as a ParkingArrayTO.
 */
public class ParkingObjectTO {
	private String lotInfo;

	public String getLotInfo() {
		return lotInfo;
	}
}

package com.zenvevia.amp.lib.ff;

/**
 * A friend-finder status as the data service sends and takes it (Gson, UPPER_CAMEL_CASE):
 * {"Pin":1234,"Name":"Ann","Latitude":39.14,"Longitude":-84.51}. See FriendFinderManager.
 */
public class FriendStatusTo {
	private int pin;
	private String name;
	private double latitude;
	private double longitude;

	public FriendStatusTo() {
	}

	public FriendStatusTo(int pin, String name, double latitude, double longitude) {
		this.pin = pin;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getPin() {
		return pin;
	}

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}

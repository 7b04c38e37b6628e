package com.zenvevia.amp.lib.ff;

/**
 * A friend-finder status as the data service sends and takes it (Gson, UPPER_CAMEL_CASE):
 * {"Pin":1234,"Name":"Ann","Latitude":39.14,"Longitude":-84.51}. See FriendFinderManager.
 */
public class FriendStatusTo extends Friend {
	public FriendStatusTo() {
		this(0, null, 0, 0);
	}

	public FriendStatusTo(int pin, String name, double latitude, double longitude) {
		super(pin, name, latitude, longitude);
	}
}

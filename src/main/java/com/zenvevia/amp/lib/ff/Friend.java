package com.zenvevia.amp.lib.ff;

/**
 * A followed friend: the PIN the friend shares and the friend's last known position.
 */
public class Friend {
	private int pin;
	private String name;
	private double latitude;
	private double longitude;

	public Friend(int pin, String name, double latitude, double longitude) {
		this.pin = pin;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Friend(FriendStatusTo status, int pin) {
		this(pin, status.getName(), status.getLatitude(), status.getLongitude());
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

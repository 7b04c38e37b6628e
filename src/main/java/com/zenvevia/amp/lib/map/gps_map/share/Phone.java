package com.zenvevia.amp.lib.map.gps_map.share;

/**
 * A phone number of a contact and its type.
 */
public class Phone {

	private String number;
	private String type;

	public Phone(String number, String type) {
		this.number = number;
		this.type = type;
	}
}

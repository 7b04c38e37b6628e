/*
 * Divides a length in meters by the exact length of a mile or a foot, so 1609.344 meters gives 1.0
 * mile.
 */
package com.zenvevia.amp.lib;

/**
 * Converts distances given in meters.
 */
public class DistanceConverter {

	private static final double METERS_PER_MILE = 1609.344;
	private static final double METERS_PER_FOOT = 0.3048;

	public static double toMiles(double meters) {
		return meters / METERS_PER_MILE;
	}

	public static double toFeet(double meters) {
		return meters / METERS_PER_FOOT;
	}
}

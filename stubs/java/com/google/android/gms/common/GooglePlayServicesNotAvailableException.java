package com.google.android.gms.common;

/**
 * Stand-in for Google Play services GooglePlayServicesNotAvailableException: the checked exception
 * that MapsInitializer.initialize declares. The stand-ins never throw it.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;
}

package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

/**
 * Stand-in for Google Maps Android API v2 MapsInitializer: the stand-in factories
 * (CameraUpdateFactory, BitmapDescriptorFactory) need no setup, so initialize does nothing and
 * never throws the exception it declares.
 */
public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}

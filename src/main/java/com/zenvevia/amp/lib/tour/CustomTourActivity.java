/*
 * Shows the user's custom tour by passing a new CustomTourFragment to AmpFragmentActivity's
 * two-argument onCreate, which hosts it.
 */
package com.zenvevia.amp.lib.tour;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a CustomTourFragment: the user's own tour.
 */
public class CustomTourActivity extends AmpFragmentActivity {
	private static final String TAG = "CustomTourActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new CustomTourFragment());
	}
}

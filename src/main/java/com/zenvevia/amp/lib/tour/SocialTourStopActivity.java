package com.zenvevia.amp.lib.tour;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a SocialTourStopFragment for one stop (extras Id, TourId, Description, Name).
 */
public class SocialTourStopActivity extends AmpFragmentActivity {
	private static final String TAG = "SocialTourStopActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new SocialTourStopFragment());
	}
}

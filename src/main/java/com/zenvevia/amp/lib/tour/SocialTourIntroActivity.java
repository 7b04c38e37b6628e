package com.zenvevia.amp.lib.tour;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Start of a social tour: the tour's introduction (its content), the map and start buttons and
 * the list of stops, shown by a SocialTourMenuFragment.
 */
public class SocialTourIntroActivity extends AmpFragmentActivity {
	private static final String TAG = "SocialTourIntroActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new SocialTourMenuFragment());
	}
}

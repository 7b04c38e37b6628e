/*
 * Passes a new ImageMenuFragment, with the saved state, to AmpFragmentActivity's two-argument
 * onCreate on every creation.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts an ImageMenuFragment.
 */
public class ImageMenuActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new ImageMenuFragment());
	}
}

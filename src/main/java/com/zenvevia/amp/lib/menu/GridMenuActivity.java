/*
 * Hands a new GridMenuFragment, made on each onCreate call, to AmpFragmentActivity's onCreate with
 * the saved state.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a GridMenuFragment.
 */
public class GridMenuActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new GridMenuFragment());
	}
}

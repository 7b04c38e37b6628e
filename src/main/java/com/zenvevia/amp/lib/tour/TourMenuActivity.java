/*
 * Hosts a new TourMenuFragment by handing it to the shared menu activity's onCreate.
 */
package com.zenvevia.amp.lib.tour;

import android.os.Bundle;

import com.zenvevia.amp.lib.menu.AbstractMenuActivity;

public class TourMenuActivity extends AbstractMenuActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new TourMenuFragment());

	}
}

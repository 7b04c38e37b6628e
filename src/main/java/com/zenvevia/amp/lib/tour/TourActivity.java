/*
 * Starts the menu activity with a TourFragment as its content, passing it through the two-argument
 * onCreate.
 */
package com.zenvevia.amp.lib.tour;

import android.os.Bundle;

import com.zenvevia.amp.lib.menu.AbstractMenuActivity;

public class TourActivity extends AbstractMenuActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new TourFragment());
	}
}

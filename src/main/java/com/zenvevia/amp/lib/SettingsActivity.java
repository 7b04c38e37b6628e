package com.zenvevia.amp.lib;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.slider.SlideMenuFragment;

/**
 * Screen for items of type "settings": the slide menu's rows (jump items, sync now, sync
 * settings, version, feedback) shown as a page of their own.
 */
public class SettingsActivity extends AmpFragmentActivity {

	private static final String TAG = "SettingsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A picked jump item opens through handleItemSelected (see onAttachFragment).
		super.onCreate(savedInstanceState, new SlideMenuFragment());
	}
}

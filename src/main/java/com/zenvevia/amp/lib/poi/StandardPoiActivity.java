package com.zenvevia.amp.lib.poi;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a StandardPoiFragment: the POI's overview page with "Add Site To My Tour".
 */
public class StandardPoiActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new StandardPoiFragment());
	}
}

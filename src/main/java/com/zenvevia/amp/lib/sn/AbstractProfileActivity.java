package com.zenvevia.amp.lib.sn;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Base of the social networking screens. Each subclass passes its profile or post fragment to
 * onCreate(Bundle, Fragment), which shows it with the intent extras as its arguments.
 */
public abstract class AbstractProfileActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState, Fragment fragment) {
		super.onCreate(savedInstanceState, fragment);
	}
}

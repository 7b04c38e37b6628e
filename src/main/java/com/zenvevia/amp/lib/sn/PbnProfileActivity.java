package com.zenvevia.amp.lib.sn;

import android.os.Bundle;

/**
 * Hosts a PbnProfileFragment: Facebook and Twitter login with a post button.
 */
public class PbnProfileActivity extends AbstractProfileActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new PbnProfileFragment());
	}
}

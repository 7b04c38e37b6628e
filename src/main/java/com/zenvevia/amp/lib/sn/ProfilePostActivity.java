package com.zenvevia.amp.lib.sn;

import android.os.Bundle;

/**
 * Hosts a ProfilePostFragment: posting a comment or a photo to the logged-in networks.
 */
public class ProfilePostActivity extends AbstractProfileActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new ProfilePostFragment());
	}
}

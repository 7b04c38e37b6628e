package com.zenvevia.amp.lib.sn;

import android.os.Bundle;

/**
 * Hosts a ProfilePostModFragment: posting a comment, with buttons that open the login screen.
 */
public class ProfilePostModActivity extends AbstractProfileActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new ProfilePostModFragment());
	}
}

/*
 * Activity shell that hosts a ProfileFragment through its base class and shows the Name intent
 * extra as its title.
 */
package com.zenvevia.amp.lib.sn;

import android.content.Intent;
import android.os.Bundle;

public class ProfileActivity extends AbstractProfileActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState, new ProfileFragment());

		Intent myIntent = getIntent();

		String name = myIntent.getStringExtra("Name");

		setTitle(name);


	}
}

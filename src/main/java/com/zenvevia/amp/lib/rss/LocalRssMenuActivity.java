/*
 * Hosts a LocalRssMenuFragment through the base menu activity and titles the screen from the
 * intent's "Name" extra.
 */
package com.zenvevia.amp.lib.rss;

import android.os.Bundle;

import com.zenvevia.amp.lib.menu.AbstractMenuActivity;

public class LocalRssMenuActivity extends AbstractMenuActivity {
private final String TAG = "LocalRssMenuActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new LocalRssMenuFragment());
		this.setTitle(getIntent().getStringExtra("Name"));
	}
}

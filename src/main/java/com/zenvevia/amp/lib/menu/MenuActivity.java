package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

/**
 * Hosts a MenuFragment, the standard menu list of the item named by the "Id" extra.
 */
public class MenuActivity extends AbstractMenuActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new MenuFragment());
	}

	/**
	 * The id of the menu item this screen lists; 0 when the intent has no "Id".
	 */
	public int getRootId() {
		return getIntent().getIntExtra("Id", 0);
	}
}

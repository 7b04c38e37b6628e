/*
 * Menu activity that passes a new FavoritableMenuFragment to the parent's two-argument onCreate,
 * which hosts the favorites-capable menu.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

public class FavoritableMenuActivity extends MenuActivity {

	private final String TAG = "FavoritableMenuActivity";

	public FavoritableMenuActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new FavoritableMenuFragment());
	}
}

/*
 * Shows the EULA first when the show_eula string resource reads as true, then loads the root items
 * once and lists their names in the same order. That shared order lets a click position index
 * straight into rootItems.
 */
package com.zenvevia.amp.lib.home;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.eula.Eula;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The "sublevel" home: the root items as a list. A picked item opens through the navigation
 * manager, so each level below is a screen of its own.
 */
public class HomeActivity extends SherlockListActivity {

	/**
	 * Log tag for the root item count.
	 */
	private static final String TAG = "HomeActivity";
	/**
	 * Set in onCreate; the clicked row's position indexes this list.
	 */
	private List<Item> rootItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// parseBoolean is true only for "true" in any case, so any other resource value skips the
		// EULA.
		if (Boolean.parseBoolean(getResources().getString(R.string.show_eula))) {
			Eula.show(this);
		}

		rootItems = ItemManager.getRootItems();
		Log.d(TAG, "root items:" + rootItems.size());

		// Names are added in rootItems order, so row n shows rootItems.get(n).
		List<String> names = new ArrayList<String>();
		for (Item item : rootItems) {
			names.add(item.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The clicked item is passed on as it is; this activity keeps no state about it.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(this, 0, rootItems.get(position));
	}
}

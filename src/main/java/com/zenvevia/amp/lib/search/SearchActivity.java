/*
 * Lets the user search the app's items and open one from the list. onCreate binds the injected
 * MenuAdapter to the results list and wires the search button. Each press swaps results for
 * ItemManager's global matches and pushes them to the adapter, and a tap hands the item at the
 * tapped position to the navigation manager. Positions come from the adapter but index results, so
 * both must hold the same list.
 */
package com.zenvevia.amp.lib.search;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPListActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * Search screen: the locations, pages and events whose name, content or keywords contain the
 * typed text. A tap opens the result.
 */
public class SearchActivity extends AMPListActivity {
	private static final String TAG = "SearchActivity";

	@Inject MenuAdapter adapter;

	private List<Item> results = new ArrayList<Item>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.search);
		setTitle(getIntent().getStringExtra("Name"));
		setupBackground(findViewById(R.id.menu_layout));

		adapter.init(this, results, MenuAdapter.MenuType.ITEM, getIntent().getIntExtra("Id", 0));
		setListAdapter(adapter);

		final EditText searchText = (EditText) findViewById(R.id.search_text);
		Button searchButton = (Button) findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces at both ends are trimmed, so typing "  tour " searches for "tour".
				search(searchText.getText().toString().trim());
			}
		});
	}

	private void search(String query) {
		Log.d(TAG, "searching for " + query);
		results = ItemManager.getGlobalSearchResults(query);
		adapter.update(results);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position is valid here because the adapter was last updated with this same results
		// list.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(this, 0, results.get(position));
	}
}

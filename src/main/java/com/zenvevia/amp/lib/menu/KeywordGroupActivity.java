package com.zenvevia.amp.lib.menu;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPListActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * A keyword group: the KeywordGroup item named by the "Id" extra carries keywords, and the group
 * is every other item that has one of them, ordered by name. A tap opens the item.
 */
public class KeywordGroupActivity extends AMPListActivity {
	private static final String TAG = "KeywordGroupActivity";

	@Inject MenuAdapter adapter;

	private List<Item> items = new ArrayList<Item>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.menu);
		setTitle(getIntent().getStringExtra("Name"));
		setupBackground(findViewById(R.id.menu_layout));

		int groupId = getIntent().getIntExtra("Id", 0);
		List<String> keywords = ItemManager.getKeywordsForItem(this, groupId);
		Log.d(TAG, "keywords of " + groupId + ": " + keywords);
		for (Item item : ItemManager.getItemsForKeywords(this, keywords.toArray(new String[keywords.size()]))) {
			// The group item has its own keywords, so it is found too.
			if (item.getId() != groupId) {
				items.add(item);
			}
		}

		adapter.init(this, items, MenuAdapter.MenuType.ITEM, groupId);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Factory.getNavigationManager().handleItemClickAndLoadActivity(this, 0, items.get(position));
	}
}

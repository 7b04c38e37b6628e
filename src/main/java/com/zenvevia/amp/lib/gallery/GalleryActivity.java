package com.zenvevia.amp.lib.gallery;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.ImageMenuAdapter;
import com.google.inject.Inject;

import java.util.List;

/**
 * Gallery menu: the media items (and headers) under the "Id" item as a grid of pictures. A tap
 * opens the item, so an image opens full screen.
 */
public class GalleryActivity extends AMPActivity {
	@Inject ImageMenuAdapter adapter;

	private List<Item> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.gallery);
		setTitle(getIntent().getStringExtra("Name"));
		setupBackground(findViewById(R.id.gallery_layout));

		int id = getIntent().getIntExtra("Id", 0);
		items = ItemManager.getMediaItemsWithHeader(id);
		adapter.init(this, items, id);

		GridView grid = (GridView) findViewById(R.id.gallery_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Factory.getNavigationManager().handleItemClickAndLoadActivity(GalleryActivity.this, 0, items.get(position));
			}
		});
	}
}

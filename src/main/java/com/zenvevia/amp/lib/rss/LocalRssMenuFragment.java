/*
 * Fetches the RSS feed whose URL is in the fragment's "Content" argument and makes one menu item
 * per article, shown through the injected MenuAdapter. The list divider colour comes from the main
 * database's "separatorrgbstring" property for rootId; if that is absent, resource defaults are
 * used. Tapping an item opens LocalRssActivity with that article's title, description and link,
 * plus the fragment's "Name" as page title.
 */
package com.zenvevia.amp.lib.rss;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.widget.ListView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;
import com.tmm.android.rssreader.reader.RssReader;
import com.tmm.android.rssreader.util.Article;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LocalRssMenuFragment extends AbstractMenuFragment{
	private final String TAG = "LocalRssMenuFragment";
	
	@Inject
	MenuAdapter adapter;
	
	/**
	 * menuItems is replaced on each call, and setupListAdapter and handleItemClick both read this
	 * list by position.
	 */
	public List<Item> populateMenuItems(int rootId) {
		menuItems = new ArrayList<Item>();
		
		String newRssLink = this.getArguments().getString("Content");
		
		Log.d(TAG, "new rss link is: " + newRssLink);
		List<Article> articles = new ArrayList<Article>();
		articles = RssReader.getLatestRssFeed(newRssLink);
		
		for( Article job : articles ) {
			Item item = new Item();
			item.setName(job.getTitle());
			item.setContent(job.getDescription());
			URL url = job.getUrl();
			String urlString = "";
			// A null article URL becomes "", which LocalRssActivity treats as no link, so it shows
			// no full-article button.
			if(url == null){
				urlString = "";
			}
			else{
				urlString = url.toString();
			}
			// The image URL field carries the article link; handleItemClick forwards it as the
			// "Link" extra.
			item.setImageUrl(urlString);
			item.setItemType("RssPage");
			menuItems.add(item);
		}

		return menuItems;
	}
	
	@Override
	public void setupListAdapter() {
		Log.d(TAG, "setupListAdapter menuItems size:" + menuItems.size());
		adapter.init(getActivity(), menuItems, MenuAdapter.MenuType.ITEM, R.layout.cell_rss_menu, rootId);
		setListAdapter(adapter);     
		ListView lv = this.getListView();
		
		DatabaseService database = Factory.getMainDatabase();
		String div = null;
		try {
			//1 lock the DatabaseService
			database.lock();
			
			//2 do something in the database
			div = database.getItemExtraProperty(rootId, "separatorrgbstring");
			
		}finally {
			//3 unlock the DatabaseService
			database.unlock();
		}

		Log.d("MenuActivity", "div is "+div);
		// A stored separator colour gets a divider one pixel high. Otherwise the height comes from
		// the divider_height string resource, which must hold a plain integer or parseInt throws
		// NumberFormatException.
		if(div != null)
		{
		    ColorDrawable divcolor = new ColorDrawable(ColorService.getColorInt(div, null));
		    
		    lv.setDivider(divcolor);
		    lv.setDividerHeight(1);
		}
		else{
			String divHeight = getString(R.string.divider_height);
			int dividerHeight = Integer.parseInt(divHeight);
			
			ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.menu_divider_color)) ;
		    
		    lv.setDivider(divcolor);
		    lv.setDividerHeight(dividerHeight);
		}
		int cch = AppDomain.getResID(LibraryApplication.context,"cache_color_hint","drawable");
		Log.d("MenuActivity", "Cache color hint is "+cch);
		// A cache colour hint of 0 (transparent) stops the list filling its background with a
		// solid colour while it scrolls.
		lv.setCacheColorHint(0);
		
		this.setupOnItemClickListener();

	}

	@Override
	public void handleItemClick(long id, int position) {
		// position indexes straight into menuItems, the same list the adapter was given, so rows
		// and items stay aligned.
		Item item = menuItems.get(position);
		
		Intent intent = new Intent(LibraryApplication.context, LocalRssActivity.class);

		intent.putExtra("PageTitle", this.getArguments().getString("Name"));
		intent.putExtra("RssTitle", item.getName());
		intent.putExtra("RssContent", item.getContent());
		intent.putExtra("Link", item.getImageUrl());
		intent.putExtra("Name", this.getArguments().getString("Name"));
		startActivity(intent);
	}

}

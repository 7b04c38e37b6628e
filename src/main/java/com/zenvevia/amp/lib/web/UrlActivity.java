package com.zenvevia.amp.lib.web;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.item.ItemManager;

/**
 * Shows the web page whose address is the "Content" extra, titled by the "Name" extra. Links on
 * the page open in the same view. The Bookmark option saves the address in the user's Favorites
 * (or removes it), where My Schedule lists it as a Bookmark.
 */
public class UrlActivity extends AMPActivity {
	private static final String TAG = "UrlActivity";
	private static final int BOOKMARK_ID = 201;

	private WebView webview;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.url);
		setTitle(getIntent().getStringExtra("Name"));

		url = getIntent().getStringExtra("Content");
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		Log.d(TAG, "loading " + url);
		webview.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, BOOKMARK_ID, Menu.NONE, R.string.bookmark_add);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Read again each time the menu opens, so the title follows the last change.
		MenuItem bookmark = menu.findItem(BOOKMARK_ID);
		if (bookmark != null) {
			bookmark.setTitle(ItemManager.itemIsFavorite(url) ? R.string.bookmark_remove : R.string.bookmark_add);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == BOOKMARK_ID) {
			boolean bookmarked = ItemManager.itemIsFavorite(url);
			// The bookmark is named by the page's own title, else by this screen's title.
			String name = webview.getTitle();
			if (name == null || name.trim().length() == 0) {
				name = String.valueOf(getTitle());
			}
			Log.d(TAG, "bookmark " + url + ": " + !bookmarked);
			ItemManager.setFavorite(url, name, !bookmarked);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

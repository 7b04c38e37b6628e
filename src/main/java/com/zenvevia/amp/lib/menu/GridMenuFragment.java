/*
 * Shows the menu items under one root id as a grid. A leading "header" item and a trailing
 * "footer" item are taken out of the list and shown in their own web views above and below the
 * grid. onCreateView reads the root id and finds the grid, then setupUIElements loads the items,
 * strips the header and footer, and hands the rest to the injected adapter. The click listener
 * indexes that same trimmed list. The adapter is redrawn on resume and, when purchases are
 * enabled, after each completed purchase, so the purchase state of cells stays current.
 */
package com.zenvevia.amp.lib.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.billing.Purchase;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;

import java.util.List;

public class GridMenuFragment extends AmpFragment {
	
	private static final String TAG = "GridMenuFragment";

	@Inject public ImageMenuAdapter adapter;
	
	@Inject private BillingManager billingManager;

	private GridView gridView;

	private List<Item> menuItems;

	private Item header;

	private Item footer;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	//Load the root layout
    	View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.grid_menu);
    	
    	// Missing "Id" gives root 0, but the fragment must have an arguments bundle, since
    	// getArguments() is used without a check.
    	this.rootId = getArguments().getInt("Id", 0);
    	
    	gridView = (GridView) view.findViewById(R.id.grid_view);
        
    	// Must come after gridView is found, because setupGridView sets the adapter on it.
    	setupUIElements(view);
    	
    	// The listener reads menuItems, which setupUIElements has already filled and trimmed, so
    	// grid positions match list indices.
    	setupOnItemClickListener();
    	
    	return view;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);		
    	
    	// Set the background
    	setupBackground(this.getView().findViewById(R.id.main_layout));	     				
	}	
	
	@Override
	public void onPause() {
		super.onPause();

		// getCount is the adapter's item count, while getChildAt only covers children that
		// currently exist, so indices past them return null and are skipped; clearing each
		// drawable's callback detaches it from its view while paused.
		int childCount = gridView.getCount();
		for (int i=0; i<childCount; i++) {
			View view = (View) gridView.getChildAt(i);
			if (view!=null) {
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				if (imageView!=null) {
					if (imageView.getDrawable()!=null) {
						imageView.getDrawable().setCallback(null);
					}
				}
			}
		}
	}
    
    @Override
    public void onResume() {
		super.onResume();
		
		if (adapter!=null) {
			// Rebinds every visible cell, so purchases or colour changes made while away are
			// shown.
			adapter.notifyDataSetChanged();
		}
    }
    
    private void setupGridView(List<Item> menuItems) {
    	
    	// Initialise the adapter with the menu items
    	adapter.init(getActivity(), menuItems, rootId);
	    	    
	    gridView.setAdapter(adapter);
	    
	    // Only set up if any purchasing is enabled for this app
		if (LibraryApplication.getAppDomainSettingBoolean("purchasesenabled", false)) {
	    
		    // Listen for future purchases
		    billingManager.setPurchaseListener(new BillingManager.OnPurchaseListener() {
				
				@Override
				public void onPurchaseComplete(Purchase purchase) {
					// Redraws the cells so a newly bought product's name loses its greyed-out
					// colour.
					adapter.notifyDataSetChanged();
				}
			});
		}
    }
    
    public void setupOnItemClickListener() {
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
    		public void onItemClick(AdapterView<?> a, View v, int i, long id) {
    	
    			// The adapter's getItemId returns the position, so the id indexes the trimmed
    			// menuItems directly.
    			Item item = menuItems.get((int)id);
    			
    			Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
    		}
		});
    }

    public void setupUIElements(View view) {   	

    	//Get the menu items for this level
    	menuItems = ItemManager.getMenuItems(rootId);

    	// Create the info bar if needed
    	setupInfoBar(view);

    	// Get out the first item
        if (menuItems.size()>0) {
	        // Only the first item is checked for a header and only the last for a footer; for
	        // example, [header, A, B, footer] leaves A and B in the grid. A list holding only a
	        // header becomes empty, and the second size check then skips the footer test.
	        if (menuItems.get(0).getItemType().equalsIgnoreCase("header")) {
	        	// If it's a header then remove it from the overall list and use it as the header        	
		        header = menuItems.remove(0);
		        
		        setupWebview(header, (WebView) view.findViewById(R.id.header));
	        }
        }
        
        // Only bother to create view if there's more list items available in the list
        if (menuItems.size()>0) {
        	// Get out the last item
	        if (menuItems.get(menuItems.size()-1).getItemType().equalsIgnoreCase("footer")) {
	        	// If it's a footer then remove it from the overall list and use it as the footer
		        footer = menuItems.remove(menuItems.size()-1);
		        
		        setupWebview(footer, (WebView) view.findViewById(R.id.footer));		        
	        }
        }
        
        setupGridView(menuItems);
    }
    
    private void setupWebview(Item item, WebView webview) {
    	String html = item.getContent();
    	
    	WebViewManager wvMan = new WebViewManager(-1);
    	html = wvMan.reformatHtml(html, item.getItemType());
    	
    	// Format resources as relative to /res/drawable folder
    	webview.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
    	
    	webview.setVisibility(View.VISIBLE);
    	
    	webview.setVerticalScrollBarEnabled(false);
    	webview.setHorizontalScrollBarEnabled(false);
    	
    	WebSettings webSettings = webview.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	
    	// Fully transparent, so the fragment's background shows through the HTML.
    	webview.setBackgroundColor(0x00000000);
    	
        WebViewClient client = new WebViewClient() {
			
 			@Override
 		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
 				if(url.startsWith("internal")){
 					url = url.replaceFirst("internal://","");
 					if (url.endsWith("/"))
 					    url = url.substring(0,url.length()-1);
 					
 					int subItemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(url));
 					Item newItem = ItemManager.getItemForId(subItemId);
 					
 					Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, newItem);
 				} else if(url.startsWith("http")){
 					// Open the website in the url activity
 					Intent intent = new Intent(getActivity(), UrlActivity.class);
 					// The web page title reuses the host activity's "Name" extra with an "Info - "
 					// prefix, or a string resource when there is none.
 					String title = getActivity().getIntent().getStringExtra("Name");
 					if(title!=null)
 						title = "Info - " + title;
 					else
 						title = getString(R.string.information);
 					intent.putExtra("Name", title);
 					intent.putExtra("Content", url);
 					startActivity(intent);
 				}
		
 				// Returning true for every URL stops the WebView from navigating itself; URLs that
 				// are neither internal nor http are simply dropped.
 				return true;
 		    }
        };
        
        webview.setWebViewClient(client);
    }
}

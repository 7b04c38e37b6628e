/*
 * Lists all tours. Row 0 is a fixed intro in a WebView, row 1 is a My Tour row built from
 * TourManager's custom tour, and the loaded menu items follow. TourMenuFragment rebuilds the
 * adapter on every resume once items exist, and maps a clicked row either to the custom tour
 * screen or to menuItems offset by two.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;

import java.util.List;

public class TourMenuFragment extends AbstractMenuFragment {
	@Inject TourMenuAdapter adapter;
private final String TAG = getClass().getName();

public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
}

	/**
	 * Once the items have loaded, the adapter is rebuilt on each resume, so the My Tour row is read
	 * from TourManager again after returning to this screen.
	 */
	public void onResume(){
		super.onResume();
		// menuItems is null until the items have loaded, and setupListAdapter reads its size.
		if (menuItems != null) setupListAdapter();

	}

	@Override
	public List<Item> populateMenuItems(int itemId) {
		return ItemManager.getMenuItems(itemId);
	}
	


    public void setupListAdapter() {
    		Log.d(TAG, "setup tour list adapter. numItems:" + menuItems.size());

    		String contentString = "Create your own custom tour of the National Mall and Memorial Parks, or choose one of the many pre-defined tours created by the National Park Service.";
    		adapter.init(getActivity(), menuItems, contentString);

        setListAdapter(adapter);
        
        ListView lv = getListView();
        lv.setDividerHeight(1);
        // A transparent cache color hint keeps the list from filling its background with a solid
        // color while scrolling.
        lv.setCacheColorHint(Color.argb(0, 0, 0, 0));

        setupOnItemClickListener();


}

	public void handleItemClick(long id, int position) {
			// Position 0 is the header and does nothing; position 1 is the My Tour row, which
			// opens the custom tour screen with empty content.
			if (position == 1) {
				Intent intent = new Intent(getActivity(), CustomTourActivity.class);
				intent.putExtra("Name", "My Tour");
				intent.putExtra("Content", "");
				startActivity(intent);
			}
			else if (position >= 2) {
				Log.d(TAG, "onItemClick");
				int realPosition = position - 2; // header and custom tour rows come first
				Item item = menuItems.get(realPosition);
				Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
			}
	}
    


public static class TourMenuAdapter extends AmpAdapter {

	//tag for debug
	public static final String TAG = "TourMenuAdapter";

    private LayoutInflater mInflater;
    /**
     * Same list object as the fragment's menuItems; rows from position 2 read it at position minus
     * two.
     */
    private List<Item> menuItems;


    private Activity ctx;

    String headerString;
    private String indImageName; //image name of disclosure indicator


	@Inject
    public TourMenuAdapter(Context context) {
		super(context);
    }

    public void init(Activity context, List<Item> items, String contentString) {
    	super.init(0);

		this.menuItems = items;
    	this.mInflater = LayoutInflater.from(context);
		this.headerString = contentString;
		this.ctx = context;
    	}

    public int getCount() {
        // Adds the header and the My Tour row; example: five tours give seven rows.
        return menuItems.size() + 2;
    }

    public int getViewTypeCount(){
    	// The header has its own type, while the My Tour row and the tour rows share the cell_menu
    	// layout and can reuse each other's views.
    	return 2;
    }

    public Object getItem(int position) {
        // Returns the position itself rather than an Item.
        return position;

    }

    public long getItemId(int position) {
        return position;
    }
    
    public int getItemViewType(int position){
    	if (position == 0) {
    		return 0;
    	}
    	return 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	if (position == 0) { //position 0 will be the header
			Log.d(TAG, "setting up header");
			convertView = setupHeader(convertView);
    	} else {
			Item row;
			if (position == 1) {
				row = TourManager.getCustomTourFirstItem();
				if (row == null) { // first time, haven't created custom tour yet
					row = new Item();
					row.setImageFileName("custom_tour_icon.jpg");
					row.setImageUrl("media.example/");
				}
				// Name and type are always overwritten, so this row reads My Tour and, being of
				// type Tour, never takes the NoItems branch below.
				row.setName("My Tour");
				row.setItemType("Tour");
			}	else {
				row = menuItems.get(position - 2);
			}
    		MenuViewHolder menuHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_menu, null);

				menuHolder = new MenuViewHolder();
				menuHolder.text = (TextView)convertView.findViewById(R.id.name);
				menuHolder.icon = (ImageView)convertView.findViewById(R.id.image);
				menuHolder.nextarrow = (ImageView)convertView.findViewById(R.id.nextarrow);

				convertView.setTag(menuHolder);
			} else {

				menuHolder = (MenuViewHolder)convertView.getTag();
			}


		menuHolder.text.setText(row.getName());

		if (row.getItemType().equalsIgnoreCase("NoItems")) {
				menuHolder.icon.setImageDrawable(null);
				menuHolder.nextarrow.setImageDrawable(null);
			} else {
				loadIcon(position, row, -1, menuHolder.icon);

			//arrow
				if (indImageName == null) {
					// With no indicator image name the bundled arrow drawable is used; otherwise
					// ImageFinder loads it using the row's image URL.
					menuHolder.nextarrow.setImageResource(R.drawable.com_nextarrow);
				} else {
					menuHolder.nextarrow.setImageDrawable(ImageFinder.getDrawable(indImageName, row.getImageUrl()));
				}
			}
    	}
    	return convertView;
    }

	private View setupHeader (View convertView) {
		HeaderViewHolder headerHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_header, null);
			headerHolder = new HeaderViewHolder();
			
			headerHolder.webview = (WebView) convertView.findViewById(R.id.webview);
			convertView.setTag(headerHolder);
		} else {
			headerHolder = (HeaderViewHolder) convertView.getTag();
		}

		
		headerHolder.webview.setHorizontalScrollBarEnabled(false);
		// Consuming every touch keeps the header WebView from scrolling or zooming, and also stops
		// taps on any links in it.
		headerHolder.webview.setOnTouchListener(new View.OnTouchListener() { 
            public boolean onTouch(View v, MotionEvent event) 
            { 
            	Log.d(TAG, "Touched header. don't move!");
                return true; //disable zoom
            } 
        });
		
		String wrappedHeader = "<div style=\"color:#FFFFFF\"><p>" + headerString + "</p></div>";
		Log.d(TAG, "headerString:" + wrappedHeader);
		
		WebViewManager wvMan = new WebViewManager(-1);
		String html = wvMan.reformatHtml(wrappedHeader, "tour");

		Log.d(TAG, "setting background color");
		// A transparent page background lets the tour_bar_color resource, set as the view
		// background, show behind the white text.
		headerHolder.webview.setBackgroundColor(0);
		headerHolder.webview.setBackgroundResource(R.color.tour_bar_color);
		headerHolder.webview.setPadding(10, 10, 10, 10);
		
		// The drawable base URL lets relative image paths in the header HTML resolve to the app's
		// drawable resources.
		headerHolder.webview.loadDataWithBaseURL("file:///android_res/drawable/",html,"text/html","UTF8",null);

		
		return convertView;
	}

    
	class MenuViewHolder {
    	ImageView icon;
    	TextView text;
    	ImageView nextarrow;
    }

	class HeaderViewHolder {  
		WebView webview; 
		
	}
}


}

package com.zenvevia.amp.lib.poi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.tour.TourManager;
import com.zenvevia.amp.lib.web.PageFragment;

import java.util.List;

// This is the fragment used for displaying POI information as a page.
// This class also wraps the functionality for displaying the "add site to my tour" 
// option and adding the site to the tour via the TourManager
public class StandardPoiFragment extends PageFragment {
	/**
	 * Tag text differs from the class name; filter logs by this string.
	 */
	private final String TAG = "StandardPoiActivity";
	
	int poiId;
	List<Item> poiItems;
	Item overview;
	String buttonUrl;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:" + rootId);
		//Repoint the arguments to the "overview" page for the POI.
		poiId = getArguments().getInt("PoiId", getArguments().getInt("Id", 0));
		Log.d(TAG, "poiId:" + poiId);
		Log.d(TAG, "landmarkId:" + landmarkId);
		poiItems = ItemManager.getMenuItems(poiId);
		// When several items match, the last one wins. The name check runs first, so an item named
		// Overview never supplies the button URL, whatever its type.
		for (Item item : poiItems) {
			Log.d(TAG, "item name:" + item.getName());
			Log.d(TAG, "item type:" + item.getItemType());
			if (item.getName().equalsIgnoreCase("Overview")) {
				overview = item;
			} else if (item.getItemType().equalsIgnoreCase("Url")) {
				buttonUrl = item.getContent();
			}
		}
		Log.d(TAG, "setting overview id to " + overview.getId());
		// The arguments are rewritten before PageFragment.onCreateView reads them, so PageFragment
		// loads the overview page instead of the POI item. poiId is already kept in a field.
		getArguments().putInt("PoiId", poiId);
		getArguments().putInt("Id", overview.getId()); 
		getArguments().putString("Content", overview.getContent()); 
		getArguments().putString("ItemType", "Page");
		View overview = super.onCreateView(inflater, container, savedInstanceState, R.layout.poi_standard);
		return overview;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set only after super.onActivityCreated, and derived from the POI id rather than the
		// overview id, so the log above shows the earlier value.
		landmarkId = LocationInfoManager.getLocationIdForId(poiId);
		Button button = (Button) getView().findViewById(R.id.visit_button);
        // The layout may omit the visit button; the click listener is attached only when it
        // exists.
        if ( button!= null) {
			button.setOnClickListener(new View.OnClickListener() {
				
	            /* (non-Javadoc)
	             * @see android.view.View.OnClickListener#onClick(android.view.View)
	             */
	            @Override
	            public void onClick(View v) {
	            	// Read at click time, so it uses the URL of the last Url item found above.
	            	String url = buttonUrl;
	            	if (url == null) {
	            		return;
	            	}
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
	            }
	        });
		}
        setupAddButton();
	}
	
	/**
	 * Creates additional functionality for the add button 
	 */
	private void setupAddButton() {
		ImageButton addButton = (ImageButton) getView().findViewById(R.id.addButton);
		
		addButton.setOnClickListener(new View.OnClickListener() {
            /* (non-Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
            	final CharSequence[] items = {"Add Site To My Tour", "Cancel"};
            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            	builder.setTitle("");
            	builder.setItems(items, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int item) {
            	    	// Index 0 is "Add Site To My Tour"; any other choice only closes the
            	    	// dialog.
            	    	if (item == 0) {
            	    		addToTour(poiId);
            	    	} else {
            	    		// Cancel
            	    		dialog.dismiss();
            	    	}
            	    }
            	});
            	builder.show();
            }
        });
	}
	
	/**
	 * Adds the given poiId to this user's tour of the location
     *
	 * @param id
	 */
	private void addToTour(int id) {
		// Membership is checked first, so adding the same site twice shows a message and does not
		// insert again.
		boolean inTour = TourManager.isInTour(id);
		if (inTour) {
			Toast toast = Toast.makeText(getActivity(),"This site has already been added to the tour.",Toast.LENGTH_SHORT);
			toast.show();
		} else {
			boolean result = TourManager.addItemToTour(id);
			if (!result) {
				String text = "There was an error inserting this site in your tour. Please try again later.";
				Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				String text = "This site is now in your tour.";
				Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
				toast.show();			
			}
		}	
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "create options menu. landmarkId:" + landmarkId);
		// Map and Directions are offered only for a site with a location (0 = none). Ids 2 and 3
		// must match the cases in onOptionsItemSelected.
		if (landmarkId > 0) {
			menu.add(0, 2, 1, "Map").setIcon(getResources().getDrawable(R.drawable.map_option));
			menu.add(0, 3, 2, "Directions").setIcon(android.R.drawable.ic_menu_directions);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;
		switch (item.getItemId()) {
			case 2:
				intent = Factory.getNavigationManager().getIntentForItem(getActivity(), LocationInfoManager.getMapId(landmarkId));
				intent.putExtra("LandmarkId", landmarkId);
				intent.putExtra("LandmarkName", getArguments().getString("Name"));
				startActivity(intent);
				break;
			case 3:
				intent = Factory.getNavigationManager().getIntentForItem(getActivity(), LocationInfoManager.getMapId(landmarkId));
				intent.putExtra("LandmarkId", landmarkId);
				intent.putExtra("LandmarkName", getArguments().getString("Name"));
				// Same map intent as case 2, with walking directions requested as well.
				intent.putExtra("WalkingDirections", true);
				startActivity(intent);
				break;
			default:
	        	// Unknown ids return false so other menu handlers can process them.
	        	handled = false;
				break;
		}
		
		return handled;
	}
}

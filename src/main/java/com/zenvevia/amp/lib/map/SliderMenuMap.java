package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.view.View;

import com.zenvevia.amp.lib.locations.LocationInfoManager;

import java.util.List;

/**
 * Implemented by the screen hosting a SliderMenu, which calls it for items, its view, and to show
 * or hide locations.
 */
public interface SliderMenuMap {
		
	/**
	 * Called from the background task, not the UI thread.
	 */
	public List<LocationInfoManager.SliderItem> getSliderItems();
	
	/**
	 * Take the view for the slider menu
	 * from the parent activity.
	 * 
	 * @return View - containing the slider menu
	 */
	public View getSliderMenuView();
	
	/**
	 * Setup the overlays on the map for the slider items
	 */
	public void setupSliderItemOverlays();
	
	public void showLocationsForSliderItem(int itemId);
	
	/**
	 * Remove all of the locations from the map for the given slider item
	 * @param itemId ID of the slider item of whose locations to make hidden
	 */
	public void hideLocationsForSliderItem(int itemId);
	
	public void showAllSliderLocations();
	
	public Activity getMapActivity();
	
	/**
	 * Id of the item whose "ActiveSliderItems" property lists the initially active slider items.
	 */
	public int getMapId();
}

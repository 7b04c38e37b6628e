/*
 * Hosts a map fragment in one layout container and builds an action-bar menu whose entries depend
 * on per-map database properties, a per-map setting and the last known location. onCreate reads
 * the map id from the launching intent and gives the fragment the same extras. onCreateOptionsMenu
 * then caches the searchable flag, the location-aware setting and the last location, which
 * onPrepareOptionsMenu and onOptionsItemSelected read later. Search goes through
 * onSearchRequested, which reads the flag and location again before starting a local search with
 * the map id and coordinates attached.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationsActivity;
import com.zenvevia.amp.lib.map.MyPoint;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

public class AbstractGpsMapActivity extends AmpFragmentActivity {
	private final String TAG = "AbstractGpsMapActivity";
	private final int SEARCH = 1;
	private final int NEAR_ME = 2;
	private final int REFRESH_PARKING = 5;

	/**
	 * Taken from the intent's "Id" extra, 0 when absent, and used as the key for every per-map
	 * property lookup in this class.
	 */
	protected int mapID;

	private boolean searchable;
	DatabaseService database;

	MyPoint currLocUgs;
	@Inject AmpLocationManager lm;

	private boolean isLocationAware;

	private Location currLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Default entry point: the base fragment is used unless a subclass calls the two-argument
		// form with its own fragment.
		onCreate(savedInstanceState, new AbstractGpsMapFragment());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState, Fragment fragment) {
        super.onCreate(savedInstanceState);
        
        database = Factory.getMainDatabase();
        mapID = getIntent().getIntExtra("Id", 0);
        
        setContentView(R.layout.activity_menu);
	    setTitle(getIntent().getStringExtra("Name"));
        
        // The fragment receives the activity's extras unchanged, so keys such as "Id" and "Name"
        // reach it as its arguments.
        fragment.setArguments(getIntent().getExtras());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.layout, fragment);
        ft.commit();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		Log.d(TAG, "onCreateOptions");
		// Boolean.parseBoolean gives true only for "true" in any letter case and false for null or
		// any other text; "true" is passed as the default value of the lookup.
		searchable = false;
		DatabaseService database = Factory.getMainDatabase();
		try{
			// Each database read is bracketed by lock and unlock, with unlock in finally so an
			// exception from the lookup still releases the lock.
			database.lock();
			searchable = Boolean.parseBoolean(database.getItemExtraProperty(mapID, "SearchableMap", "true"));
		}
		finally
		{
			database.unlock();
		}

		// Cached here and reused by the prepare and item handlers, so those see the location as it
		// was when the menu was created.
		currLocation = lm.getLastLocation();
		isLocationAware = SettingsManager.getBooleanSetting(mapID, "LocationAware", false);
		if (searchable){
			Log.d(TAG, "adding search");
			menu.add(0, SEARCH, 0, "Search").setIcon(R.drawable.action_search).setAlphabeticShortcut('s').setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}


		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean processed = true;

		Log.d(TAG, "onOptionsItemsSelected");
		Intent intent;

		if(currLocation != null)
			Log.d(TAG, "Current Location" + currLocation.getLatitude() + "," + currLocation.getLongitude() );

		Log.d(TAG,"on options selected abstract gps map fragment: " + item.getItemId());

		switch(item.getItemId())
		{
			case SEARCH:
				// Makes typed keys start a local search before the search UI is requested.
				this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
				this.onSearchRequested();
				break;
				
			case NEAR_ME:
				FlurryManager.nearMePressed();
				intent = new Intent().setClass(this, LocationsActivity.class);
				intent.putExtra("nearMe", true);
				// Without a location, LocationsActivity gets only the nearMe flag, with no name,
				// map id or coordinates.
				if(currLocation != null){
					intent.putExtra("Name", getIntent().getStringExtra("Name"));
					intent.putExtra("mapId", mapID);
					intent.putExtra("nearMeLat", currLocation.getLatitude());
					intent.putExtra("nearMeLon", currLocation.getLongitude());
				}
				startActivity(intent);
				break;

			case android.R.id.home:
				Log.d(TAG, "home button pressed");
				startActivity(getMainIntent());
				break;

			default:
				processed = false;

		}

		return processed;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		boolean processed = true;
		Log.d(TAG, "on prepare options");
	
		Log.d(TAG, "searchable: " + searchable + " isLocationAware: " + isLocationAware + " currLocation null: " + (currLocation==null));
		
		// Prepare runs each time the menu is shown, so the item is removed before it is added to
		// keep a single Near Me entry.
		if(searchable && isLocationAware && currLocation != null){
			//Remove old option and replace with the new dynamic near me option
			menu.removeItem(NEAR_ME);
			Log.d(TAG,"add near me option");
			menu.add(0, NEAR_ME, 1, "Near Me").setIcon(android.R.drawable.ic_menu_compass);
		}
		else{
			// Otherwise any existing Near Me item is left in place and the superclass result
			// decides whether the menu shows.
			processed = super.onPrepareOptionsMenu(menu);
		}
		return processed;
	}

	@Override
	public boolean onSearchRequested(){
		boolean isSearchable = false;
		try{
			database.lock();
			isSearchable = Boolean.parseBoolean(database.getItemExtraProperty(mapID, "SearchableMap", "true"));
		}
		finally
		{
			database.unlock();
		}
		//Only perform search when searchable is indicated && our location isn't null
		boolean results = false;
		// Reads the flag and location afresh instead of using the cached ones, so the search
		// reflects the current state.
		Location currLocation = lm.getLastLocation();
		Log.d(TAG,"searchable?" + isSearchable);
		if (isSearchable && currLocation != null) {
			currLocUgs = new MyPoint(currLocation.getLatitude(), currLocation.getLongitude());
			if(currLocUgs != null)
				Log.d(TAG, "Current Location" + currLocUgs.x + currLocUgs.y );

			// Create bundle and put the boolean "nearMe",  = false, on it to direct the search activity to consider
			// a search for near me location options as opposed to single location searching.
			Bundle appData = new Bundle();
			appData.putBoolean("nearMe",  false);
			appData.putInt("mapId", mapID);
			Log.d(TAG, "Setting up search.  mapID is:" + mapID);

			if(currLocUgs != null){
				appData.putDouble("nearMeLat", currLocUgs.x);
				appData.putDouble("nearMeLon", currLocUgs.y );
			}

			// No initial query, no preselection and global search off: the search UI opens for
			// this app with appData attached.
			startSearch(null, false, appData, false);

			results = true;
		}
		else
			AlertService.presentAlert(this, getString(R.string.search_unavailable_title),getString(R.string.search_unavailable_text));
		// True only when a search UI was started; otherwise the user has been shown the
		// unavailable alert.
		return results;
	}

}

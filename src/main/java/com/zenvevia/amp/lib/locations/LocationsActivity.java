package com.zenvevia.amp.lib.locations;

import android.app.SearchManager;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPListActivity;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List of a map's locations, opened from a map screen: "Near Me" lists them all, nearest first;
 * a search lists those whose name or keyword contains the query. A tap opens the location's item.
 *
 * Extras (from the intent, or for a system search the SearchManager.APP_DATA bundle with the query
 * in SearchManager.QUERY): nearMe, mapId (0 = every location), nearMeLat/nearMeLon or currLocation
 * (a Location) for the distances, query, cartesianMap (positions are not on the earth, so no
 * distances), Name for the title. Without a position the last known one is used, or the first
 * fix that arrives.
 */
public class LocationsActivity extends AMPListActivity implements AmpLocationManager.AmpLocationListener {
	private static final String TAG = "LocationsActivity";

	@Inject
	protected AmpLocationManager locationManager;

	protected boolean nearMe;
	protected int mapId;
	protected String query;
	private boolean cartesianMap;
	private Location origin;
	private List<AmpLocation> locations = new ArrayList<AmpLocation>();
	private LocationAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.locations);
		setupBackground(findViewById(R.id.locations_layout));
		readExtras();

		String name = getIntent().getStringExtra("Name");
		if (name != null && name.length() > 0) {
			setTitle(name);
		} else if (nearMe) {
			setTitle(R.string.locations_near_me_title);
		} else {
			setTitle(R.string.locations_search_title);
		}

		adapter = new LocationAdapter();
		setListAdapter(adapter);
		showLocations();
	}

	private void readExtras() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			extras = intent.getBundleExtra(SearchManager.APP_DATA);
		}
		if (extras == null) {
			return;
		}
		nearMe = extras.getBoolean("nearMe", false);
		mapId = extras.getInt("mapId", 0);
		cartesianMap = extras.getBoolean("cartesianMap", false);
		if (query == null) {
			query = extras.getString("query");
		}
		origin = extras.getParcelable("currLocation");
		if (extras.containsKey("nearMeLat") && extras.containsKey("nearMeLon")) {
			origin = new Location("nearMe");
			origin.setLatitude(extras.getDouble("nearMeLat"));
			origin.setLongitude(extras.getDouble("nearMeLon"));
		}
		Log.d(TAG, "nearMe:" + nearMe + " mapId:" + mapId + " query:" + query + " origin:" + origin);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (origin == null && !cartesianMap) {
			Location last = locationManager.getLastLocation();
			if (last != null) {
				origin = last;
				showLocations();
			} else {
				locationManager.requestLocationUpdates(this);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "first fix " + location.getLatitude() + "," + location.getLongitude());
		locationManager.removeUpdates(this);
		origin = location;
		showLocations();
	}

	@Override
	public void onLocationDisconnected() {
		Log.d(TAG, "location disconnected");
	}

	/**
	 * The locations to list, in any order: the map's (or all) locations, narrowed to the query
	 * unless this is Near Me.
	 */
	protected List<AmpLocation> findLocations() {
		List<AmpLocation> all = mapId > 0 ? LocationInfoManager.getLocationsForMap(mapId)
				: LocationInfoManager.getAllLocationItems();
		if (nearMe || query == null || query.trim().length() == 0) {
			return all;
		}
		String text = query.trim().toLowerCase();
		List<AmpLocation> found = new ArrayList<AmpLocation>();
		for (AmpLocation location : all) {
			if (matches(location, text)) {
				found.add(location);
			}
		}
		return found;
	}

	private boolean matches(AmpLocation location, String text) {
		if (location.getName() != null && location.getName().toLowerCase().contains(text)) {
			return true;
		}
		for (String keyword : location.getKeywords()) {
			if (keyword.toLowerCase().contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the list; with a position (on a map of the earth) it gives each location its distance
	 * in miles and puts the nearest first.
	 */
	protected void showLocations() {
		locations = findLocations();
		if (origin != null && !cartesianMap) {
			for (AmpLocation location : locations) {
				location.setDistance((float) location.getDistanceToLocation(origin));
			}
			Collections.sort(locations, new Comparator<AmpLocation>() {
				@Override
				public int compare(AmpLocation a, AmpLocation b) {
					return Float.compare(a.getDistance(), b.getDistance());
				}
			});
		}
		Log.d(TAG, "listing " + locations.size() + " locations");
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AmpLocation location = locations.get(position);
		Intent intent = Factory.getNavigationManager().getIntentForItem(this, location.getItemId());
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Rows of name and, when known, distance.
	 */
	private class LocationAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return locations.size();
		}

		@Override
		public Object getItem(int position) {
			return locations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return locations.get(position).getItemId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(LocationsActivity.this).inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			AmpLocation location = locations.get(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(location.getName());
			TextView distanceText = (TextView) convertView.findViewById(android.R.id.text2);
			if (origin != null && !cartesianMap) {
				distanceText.setText(getString(R.string.locations_distance, location.getDistance()));
				distanceText.setVisibility(View.VISIBLE);
			} else {
				distanceText.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}

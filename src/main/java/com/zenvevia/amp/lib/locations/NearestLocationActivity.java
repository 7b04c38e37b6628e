package com.zenvevia.amp.lib.locations;

import android.util.Log;

import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * List form of a NearestLocationFinder item: the locations it covers, nearest first. Its extra
 * properties arrive as String extras: mapid (the map whose locations count; none = every
 * location) and keywordfilter (comma-separated keywords, any of which a location must have).
 */
public class NearestLocationActivity extends LocationsActivity {
	private static final String TAG = "NearestLocationActivity";

	@Override
	protected List<AmpLocation> findLocations() {
		int finderMapId = 0;
		String mapIdText = getIntent().getStringExtra("mapid");
		if (mapIdText != null) {
			try {
				finderMapId = Integer.parseInt(mapIdText.trim());
			} catch (NumberFormatException e) {
				Log.e(TAG, "Not a map id:" + mapIdText);
			}
		}
		List<AmpLocation> all = finderMapId > 0 ? LocationInfoManager.getLocationsForMap(finderMapId)
				: LocationInfoManager.getAllLocationItems();

		String filter = getIntent().getStringExtra(NavigationManagerImpl.IEP_KEYWORD_FILTER);
		if (filter == null || filter.trim().length() == 0) {
			return all;
		}
		List<String> keywords = new ArrayList<String>();
		for (String keyword : filter.split(",")) {
			keywords.add(keyword.trim().toLowerCase());
		}
		List<AmpLocation> found = new ArrayList<AmpLocation>();
		for (AmpLocation location : all) {
			for (String keyword : location.getKeywords()) {
				if (keywords.contains(keyword.toLowerCase())) {
					found.add(location);
					break;
				}
			}
		}
		return found;
	}
}

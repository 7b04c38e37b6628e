/*
 * Runs an event search from the fragment's arguments and can keep only events near the user's last
 * known location. setupSearchFilters reads the query, keywords, date range and distance into
 * fields. getEvents() fetches results through getEvents(int, int), keeps the first 100, and with a
 * distance filter keeps only events within that many miles. A distance filter also starts location
 * updates; the first fix stops them and refreshes the schedule, and onDestroy stops them as well.
 */
package com.zenvevia.amp.lib.schedule;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleSearchResultsFragment extends ScheduleFragment implements AmpLocationManager.AmpLocationListener {

	private static String TAG = "ScheduleSearchResultsFragment";
	
	int maxDistance;	
	Date toDate;	
	Date fromDate;
	String searchQuery;
	String[] keywords;
	
	@Inject private AmpLocationManager locMan;

	protected int EVENTS_LIMIT = 101;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState ) {			
		/*
		 * Overwrite the intent extra 'Name' here so users don't see the original title of the screen
		 * but instead 'Schedule Search Results'
		 */
		getActivity().getIntent().putExtra("Name", "Schedule Search Results");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected void setupSearchFilters() { 
				
		maxDistance = getArguments().getInt("DistanceFilter", -1);
		
		int fromYear = getArguments().getInt("FromYear", -1);
		int fromMonth = getArguments().getInt("FromMonth", -1);
		int fromDay = getArguments().getInt("FromDay", -1);
		Log.d(TAG, "from:" + fromMonth + "/" + fromDay + "/" + fromYear);
		if (fromYear != -1 && fromMonth != -1 && fromDay != -1) {
			// The year is offset by 1900 and the month is passed as given, which Date treats as
			// zero-based; the range starts at midnight.
			fromDate = new Date(fromYear - 1900, fromMonth, fromDay, 0, 0, 0);
		}

		int toYear = getArguments().getInt("ToYear", -1);
		int toMonth = getArguments().getInt("ToMonth", -1);
		int toDay = getArguments().getInt("ToDay", -1);
		Log.d(TAG, "to:" + toMonth + "/" + toDay + "/" + toYear);
		if (toYear != -1 && toMonth != -1 && toDay != -1) {
			// Ending at 23:59:59 includes events on the final day.
			toDate = new Date(toYear - 1900, toMonth, toDay, 23, 59, 59);
		}
		
		keywords = getArguments().getStringArray("Keywords");
		searchQuery = getArguments().getString("SearchQuery");
		
		if (maxDistance != -1) {
			// Updates are requested only when distance filtering is on, matching the checks in
			// getEvents() and onDestroy.
			locMan.requestLocationUpdates(this);
		}
	}
	
	@Override
	public List<Event> getEvents() {
		
		//Get the search results
		List<Event> tmpEvents = getEvents(0, EVENTS_LIMIT + 1 );

		//The events to return, capped at 100
		List<Event> events = new ArrayList<Event>();
		
		// With no location fix yet, an empty list is returned. Events without a location are
		// skipped, and the loop stops once 100 events are kept.
		if (maxDistance != -1) {
			Location myLocation = locMan.getLastLocation();
			if ( myLocation == null ) {
				
				Log.d(TAG, "invalid user location");
				return events;
				
			}
			Log.d(TAG, "user location:" + myLocation.getLatitude() + "," + myLocation.getLongitude());
			for (Event event : tmpEvents) {
				AmpLocation ampLoc = event.getLocation();
				if (ampLoc != null) {
					// distanceTo gives meters, so the value is converted to miles before it is
					// compared with maxDistance.
					double distance = ampLoc.getLocation().distanceTo(myLocation);
					double distanceInMiles = DistanceConverter.toMiles(distance);
					Log.d(TAG, "location:" + ampLoc.getLatitude() + "," + ampLoc.getLongitude() + 
							" distance:" + distance + " miles:" + distanceInMiles);
					if (distanceInMiles <= maxDistance) {
						events.add(event);
					}

					if (events.size() >= 100) {
						break;
					}
				}
			}
		} else {
			int size = tmpEvents.size();
			if (size > 100) size = 100;
			// subList is a view of tmpEvents, and this list is also stored in the events field.
			this.events = tmpEvents.subList(0, size);
			events = this.events;
		}

		//Return the list of parsed events
		return events;
		
	}
	
	@Override
	public ArrayList<Event> getEvents(int startIndex, int numEvents) {
		
		Log.d(TAG, "Getting events...");
		
		ArrayList<Event> events;
		
		// startIndex and numEvents are not passed on; only the fields from setupSearchFilters
		// shape the search.
		events = getEventSvc().searchEvents(searchQuery, fromDate, toDate, false, keywords);
		
		return events;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// One fix is enough, so updates stop after the first one, and the events are filtered
		// again by it.
		locMan.removeUpdates(this);		
		refreshSchedule();
	}

	@Override
	public void onLocationDisconnected() {
	}

	@Override
	public void onDestroy() {
		// Removes the listener registered in setupSearchFilters so it does not outlive the
		// fragment.
		if (maxDistance != -1) {
			locMan.removeUpdates(this);
		}
		super.onDestroy();
	}
}

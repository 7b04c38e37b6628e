package com.zenvevia.amp.lib.schedule;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Schedule list whose events are chosen from the fragment arguments, with an optional bar for
 * filtering by location.
 */
public class ScheduleFragment extends AbstractScheduleFragment {

	private static final String TAG = "ScheduleFragment";
	private Date startDate;
	private int numDays;
	private List<AmpLocation> locations;
	private int lastSelectedLocation = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState, int numItems) {
		super.onActivityCreated(savedInstanceState, numItems);
		
		isOneDay = false;		
		setupFilterButton();
		
	}
	
	private void setupFilterButton() {
		
		LinearLayout filterBar = (LinearLayout) getView().findViewById(R.id.filter_bar_layout);
		final Button filterButton = (Button) getView().findViewById(R.id.filter_button);
		final TextView locationText = (TextView) getView().findViewById(R.id.selected_location_text); 

		if ( getResources().getBoolean( R.bool.filter_schedule ) ) {
			
			filterBar.setVisibility( View.VISIBLE );

			locationText.setText("All Locations");
			locations = LocationInfoManager.getAllLocationItems();
			
			//filter out gis layers
			for (int i = locations.size() - 1; i >= 0; i--) {
				// Walking from the end means a removal never shifts an entry that has not been
				// checked yet.
				AmpLocation l = locations.get(i);
				List<String> keywords = l.getKeywords();
				boolean isGis = false;
				for (String s : keywords) {
					if (s.contains("gis")) {
						isGis = true;
						break;
					}
				}
				if (isGis) {
					locations.remove(l);
				}
			}			

			//add an all-locations entry to the start of the locations list
			AmpLocation allLocationsEvent = new AmpLocation("All Locations", (float)0, (float)0l, 0);
			// "All Locations" must sit at index 0, because the dialog treats choice 0 as "show
			// everything" and never looks it up in the list.
			locations.add(0, allLocationsEvent);
			
			// The names are built after the insert, so a dialog index is also an index into
			// locations.
			final String[] locationNames = LocationInfoManager.getLocationNames(locations);

			// when the filter button is clicked, display a list of locations
			View.OnClickListener onClick = new View.OnClickListener() {
				public void onClick(View v) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Choose Location");
					
					// 'Which' is set to the index in which last location should be selected
					builder.setSingleChoiceItems(locationNames, lastSelectedLocation, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {

							//if all locations was selected, show all events
							if (which != 0) {
								AmpLocation location = locations.get(which);
								
								//Set the text of the location button to selected location
								locationText.setText( location.getName() );
								events = getEventSvc().getEventsAtLocation(location.getItemId());
																
							} else {
								events = getEvents();
								locationText.setText("All Locations");
							}

							setListAdapter(getNewScheduleAdapter(events));
							
							//Store the last selected location in case Dialog is dismissed and opened again
							lastSelectedLocation = which;
							
							//Finally dismiss the dialog
							dialog.dismiss();
						}

					});
					
					builder.show();
				}
			};

			filterButton.setOnClickListener( onClick );
		}
		else {
			Log.d(TAG, "filter bar is not visible");
			filterBar.setVisibility(View.GONE);
		}
	}

	@Override
	public List<Event> getEvents() {
				
		// A non-zero "ItemId" gives that item's events in the date range; otherwise the first 51
		// events from index 0 are returned.
		int locationId = getArguments().getInt("ItemId", 0);
		
		List<Event> events;
		//a non-zero item id means we only want the events for that item
		if (locationId != 0) {
			setStartDateAndNumDays();
			events = getEventSvc().getEventsForItemId(locationId, startDate, numDays);
		}
		else { //Just grab every event
			events = getEvents(0, 51);
		}
		
		return events;
	}

	public void setStartDateAndNumDays() {
		// Both fields are reset so that values from an earlier call never carry over.
		startDate = null;
		numDays = -1;
		
		boolean hideOldEvents = getResources().getBoolean( R.bool.hide_old_events ); 

		//without a date argument, start at the beginning of the current day
		startDate = (Date)getArguments().getSerializable("Date");
		if (startDate == null) {
			startDate = new Date();			
			// With no "Date" argument, the range starts at hour, minute and second zero of the
			// current local day.
			startDate.setHours( 0 );
			startDate.setMinutes( 0 );
			startDate.setSeconds( 0 );
		}

		numDays = getArguments().getInt("NumDays", 0);
		
		// without a day count argument, use the configured number of days
		if ( numDays == 0 ) {
			String numDaysStr = getResources().getString( R.string.schedule_num_days );
			// Only a "NumDays" of 0 falls back to the resource; this throws NumberFormatException
			// if the resource is not an integer.
			numDays = Integer.parseInt( numDaysStr );
		}
		
		Log.d(TAG, "num days is " + numDays);
	}
	
	@Override	
	public List<Event> getEvents(int startIndex, int numEvents) {

		Log.d(TAG, "Getting events");
		
		ArrayList<Event> events;

		setStartDateAndNumDays();

		String[] keywords = null;
		
		int cat = getArguments().getInt("CategoryId", 0);
		int schedId = getArguments().getInt("schedulesource", 0);
		int itemId = getArguments().getInt("LocationId", 0);			

		// retrieve the schedule identifier
		// if the schedule identifier extra is not zero, use that, else use the Id extra
		if ( schedId == 0 ) {

			schedId = getArguments().getInt("Id", 0);
		}
		
		// Only the text "true" (in any case) turns this on; a missing argument gives false.
		boolean hasAlphas = Boolean.parseBoolean(getArguments().getString("hasalphabeticalsections"));
		
		String keysEx = getArguments().getString("filterkeywords");
		
		if(keysEx != null && keysEx.trim().length() > 0) {
			// The parts are not trimmed, so "a, b" becomes "a" and " b".
			keywords = keysEx.split(",");
		}

		Log.d(TAG, "categoryId is " + cat);
		Log.d(TAG, "scheduleId is " + schedId);
		
		// Only the first rule that applies is used: location, then category, then keywords, then
		// alphabetical, then plain.
		if( itemId > 0 ) {
			events = getEventSvc().getEventsAtLocation(itemId, schedId, startDate, numDays);
			
		} else if (cat > 0) {
			events = getEventSvc().getEventsForCategory(startDate, false, numDays, schedId, cat);
			
		} else if (keywords != null) {
			Log.d(TAG, "getting the keys");
			events = getEventSvc().getKeywordEvents(startDate, false, numDays, schedId, startIndex, numEvents, keywords);
			
		} else if(hasAlphas) {
			Log.d(TAG, "getting the alphas");
	    	boolean eventsByDateExist = getResources().getBoolean( R.bool.unified_schedule );
			
			events = getEventSvc().getAlphabetEvents( startDate, false, numDays, schedId, startIndex, numEvents, eventsByDateExist);
			populateIndexArray(events);
		}
		else {
	    	boolean eventsByDateExist = getResources().getBoolean( R.bool.unified_schedule );

			events = getEventSvc().getEvents(false, startDate, numDays, schedId, startIndex, numEvents, eventsByDateExist);
		}

		return events;
	}
	
	//--------------------------------------------
	// Populates index array with the positions of
    // events in the filtered array that start 
	// with an available alphabetical section.
	//--------------------------------------------
	private void populateIndexArray(List<Event> event) {
		// Expects events sorted by name with non-empty names; an empty name makes charAt(0) throw.
		// Each time a first letter reaches the expected letter, the position goes into the next
		// slot and the letter advances. For "apple", "avocado", "banana" this stores 0 and then 2.
		// The loop stops once the letter passes 'z'.
		char preValue = 'a';
		int k = 0;
		char val;
		for (int i = 0; i < event.size(); i++) {
			val = event.get(i).getName().toLowerCase().charAt(0);
			if(val >= preValue) {
				Log.d(TAG, "setting index for " + preValue + " at event " + event.get(i).getName());
				sectionIndexes[k] = i;
				k++;
				preValue++;
				while(val >= preValue && preValue <= 'z') {
					sectionIndexes[k] = i;
					k++;
					preValue++;
				}
			}
			if(preValue > 'z')
				break;
		}
	}

}

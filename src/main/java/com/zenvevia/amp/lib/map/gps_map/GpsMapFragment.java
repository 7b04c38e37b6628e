/*
 * Shows a map tab that plots stored locations and can add a mark-my-spot parking marker, a
 * street/satellite toggle, a friend finder button and directions in three travel modes.
 * onActivityCreated reads per-map flags from the main database, mostly inside lock/unlock pairs,
 * and then builds the toolbar. onResume and mapLoaded replot the locations, and onResume requests
 * directions again when the fragment arguments hold a saved destination and travel mode.
 * DirectionsService.GetDirectionsTask fetches each route and hands it back through
 * directionsLoaded, which caches it in one of three Track fields chosen by currentDirectionsMode;
 * every location change clears all three caches.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.SliderMenu;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.zenvevia.amp.lib.map.gps_map.tile.TileAssetMapFragment;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.uielements.RadioButtonCenter;
import com.zenvevia.amp.lib.userguide.UserGuideManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * this fragment displays an interactive google map to the user
 */
public class GpsMapFragment extends AbstractGpsMapFragment 
	implements DirectionsService.GetDirectionsTask.DirectionsLoadedDelegate,
	AmpLocationManager.AmpLocationListener {

	private final String TAG = "GpsMapFragment";

	public static final int ACCURACY_THRESHOLD = 60;
	/**
	 * Menu item id for the user guide, added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	public static final int GUIDE = 200;

	
	

	protected boolean canMarkMySpot;
	protected boolean canShowDirections;
	private String destinationString;
	/**
	 * Keys looked up for this map's item in SettingsManager or the item extra properties;
	 * setupMarkMySpot reads them to configure the parking marker and dialog.
	 */
	public static final String IEP_MARK_MY_SPOT_NAME = "MarkMySpotName";
	public static final String IEP_MARK_MY_SPOT_DIALOG_MESSAGE = "myspotalerttext";
	public static final String IEP_MARK_MY_SPOT_DIALOG_TITLE = "markmyspotdialogtitle";
	public static final String IEP_MARK_MY_SPOT_SHOW_DIALOG = "showmyspotalert";
	public static final String IEP_MARK_MY_SPOT_BUTTON_PATH = "markbutton";
	public static final String IEP_MARK_MY_SPOT_MARKER_PATH = "markindicator";
	public static final String IEP_MARK_MY_SPOT_MARKER_WIDTH = "markmyspotmarkerwidth";
	public static final String IEP_CAN_MARK_MY_SPOT = "canmarkmyspot";
	/**
	 * Bundled drawables used when no button or marker path is configured, or when ImageFinder
	 * returns null for the configured path.
	 */
	public static final int MARK_MY_SPOT_DEFAULT_BUTTON_ID = R.drawable.mms_parking;
	public static final int MARK_MY_SPOT_DEFAULT_MARKER_ID = R.drawable.carspot;
	
	/**
	 * Largest dimension passed to ImageFinder.getDrawableMaxDimension when a custom marker is
	 * loaded; defaults to LocationsOverlay.MAP_PIN_DEFAULT_WIDTH.
	 */
	protected int markMySpotMarkerWidth;

	public static final String MAP_PREFS = "GpsMapSettings";
	/**
	 * Per-mode route cache filled by directionsLoaded; null means no route has been fetched since
	 * the last location change, so the matching show method starts a new request.
	 */
	private  Track walkingDirections;
	private  Track bikingDirections;
	private  Track drivingDirections;
	// directions mode: 1 = walking, 2 = biking, 3 = driving
	private int currentDirectionsMode;
	protected boolean fullScreen;




	
	// *****************************LIFECYCLE**************************************
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle b) {

		Log.d(TAG, "onCreateView");
		// Inflates through the superclass with the gps_map layout, so the toolbar and button ids
		// looked up later come from that layout.
		return super.onCreateView(inflater, container, b, R.layout.gps_map);
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Arguments are group 0, id GUIDE and order 3.
		menu.add(0, GUIDE, 3, R.string.user_guide);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == GUIDE) {
			startActivity(UserGuideManager.getUserGuideIntent(getActivity()));
			return true;
		}
		// Any other item id is left to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setupMap(View rootView){
		super.setupMap(rootView);
	}
	
	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		// mapID has to be set before the reads below, because every setting and extra property is
		// keyed by it; a missing "Id" argument gives 0.
		mapID = getArguments().getInt("Id", 0);
		Log.d(TAG, "onActivityCreated GpsMap");
		setHasOptionsMenu(true);
		// Both flags are read before setupToolbar, because setupMarkMySpotButton, setupCarMarker
		// and plotLocations branch on them.
		canMarkMySpot = getCanMarkMySpot();
		canShowDirections = getCanShowDirections();
		Log.d(TAG, "canShowDirections: " + canShowDirections);

		if (canMarkMySpot) {
			// Loads the marker and button drawables that setupCarMarker later uses as the button
			// background.
			setupMarkMySpot();
		}
		
		setupToolbar();
		// The slider bar is only set up when the map is not opened for a tour, meaning "TourId" is
		// missing or 0.
		if(getArguments().getInt("TourId",0) == 0){setupSliderBar();}
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		//check to see if locations have changed
		plotMapLocations();
		// setupDirectionsButtons stores these two arguments, so a fragment that comes back from
		// the background fetches its route again; nothing happens unless both are present.
		String resumeDestination = getArguments().getString("ResumeDirections");
		Log.d(TAG, "resume destination not abstract : " + resumeDestination);
		String travelMode = getArguments().getString("TravelMode");
		Log.d(TAG, "travelMode not abstract : " + travelMode);
		if(resumeDestination != null && travelMode != null ){
			setupDirections(resumeDestination, travelMode);
		}
		

	}
		
	// *****************************SETUP**************************************
	private void setupMarkMySpot() {
		Log.d(TAG, "setup mark my spot");
		String mySpotButtonPath = "";
		String mySpotMarkerPath = "";

		DatabaseService db = Factory.getMainDatabase();
		try {

			db.lock();
			// Each setting falls back to its default when it is absent, and showMySpotAlert keeps
			// its current value as its own default.
			mySpotName = SettingsManager.getStringSetting(mapID,
					IEP_MARK_MY_SPOT_NAME,
					this.getString(R.string.mark_my_spot_default_spot_name), db);
			mySpotTitle = SettingsManager.getStringSetting(mapID,
					IEP_MARK_MY_SPOT_DIALOG_TITLE,
					this.getString(R.string.my_spot_alert_title), db);
			showMySpotAlert = SettingsManager.getBooleanSetting(mapID,
					IEP_MARK_MY_SPOT_SHOW_DIALOG, showMySpotAlert, db);
			mySpotDialogMessage = SettingsManager.getStringSetting(mapID,
					IEP_MARK_MY_SPOT_DIALOG_MESSAGE, "", db);
			mySpotButtonPath = SettingsManager.getStringSetting(mapID,
					IEP_MARK_MY_SPOT_BUTTON_PATH, "", db);
			mySpotMarkerPath = SettingsManager.getStringSetting(mapID,
					IEP_MARK_MY_SPOT_MARKER_PATH, "", db);
			markMySpotMarkerWidth = SettingsManager
					.getIntegerSetting(
							mapID,
							IEP_MARK_MY_SPOT_MARKER_WIDTH,
							LocationsOverlay.MAP_PIN_DEFAULT_WIDTH, db);

		} catch (Exception e) {
		} finally {
			// Runs in finally, so the database lock is released even when one of the reads throws.
			db.unlock();
		}
		
		// An empty path means no custom marker. If the path is empty or ImageFinder gives null,
		// the check below loads the bundled carspot drawable.
		if (!mySpotMarkerPath.equals("")) {
			mySpotMarker = ImageFinder.getDrawableMaxDimension(mySpotMarkerPath,markMySpotMarkerWidth);
		}
		if (mySpotMarker == null) {
			mySpotMarker = getResources().getDrawable(MARK_MY_SPOT_DEFAULT_MARKER_ID);
		}

		// The button image follows the same rule: use the custom path if one is set, otherwise use
		// or fall back to mms_parking.
		if (!mySpotButtonPath.equals("")) {
			mySpotButton = ImageFinder.getDrawable(mySpotButtonPath);

		}
		if (mySpotButton == null) {
			mySpotButton = getResources().getDrawable(MARK_MY_SPOT_DEFAULT_BUTTON_ID);
		}

	}
	
	@Override
	public void mapLoaded(){
		super.mapLoaded();
		Log.d(TAG, "map loaded");
		plotMapLocations();
	}
	
	
	private void plotMapLocations(){
		// Check if we have a filter list.
		Log.d(TAG, "plot map locations");
		// When the plot_all_locations resource is true, every location for this map is plotted
		// before any keyword filter is applied.
		if(getResources().getBoolean(R.bool.plot_all_locations)){
			plotLocations();
		}
		String[] keywords = getKeywords();
		tourId = getArguments().getInt("TourId",0);
		// Tour maps skip the keyword filter entirely.
		if(tourId != 0){
			keywords = null;
		}
		// If we have a filter list, do the following:
		if (keywords != null && keywords.length > 0) {
			
			// Check to see if we need to just bring in every location
			if (keywords[0].trim().equalsIgnoreCase("*")) {
				// A first keyword of "*" (case and surrounding spaces ignored) means all of the
				// map's locations; otherwise only locations matching the keywords are plotted.
				plotLocations();
			} else {
				plotLocations(LocationInfoManager.getAllLocations(keywords));
			}

		}
	}

	/**
	 * Returns null when FilterKeywords is missing or blank. Otherwise the value is split on commas
	 * without trimming, so "museum, park" becomes ["museum", " park"].
	 */
	private String[] getKeywords() {
		DatabaseService svc = Factory.getMainDatabase();
		String[] keywords = null;
		try {
			svc.lock();
			String keywordString = svc.getItemExtraProperty(mapID, "FilterKeywords");
			Log.d(TAG, "mapID:" + mapID);
			Log.d(TAG, "have keywords:" + keywordString);
			if (keywordString != null && keywordString.trim().length() > 0) {
				keywords = keywordString.split(",");
			}
		} finally {
			svc.unlock();
		}

		return keywords;
	}

	

	private boolean getCanMarkMySpot() {
		boolean canMarkMySpot=false;
		try {
			database.lock();
			String can = database.getItemExtraProperty(mapID,
					IEP_CAN_MARK_MY_SPOT);
			// parseBoolean gives true only for "true" in any case; a missing property (null) or
			// any other text gives false.
			canMarkMySpot = Boolean.parseBoolean(can);
		} finally {
			database.unlock();
		}

		return canMarkMySpot;
	}
	private boolean getCanShowDirections() {
		boolean canShowDirections=false;
		try {
			database.lock();
			String can = database.getItemExtraProperty(mapID,
					"canshowdirections");
			canShowDirections = Boolean.parseBoolean(can);
		} finally {
			database.unlock();
		}

		return canShowDirections;
	}

	/**
	 * If show_toolbar is on and the layout has a toolbar, all buttons are set up and the method
	 * returns. If not, a map with a directions destination still shows the toolbar with the same
	 * buttons. With neither, only the standalone car marker button is set up, and only when
	 * marking is allowed.
	 */
	protected void setupToolbar(){
		Log.d(TAG,"setupToolbar");
		boolean showToolbar = getResources().getBoolean(R.bool.show_toolbar);
		boolean hasDrivingDirections = hasDrivingDirections();
		LinearLayout toolbar = (LinearLayout) getView().findViewById(R.id.toolbar);
		if (showToolbar) {
			if (toolbar != null) {
				toolbar.setVisibility(View.VISIBLE);
				setupFriendFinderButton();
				setupMarkMySpotButton();
				setupMapModeToggle();
				Log.d(TAG,"setup directions");
				setupDirectionsButtons();
				return;
			}
		} else {
			if (toolbar != null) {
				toolbar.setVisibility(View.GONE);

			}
		} // a directions overlay exists
		if (hasDrivingDirections && toolbar != null) {

				toolbar.setVisibility(View.VISIBLE);
				setupFriendFinderButton();
				setupMarkMySpotButton();
				setupMapModeToggle();
				setupDirectionsButtons();
		} else {
			if (canMarkMySpot) {
				setupCarMarker();
			}
		}
	}



	/**
	 * Only checks that the property exists, so an empty value still counts as having directions.
	 */
	private boolean hasDrivingDirections() {
		boolean hasDrivingDir = false;
		try {
			database.lock();
			String text = database.getItemExtraProperty(mapID,
					"TravelDestinationValue");
			if (text != null) {
				hasDrivingDir = true;
			}
		} finally {
			database.unlock();
		}

		return hasDrivingDir;
	}
	protected void setupSliderBar(){
		Log.d("GpsMapFragment","regular gps map activity setup slider bar.");
		// Add the Slider Menu here if the option exists for the tab
		boolean showSliderMenu = SettingsManager.getBooleanSetting(mapID,
				"ShowSliderMenu", false);
		if(showSliderMenu){
			View sliderImport = getView().findViewById(R.id.slider_import);
			if(sliderImport != null){
			// Icon size is read for rootId and defaults to 48.
			int sliderMenuIconSize = SettingsManager.getIntegerSetting(rootId, "SliderMenuIconSize", 48);
			// Add slider menu
			SliderMenu menu = new SliderMenu(this, sliderMenuIconSize);
			menu.launchTask();
			}
		}
	}


	// *****************************DIRECTIONS**************************************	
	
	private void setupDirectionsButtons() {
		// Reset so a missing or blank destination hides the directions buttons, and
		// directionsLoaded never reports a destination left over from an earlier setup.
		destinationString = null;
		
		DatabaseService database = Factory.getMainDatabase();
		String travelMode;
		try {
			database.lock();
			destinationString = database.getItemExtraProperty(mapID,
					"travelDestinationValue");
			// Travel mode defaults to "driving" when not configured.
			travelMode = database.getItemExtraProperty(mapID, "travelMode",
					"driving");
			Log.d(TAG, "destinationString:" + destinationString);
		} finally {
			database.unlock();
		}
		LinearLayout directionsLayout = (LinearLayout) getView().findViewById(R.id.directions_buttons);
		if (destinationString == null || destinationString.trim().length() == 0) {
			directionsLayout.setVisibility(View.GONE);
		} else {
			directionsLayout.setVisibility(View.VISIBLE);
			// Saved into the arguments so that onResume can fetch the route again.
			getArguments().putString("ResumeDirections", destinationString);
			getArguments().putString("TravelMode", travelMode);
			setupDirections(destinationString, travelMode);

			setupWalkingButton();
			setupDrivingButton();
			setupBikingButton();

			setupDirectionsTypeToggle();
		}
	}

	private void setupDirections(String destination, String travelMode) {
		// A route needs a last known fix as its start point. Without one no task is created, but
		// the mode and the selected button are still updated before the no-fix toast appears.
		Location loc = getLocationManager().getLastLocation(myLocationOverlay);
		DirectionsService.GetDirectionsTask task = null;
		if (loc != null) {
			AmpLocation ampLoc = new AmpLocation("Current Location",
					(float) loc.getLatitude(), (float) loc.getLongitude(), 0);
			task = new DirectionsService.GetDirectionsTask(
					this, ampLoc, destination, this.getActivity());
		}

		// "walking" maps to 1 and "biking" to 2. Any other value, including "driving", maps to 3,
		// and that number is passed to the task.
		if (travelMode.equalsIgnoreCase("walking")) {
			currentDirectionsMode = 1;
			RadioButtonCenter walkingButton = (RadioButtonCenter)  getView().findViewById(R.id.walk_dir_tool_button);
			walkingButton.setSelected(true);
		} else if (travelMode.equalsIgnoreCase("biking")) {
			currentDirectionsMode = 2;
			RadioButtonCenter bikingButton = (RadioButtonCenter)  getView().findViewById(R.id.bike_dir_tool_button);
			bikingButton.setSelected(true);
		} else {
			currentDirectionsMode = 3;
			RadioButtonCenter drivingButton = (RadioButtonCenter)  getView().findViewById(R.id.drive_dir_tool_button);
			drivingButton.setSelected(true);
		}
		if (task != null) {
			task
					.execute(new Integer[] { currentDirectionsMode });
		} else {
			Toast.makeText(getActivity(), R.string.gps_no_fix, Toast.LENGTH_SHORT).show();
		}

	}

	private void setupDirectionsTypeToggle() {
		RadioGroup dirGroup = (RadioGroup)  getView().findViewById(R.id.directions_type_group);
		dirGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					// Any checked id other than walking or biking is treated as driving.
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Check which radio button was clicked
						if (checkedId == R.id.walk_dir_tool_button) {
							showWalkingDirections();
						} else if (checkedId == R.id.bike_dir_tool_button) {
							showBikingDirections();
						} else {
							showDrivingDirections();
						}
					}

				});
	}

	/**
	 * Callback from the directions task. The cache slot is chosen by currentDirectionsMode when
	 * the result arrives, not when the request was made.
	 */
	public void directionsLoaded(Track directions) {
		handleDirectionsUI(directions, destinationString, currentDirectionsMode);
		
		if (currentDirectionsMode == 1) {
			walkingDirections = directions;
		} else if (currentDirectionsMode == 2) {
			bikingDirections = directions;
		} else {
			drivingDirections = directions;
		}
	}

	private void setupWalkingButton() {
		Button walkButton = (Button)  getView().findViewById(R.id.walk_dir_tool_button);
		walkButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showWalkingDirections();
			}

		});

	}
	private void showWalkingDirections(){
		// The mode is set first so that a fetched result is cached in the walking slot. A cached
		// track is redrawn without a new request.
		currentDirectionsMode = 1;
		if (walkingDirections == null) {
			Location loc = getLocationManager().getLastLocation(
					myLocationOverlay);
			if (loc == null) {
				Toast.makeText(getActivity(), R.string.gps_no_fix, Toast.LENGTH_SHORT).show();
				return;
			}
			AmpLocation ampLoc = new AmpLocation("Current Location", (float) loc
					.getLatitude(), (float) loc.getLongitude(), 0);
			DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(
					this, ampLoc, destinationString, this.getActivity());

			task.execute(new Integer[] { 1 });

		} else {

			handleDirectionsUI(walkingDirections, destinationString, 1);
		}
	}

	private void setupDrivingButton() {
		Button driveButton =(Button)  getView().findViewById(R.id.drive_dir_tool_button);
		driveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDrivingDirections();
			}

		});
	}

	private void showDrivingDirections() {
		// Same flow as walking, with mode 3 and the driving cache.
		currentDirectionsMode = 3;
		if (drivingDirections == null) {
			Location loc = getLocationManager().getLastLocation(
					myLocationOverlay);
			if (loc == null) {
				Toast.makeText(getActivity(), R.string.gps_no_fix, Toast.LENGTH_SHORT).show();
				return;
			}
			AmpLocation ampLoc = new AmpLocation("Current Location",
					(float) loc.getLatitude(), (float) loc.getLongitude(), 0);
			DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(
					this, ampLoc, destinationString, this.getActivity());

			task
					.execute(new Integer[] { 3 });

		} else {

			handleDirectionsUI(drivingDirections, destinationString, 3);
		}
	}

	private void setupBikingButton() {
		Button bikeButton = (Button)  getView().findViewById(R.id.bike_dir_tool_button);
		bikeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

			}

		});
	}
	
	private void showBikingDirections(){
		// Same flow as walking, with mode 2 and the biking cache.
		currentDirectionsMode = 2;
		if (bikingDirections == null) {
			Location loc = getLocationManager().getLastLocation(
					myLocationOverlay);
			if (loc == null) {
				Toast.makeText(getActivity(), R.string.gps_no_fix, Toast.LENGTH_SHORT).show();
				return;
			}
			AmpLocation ampLoc = new AmpLocation("Current Location", (float) loc
					.getLatitude(), (float) loc.getLongitude(), 0);
			DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(
					this, ampLoc, destinationString, this.getActivity());
			task
					.execute(new Integer[] { 2 });

		} else {

			handleDirectionsUI(bikingDirections, destinationString, 2);
			
		}
	}

	private void showDirectionsLoader() {
		ProgressDialog.show(this.getActivity(), "", "Loading Directions...",
				true);

	}

	private void setupFriendFinderButton() {
		// An item id of 0 means there is no friend finder item, so the button stays hidden. The
		// button is also only shown when the show_ff_button resource is true.
		final Item item = getFFManager().getItemForFriendFinder();

		ImageButton ffButton = (ImageButton)  getView().findViewById(R.id.friend_finder_button);
	
			if (ffButton != null
					&& getResources().getBoolean(R.bool.show_ff_button)) {
				if (item.getId() == 0) {
					ffButton.setVisibility(View.GONE);
				} else {
					ffButton.setVisibility(View.VISIBLE);
					ffButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							handleFriendFinderButton(item);
						}

					});
				}

			}
	}
	
	
	private void setupMarkMySpotButton() {
				Log.d(TAG, "setup mark my spot button");
				ImageButton mySpotButton =(ImageButton)  getView().findViewById(R.id.mark_my_spot_button);
				if (!canMarkMySpot) {
					mySpotButton.setVisibility(View.GONE);

				} else {
					mySpotButton.setVisibility(View.VISIBLE);
					Log.d(TAG, "setupMarkMySpotButton visible");
				    setupParkingButton(mySpotButton);
				}
	}
	
	/**
	 * Shows the separate parking button used when the toolbar is hidden, with the configured
	 * mySpotButton drawable as its background. A click runs setupParkingButton, and so does a spot
	 * that is already saved (getSpot not null), right away.
	 */
	private void setupCarMarker(){
		Log.d(TAG,"setup carmarker");
			 final ImageButton mmsButton =(ImageButton)  getView().findViewById(R.id.mms_parking);
		    if(mmsButton != null){
		    	mmsButton.setVisibility(View.VISIBLE);
				if(mySpotButton != null){mmsButton.setBackgroundDrawable(mySpotButton);}
				mmsButton.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					setupParkingButton(mmsButton);
				} });	
				   GeoPoint currentSpot = getSpot();
					if(currentSpot != null){
						setupParkingButton(mmsButton);
					}
			} else {Log.e(TAG,"MMS Button not found in map layout");
		 	}
	}
	private void setupMapModeToggle() {
		// some maps don't have satellite view, others can't show sat view and
		// need a display intent, others don't need a toggle
	

		RadioGroup toggleGroup = (RadioGroup) getView().findViewById(R.id.map_view_group);
		// Tile-based maps have no satellite view, so their toggle is hidden.
		if(this instanceof TileAssetMapFragment){
			toggleGroup.setVisibility(View.GONE);
		}else{
			SharedPreferences settings = getActivity().getSharedPreferences(
				"MapPrefs", Context.MODE_PRIVATE);

		final SharedPreferences.Editor prefEditor = settings.edit();
		// MapMode -1 means the user has never chosen a view, so the server setting decides; 0
		// means street and any other value means satellite.
		int mapMode = settings.getInt("MapMode", -1);
			// we are setting the map view by default, after that we persist the
			// selection
			if (mapMode == -1) {
				// setup default satellite mode from server
				boolean satelliteMode = this
						.getSatelliteModeSetting(mapID);
				if (satelliteMode) {
					// set satellite view
					toggleGroup.check(R.id.sat_view_tool_button);

				} else {
					toggleGroup.check(R.id.street_view_tool_button);
				}
			} else {
				if (mapMode == 0) {
					toggleGroup.check(R.id.street_view_tool_button);
				} else {
					toggleGroup.check(R.id.sat_view_tool_button);
				}
			}

			// The listener is attached after the initial check() calls, so setting the starting
			// selection neither writes the preferences nor calls setSatellite; only later user
			// choices are persisted.
			toggleGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// Check which radio button was clicked
							if (checkedId == R.id.sat_view_tool_button) {
								mapView.setSatellite(true);
								Log.d(TAG, "checked satellite: "
										+ R.id.sat_view_tool_button);
								// satellite mode is 1
								prefEditor.putInt("MapMode", 1);
							} else {
								mapView.setSatellite(false);
								Log.d(TAG, "checked street: "
										+ R.id.street_view_tool_button);
								// street is 0
								prefEditor.putInt("MapMode", 0);
							}
							prefEditor.commit();
						}

					});
		}

	}

	/**
	 * Switches the map to satellite directly on click without saving the choice; nothing happens
	 * if the layout has no such button.
	 */
	private void setupSatelliteButton() {
		Button satButton = (Button)  getView().findViewById(R.id.sat_view_tool_button);
		if (satButton != null) {
			satButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mapView.setSatellite(true);
				}

			});
		}
	}

	/**
	 * Street counterpart of setupSatelliteButton, also not saved to preferences.
	 */
	private void setupStreetButton() {
		Button streetButton = (Button)  getView().findViewById(R.id.street_view_tool_button);
		if (streetButton != null) {
			streetButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mapView.setSatellite(false);
				}

			});
		}
	}

	// *****************************HELPERS**************************************
	public void hideStatusBar() {
		WindowManager.LayoutParams attrs = this.getActivity().getWindow()
				.getAttributes();

		// Turns on only the fullscreen bit and keeps the other window flags; showStatusBar clears
		// that same bit with AND NOT.
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		this.getActivity().getWindow().setAttributes(attrs);

		if (mainFrame != null) {
			mainFrame.setPadding(0, 0, 0, 0);
		}
	}

	public void showStatusBar() {
		WindowManager.LayoutParams attrs = this.getActivity().getWindow()
				.getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getActivity().getWindow().setAttributes(attrs);

		if (mainFrame != null) {
			mainFrame.setPadding(0, 0, 0, 0);
		}
	}


	public void handleFriendFinderButton(Item item) {
		// Does nothing for an id of 0. The started intent carries mapId so the friend finder
		// screen knows which map opened it.
		if (item.getId() != 0) {
			Intent intent = Factory.getNavigationManager().getIntentForItem(
					this.getActivity(), item);
			intent.putExtra("mapId", mapID);
			startActivity(intent);
		}

	}
	
	//*****************************OVERRIDE**************************************
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		// Clears every cached route so that the next mode choice fetches a new one starting from
		// the new position.
		bikingDirections = null;
		walkingDirections = null;
		drivingDirections = null;

	}
	//******************************LOCATIONS*************************************
	// plots all the locations in the corresponding database
	private void plotLocations() {
		List<AmpLocation> locations = LocationInfoManager
				.getLocationsForMap(mapID);
		plotLocations(locations);
	}

	// plots all the location objects it's given
	private void plotLocations(List<AmpLocation> locations) {
		Log.d(TAG, "have " + locations.size() + " locations");

		// Clearing the field and passing null makes plotLocations create a new overlay on each
		// call through this path.
		locationsOverlay = null;
		plotLocations(locations, locationsOverlay);
	}

	/*
	 * Allows the locations overlay to be explicitly chosen to prevent
	 * creating new overlays for every map refresh
	 */
	public void plotLocations(List<AmpLocation> locations, LocationsOverlay overlay) {
		// A null overlay creates a new one; when directions are allowed, the constructor with a
		// leading true is used. Passing an existing overlay adds the locations to it instead.
		if (overlay == null) {
			if (!canShowDirections) {
				overlay = new LocationsOverlay(this.getResources()
						.getDrawable(LOCATION_DRAWABLE), this);
			} else {
				overlay = new LocationsOverlay(true, this.getResources()
						.getDrawable(LOCATION_DRAWABLE), this);
			}
		}
		overlay.addLocations(locations);

		// mapOverlays must already be set, for example by getOverlays; the contains check keeps a
		// reused overlay from being added twice.
		if (!mapOverlays.contains(overlay)) {
			mapOverlays.add(overlay);
		}
	}
	
	public List<Overlay> getOverlays() {
		Log.d(TAG, "calling get overlays");
		// Fetches mapView's overlay list on the first call and keeps it for later calls.
		if (mapOverlays == null) {
			Log.d(TAG, "overlays null, setting");
			mapOverlays = mapView.getOverlays();

			Log.d(TAG, "is overlays still null?"
					+ (mapOverlays == null));
		}
		return mapOverlays;
	}

}

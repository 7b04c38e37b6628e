/*
 * Shows a map screen built on AbstractGoogleMapFragment, with plotted locations, route directions
 * and a "mark my spot" marker. loadMap reads the fragment arguments and per-map settings, and
 * picks the locations to plot; mapLoaded then builds the toolbar and the slider menu and plots
 * those locations, so loadMap must run first. Each route request runs as a DirectionsService task
 * whose travel mode is queued in requestedModes; directionsLoaded takes that mode off the queue,
 * caches the route for it, and draws it only if that mode is still chosen. The parked spot is
 * stored in the base class's settings preferences as microdegree integers, and dialogs let the
 * user mark it, move it, delete it or find it.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.uielements.RadioButtonCenter;
import com.zenvevia.amp.lib.userguide.UserGuideManager;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedList;
import java.util.List;

public class GoogleMapFragment extends AbstractGoogleMapFragment implements
		DirectionsService.GetDirectionsTask.DirectionsLoadedDelegate,
		AmpLocationManager.AmpLocationListener {
	public static final int ACCURACY_THRESHOLD = 60;
	/**
	 * Menu item id that onCreateOptionsMenu adds and onOptionsItemSelected matches to open the
	 * user guide.
	 */
	public static final int GUIDE = 200;

	//mark my spot fields
	public static final int MARK_MY_SPOT_DEFAULT_MARKER_ID = R.drawable.carspot;
	public static final int MARK_MY_SPOT_DEFAULT_BUTTON_ID = R.drawable.mms_parking;
	public static final String MAP_PREFS = "GpsMapSettings";
	/**
	 * This key is read as a fragment argument; the keys below it are per-map setting names that
	 * setupMarkMySpot reads through SettingsManager.
	 */
	public static final String IEP_CAN_MARK_MY_SPOT = "canmarkmyspot";
	public static final String IEP_MARK_MY_SPOT_MARKER_PATH = "markindicator";
	public static final String IEP_MARK_MY_SPOT_BUTTON_PATH = "markbutton";
	public static final String IEP_MARK_MY_SPOT_NAME = "MarkMySpotName";
	public static final String IEP_MARK_MY_SPOT_SHOW_DIALOG = "showmyspotalert";
	public static final String IEP_MARK_MY_SPOT_DIALOG_TITLE = "markmyspotdialogtitle";
	public static final String IEP_MARK_MY_SPOT_DIALOG_MESSAGE = "myspotalerttext";
	public static final String IEP_MARK_MY_SPOT_MARKER_WIDTH = "markmyspotmarkerwidth";
	
	private final String TAG = "GoogleMapFragment";
	protected Marker mySpotMarker;
	protected String mySpotName;
	protected String mySpotTitle;
	/**
	 * Used as the default when the per-map setting is absent.
	 */
	protected boolean showMySpotAlert = false;
	protected String mySpotDialogMessage;
	/**
	 * Must be a BitmapDrawable, because createParkingItem casts it to get the marker bitmap.
	 */
	protected Drawable mySpotDrawable;
	protected boolean canMarkMySpot;
	
	/**
	 * Largest dimension used to scale a custom spot marker image; it defaults to
	 * LocationsOverlay.MAP_PIN_DEFAULT_WIDTH.
	 */
	protected int markMySpotMarkerWidth;

	//directions fields
	protected boolean fullScreen;
	/**
	 * Set to true by createParkingItem and to false by deleteSpot; the parking button uses it to
	 * choose between the options menu and marking a spot at once.
	 */
	private boolean haveSpotSetting;		
	/**
	 * Both are filled in by hasDrivingDirections from the arguments, and destinationMode falls
	 * back to "driving".
	 */
	private String destinationString;
	private String destinationMode;
	/**
	 * The mode whose route should be on screen. It is set before any request is made, so a route
	 * that arrives later for another mode is cached but not drawn.
	 */
	private int currentDirectionsMode;
	// The mode of each directions task still loading, in the order they were started.
	private final LinkedList<Integer> requestedModes = new LinkedList<Integer>();
	/**
	 * A cached route for each mode. Null means the next selection of that mode starts a new
	 * request, and onLocationChanged resets all three to null.
	 */
	private Track walkingDirections;
	private Track drivingDirections;
	private Track bikingDirections;
	
	protected Drawable mySpotButton;

	/**
	 * Chosen in loadMap; if it stays null, mapLoaded plots nothing.
	 */
	List<AmpLocation> locations;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// Passes the gps_map layout to the base class's four-argument onCreateView.
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.gps_map);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, GUIDE, 3, R.string.user_guide);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item id falls through to the superclass.
		if (item.getItemId() == GUIDE) {
			startActivity(UserGuideManager.getUserGuideIntent(getActivity()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void loadMap() {
		super.loadMap();
		// Stops when the fragment is not attached to an activity, because getResources and
		// getString below need one.
		if(isAdded() == false) {
			return;
		}
        // The "Id" argument wins, then "mapId", then 0. mapID has to be set before the per-map
        // setting lookups that follow.
        mapID = getArguments().getInt("Id", getArguments().getInt("mapId", 0));
        canMarkMySpot = getCanMarkMySpot();
        if(canMarkMySpot) {
        	setupMarkMySpot();
        }
				
		String[] keywords = getKeywords();
		tourId = getArguments().getInt("TourId", 0); //There can be either a keyword filter or tours but not both
		if(tourId != 0){
			keywords = null;
		}
		
		// For example, the filter "*,food" has "*" as its first keyword, so every location of this
		// map is plotted; "food,drinks" looks up locations by those keywords. With no keywords,
		// the plot_all_locations resource decides.
		if(keywords != null && keywords.length > 0) {
			//a "*" keyword plots all locations of this map instead of filtering by keywords
			if(keywords[0].trim().equalsIgnoreCase("*")) {
				locations = LocationInfoManager.getLocationsForMap(mapID);
			} else {
				locations = LocationInfoManager.getAllLocations(keywords);
			}
		} else if(getResources().getBoolean(R.bool.plot_all_locations)){
			locations = LocationInfoManager.getLocationsForMap(mapID);
		}
		
		// Done last, so that parseMapCenter starts from the center the superclass set.
		initialMapCenter = parseMapCenter();
	}

	@Override
	public void mapLoaded() {
		super.mapLoaded();
		if(isAdded() == false) {
			return;
		}
		setupToolbar(getView());
		// The slider menu is left out when a tour is being shown.
		if(getArguments().getInt("TourId", 0) == 0){
			setupSliderBar(getView());
		}
		
		if(locations != null) {
			plotLocations(locations);
		}
	}

	/**
	 * For example, "47.6,-122.3" gives LatLng(47.6, -122.3), and any parts after the second are
	 * ignored. With no "initialmapcenter" argument, the current center is returned unchanged. Text
	 * that is not a number makes Double.parseDouble throw NumberFormatException.
	 */
	private LatLng parseMapCenter() {
        LatLng initialMapCenter = this.initialMapCenter;
        String centerSetting = getArguments().getString("initialmapcenter");
        if(centerSetting != null) {
        	String[] latLong = centerSetting.split(",");
        	if(latLong.length >= 2 && latLong[0] != null && latLong[1] != null) {
        		initialMapCenter = new LatLng(Double.parseDouble(latLong[0]), Double.parseDouble(latLong[1]));
        	}
        }
        return initialMapCenter;
	}
	
	private void setupMarkMySpot() {
		String mySpotButtonPath = "";
		String mySpotMarkerPath = "";
		DatabaseService db = Factory.getMainDatabase();
		try {
			// The reads happen while the database is locked, and finally always unlocks it. If one
			// read throws, the later fields keep their earlier values and the image paths stay "",
			// so the default drawables are used.
			db.lock();
			mySpotName = SettingsManager.getStringSetting(mapID, IEP_MARK_MY_SPOT_NAME, getString(R.string.mark_my_spot_default_spot_name), db);
			mySpotTitle = SettingsManager.getStringSetting(mapID, IEP_MARK_MY_SPOT_DIALOG_TITLE, getString(R.string.my_spot_alert_title), db);
			showMySpotAlert = SettingsManager.getBooleanSetting(mapID, IEP_MARK_MY_SPOT_SHOW_DIALOG, showMySpotAlert, db);
			mySpotDialogMessage = SettingsManager.getStringSetting(mapID, IEP_MARK_MY_SPOT_DIALOG_MESSAGE, "", db);
			mySpotButtonPath = SettingsManager.getStringSetting(mapID, IEP_MARK_MY_SPOT_BUTTON_PATH, "", db);
			mySpotMarkerPath = SettingsManager.getStringSetting(mapID, IEP_MARK_MY_SPOT_MARKER_PATH, "", db);
			markMySpotMarkerWidth = SettingsManager.getIntegerSetting(mapID, IEP_MARK_MY_SPOT_MARKER_WIDTH, LocationsOverlay.MAP_PIN_DEFAULT_WIDTH, db);
		} catch(Exception e) {
		} finally {
			db.unlock();
		}

		// A custom marker image is scaled to markMySpotMarkerWidth. The resource marker is used
		// when the path is empty or the lookup returns null.
		if(!mySpotMarkerPath.equals("")) {
			mySpotDrawable = ImageFinder.getDrawableMaxDimension(mySpotMarkerPath, markMySpotMarkerWidth);
		}
		if(mySpotDrawable == null) {
			mySpotDrawable = getResources().getDrawable(MARK_MY_SPOT_DEFAULT_MARKER_ID);
		}
		if(!mySpotButtonPath.equals("")) {
			mySpotButton = ImageFinder.getDrawable(mySpotButtonPath);
		}
		if(mySpotButton == null) {
			mySpotButton = getResources().getDrawable(MARK_MY_SPOT_DEFAULT_BUTTON_ID);
		}
	}
	
	/**
	 * Splits the map's FilterKeywords property on commas without trimming, so "food, drinks"
	 * yields "food" and " drinks". A null or blank property returns null.
	 */
	private String[] getKeywords() {
		DatabaseService svc = Factory.getMainDatabase();
		String[] keywords = null;
		try {
			svc.lock();
			String keywordString = svc.getItemExtraProperty(mapID, "FilterKeywords");
			Log.d(TAG, "mapID:" + mapID);
			Log.d(TAG, "have keywords:" + keywordString);
			if(keywordString != null && keywordString.trim().length() > 0) {
				keywords = keywordString.split(",");
				
			}
		} finally {
			svc.unlock();
		}
		
		return keywords;
	}
	
	private boolean getCanMarkMySpot() {
		String result = getArguments().getString(IEP_CAN_MARK_MY_SPOT);
		// Only the text "true", in any case, gives true; a missing argument parses as false.
		return Boolean.parseBoolean(result);
	}
	
	protected void setupToolbar(View view) {
		boolean showToolbar = getResources().getBoolean(R.bool.show_toolbar);		
		// Besides returning a value, this call sets destinationString and destinationMode, which
		// setupDirectionsButtons needs later, so it has to run first.
		boolean hasDrivingDirections = hasDrivingDirections();
		LinearLayout toolbar = (LinearLayout) view.findViewById(R.id.toolbar);
		// When neither the resource flag nor a destination asks for the toolbar, only the spot
		// button is shown if spots can be marked; otherwise the toolbar is hidden.
		if(showToolbar || hasDrivingDirections) {			
			if(toolbar != null) {		
				toolbar.setVisibility(View.VISIBLE);
				setupFriendFinderButton(view);	
				setupMarkMySpotButton(view);
				setupMapModeToggle(view);	
				setupDirectionsButtons(view);
			}
		} else {
			if(canMarkMySpot) {
				setupCarMarker(view);
			} else {
				if(toolbar != null) {
					toolbar.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private boolean hasDrivingDirections() {
		boolean hasDrivingDir = false;
		destinationString = getArguments().getString("traveldestinationvalue");
		destinationMode = getArguments().getString("travelmode");
		if(destinationMode == null) {
			destinationMode = "driving";
		}
		// An empty destination counts as no destination, but a blank one such as "  " counts as a
		// destination here.
		if(destinationString != null && !destinationString.equals("")) {
			hasDrivingDir = true;
		}
		return hasDrivingDir;
	}
	
	protected void setupSliderBar(View view) {
		boolean showSliderMenu = false;
		// The menu is shown when the "useslidermenu" argument or the map's ShowSliderMenu setting
		// is true.
		if(Boolean.parseBoolean(getArguments().getString("useslidermenu")) || 
				SettingsManager.getBooleanSetting(mapID, "ShowSliderMenu", false)) {
			showSliderMenu = true;
		}
		
		if(showSliderMenu) {
			
			View sliderImport = view.findViewById(R.id.slider_import);
			// The slider row is the icon height plus 10dp of padding, converted to pixels.
			int padding = (int)PxConverter.convertDpToPixel(10);
			int layoutHeight = getSliderIconHeight() + padding;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)sliderImport.getLayoutParams();
			params.height = layoutHeight;
			
			if(sliderImport != null) {
				SliderMenu menu = new SliderMenu(this, getSliderIconHeight());
				menu.launchTask();
			}
		}
	}
	
	private void setupDirectionsButtons(View view) {
		LinearLayout directionsLayout = (LinearLayout) view.findViewById(R.id.directions_buttons);
		// This check trims, so a destination of "  " shows the toolbar but hides the directions
		// buttons.
		if(destinationString != null && !(destinationString.trim().length() == 0)) {
			directionsLayout.setVisibility(View.VISIBLE);			
			setupDirections(destinationString, destinationMode, view);

			setupWalkingButton(view);
			
			setupDrivingButton(view);
			
			setupBikingButton(view);
			
			setupDirectionsTypeToggle(view);
		} else {
			directionsLayout.setVisibility(View.GONE);			
		}
	}
	
	private void setupDirections(String destination, String travelMode, View view) {
		// The start point is the last known location, cast to float for AmpLocation.
		Location loc = getLocationManager().getLastLocation(this.getMyLocation());
		AmpLocation ampLoc = new AmpLocation("Current Location", (float)loc.getLatitude(), (float)loc.getLongitude(), 0);
		DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(this, ampLoc, destination, getActivity());
		
		// directions modes: 1 walking, 2 biking, 3 driving
		if(travelMode.equalsIgnoreCase("walking")) {
			currentDirectionsMode = 1;
			RadioButtonCenter walkingButton = (RadioButtonCenter)view.findViewById(R.id.walk_dir_tool_button);
			walkingButton.setSelected(true);
		} else if (travelMode.equalsIgnoreCase("biking")) {
			currentDirectionsMode = 2;
			RadioButtonCenter bikingButton = (RadioButtonCenter)view.findViewById(R.id.bike_dir_tool_button);
			bikingButton.setSelected(true);
		} else {
			currentDirectionsMode = 3;
			RadioButtonCenter drivingButton = (RadioButtonCenter)view.findViewById(R.id.drive_dir_tool_button);
			drivingButton.setSelected(true);
		}
		
		// The mode is queued before execute, so that directionsLoaded can match the result to it.
		requestedModes.add(currentDirectionsMode);
		task.execute(currentDirectionsMode);
	}
	
	private void setupDirectionsTypeToggle(View view) {
		RadioGroup dirGroup = (RadioGroup)view.findViewById(R.id.directions_type_group);
		
		dirGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			// Any checked id other than walking or biking selects driving.
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.walk_dir_tool_button) {
					showWalkingDirections();
				} else if(checkedId == R.id.bike_dir_tool_button) {
					showBikingDirections();
				} else {
					showDrivingDirections();
				}
			}        	
        });
	}
	
	//DirectionsLoadedDelegate
	public void directionsLoaded(Track directions) {
		// The tasks run one at a time, so this route is for the oldest mode asked for. It is
		// cached under that mode, and shown only while that mode is still chosen.
		int mode = requestedModes.poll();
		// A null route still removes its mode from the queue but caches nothing, so choosing that
		// mode again starts a new request. For example, if walking and then driving are requested
		// and the walking route arrives first, mode 1 differs from the current mode 3, so it is
		// only cached.
		if(directions!=null){
			if(mode == currentDirectionsMode) handleDirectionsUI(directions, destinationString, mode);
			if(mode == 1) {
				walkingDirections = directions;
			} else if(mode == 2) {
				bikingDirections = directions;
			} else {
				drivingDirections = directions;
			}
		}
	}
	
	private void setupWalkingButton(View view) {
		Button walkButton = (Button)view.findViewById(R.id.walk_dir_tool_button);
		// Clicking this button and checking it in the radio group both lead to
		// showWalkingDirections.
		walkButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					showWalkingDirections();								
				}
		});	
	}
	
	private void showWalkingDirections() {
		// The mode is set before the cache check, so a route that is still loading is drawn when
		// it arrives; a cached route is drawn at once.
		currentDirectionsMode = 1;
		if(walkingDirections == null) {
			Location loc = getLocationManager().getLastLocation(this.getMyLocation());
			AmpLocation ampLoc = new AmpLocation("Current Location", (float)loc.getLatitude(), (float)loc.getLongitude(), 0);
			DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(this, ampLoc, destinationString, getActivity());
			requestedModes.add(currentDirectionsMode);
			task.execute(currentDirectionsMode);
		} else {
			handleDirectionsUI(walkingDirections, destinationString, currentDirectionsMode);
		}
	}
	
	private void setupDrivingButton(View view) {
		Button driveButton = (Button)view.findViewById(R.id.drive_dir_tool_button);
		driveButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					showDrivingDirections();
				}
		});
	}
	
	private void showDrivingDirections() {
		// Works the same way as showWalkingDirections, for mode 3.
		currentDirectionsMode = 3;
		if(drivingDirections == null) {
			Location loc = getLocationManager().getLastLocation(this.getMyLocation());
			AmpLocation ampLoc = new AmpLocation("Current Location", (float)loc.getLatitude(), (float)loc.getLongitude(), 0);
			DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(this, ampLoc, destinationString, getActivity());
			requestedModes.add(currentDirectionsMode);
			task.execute(currentDirectionsMode);
		} else {
			handleDirectionsUI(drivingDirections, destinationString, currentDirectionsMode);
		}
	}
	
	private void setupBikingButton(View view) {
		Button bikeButton = (Button)view.findViewById(R.id.bike_dir_tool_button);
		bikeButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
				}
		});			
	}
	
	private void showBikingDirections() {
		// Works the same way as showWalkingDirections, for mode 2.
		currentDirectionsMode = 2;
		if(bikingDirections == null) {
			Location loc = getLocationManager().getLastLocation(this.getMyLocation());
			AmpLocation ampLoc = new AmpLocation("Current Location", (float)loc.getLatitude(), (float)loc.getLongitude(), 0);
			DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(this, ampLoc, destinationString, getActivity());
			requestedModes.add(currentDirectionsMode);
			task.execute(currentDirectionsMode);
		} else {
			handleDirectionsUI(bikingDirections, destinationString, currentDirectionsMode);
		}
	}
	
	private void showDirectionsLoader() {
		ProgressDialog.show(getActivity(), "", "Loading Directions...", true);
	}
	
	private void setupFriendFinderButton(View view) {
		final Item item = getFFManager().getItemForFriendFinder();
		ImageButton ffButton = (ImageButton) view.findViewById(R.id.friend_finder_button);		
		// The button is changed only when the show_ff_button resource is true; otherwise its
		// visibility is left as it is.
		if(ffButton != null && getResources().getBoolean(R.bool.show_ff_button)) {
			// An item id of 0 means no friend finder item exists.
			if(item.getId() == 0) { //if we have no friend finder we don't show the button
				ffButton.setVisibility(View.GONE);
				return;
			}
			ffButton.setVisibility(View.VISIBLE);
			ffButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
						handleFriendFinderButton(item);
				}
			});
		}
	}
	
	private void setupMarkMySpotButton(View view) {
		ImageButton mySpotButton = (ImageButton) view.findViewById(R.id.mark_my_spot_button);		
		// Hidden when spots can't be marked; otherwise setupParkingButton restores any saved spot
		// and attaches the click logic.
		if(canMarkMySpot == false) { //if we can't mark a spot we don't show the button
			mySpotButton.setVisibility(View.GONE);
		} else {
			mySpotButton.setVisibility(View.VISIBLE);
			setupParkingButton(mySpotButton);
		}
	}
	
	private void setupCarMarker(View view) {
		// Used when the toolbar is not shown. The configured spot button image becomes this
		// button's background.
		ImageButton mmsButton = (ImageButton)view.findViewById(R.id.mms_parking);
		if(mmsButton != null) {
			mmsButton.setVisibility(View.VISIBLE);
			if(mySpotButton != null) {
				mmsButton.setBackgroundDrawable(mySpotButton);
			}
			setupParkingButton(mmsButton);
		}
	}

	public void setupMapModeToggle(View view) {
		RadioGroup toggleGroup = (RadioGroup)view.findViewById(R.id.map_view_group);	
		
		// The starting check is made before the listener is attached, so it does not change the
		// map type here.
		if(this.getSatelliteModeIsDefault()) {
			toggleGroup.check(R.id.sat_view_tool_button);
		} else {
			toggleGroup.check(R.id.street_view_tool_button);
		}
		toggleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The satellite button selects the hybrid map type, and any other choice selects
				// the normal type.
				if(checkedId == R.id.sat_view_tool_button) {
					getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
				} else {
					getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}        	
        });
	}
	
	public void handleFriendFinderButton(Item item) {
		if(item.getId() != 0){
			// Passes the current map id along to the screen the item opens.
			Intent intent = Factory.getNavigationManager().getIntentForItem(getActivity(), item);
			intent.putExtra("mapId", mapID);
			startActivity(intent);
		}
	}

	public void onLocationChanged(Location location) {		
		//refresh directions since location has changed
		super.onLocationChanged(location);
		bikingDirections = null;
		walkingDirections = null;
		drivingDirections = null;
	}
	
	private void plotLocations(List<AmpLocation> locations) {
		// Uses this map's custom marker if one is set, otherwise the default drawable; the result
		// must be a BitmapDrawable.
		BitmapDrawable drawable = (BitmapDrawable)LocationInfoManager.getCustomMapMarker(mapID, getResources().getDrawable(LOCATION_DRAWABLE), mapPinWidth, getActivity());
		locationMarkers = new LocationMarkers(this, drawable.getBitmap());
		plotLocations(locations, locationMarkers);
	}
	
	public void plotLocations(List<AmpLocation> locations, LocationMarkers markers) {
		// A null markers argument gets markers built from the default location drawable.
		if(markers == null) {
			//get default map marker drawable if no marker is defined for this map
			BitmapDrawable drawable = (BitmapDrawable)getResources().getDrawable(LOCATION_DRAWABLE);
			markers = new LocationMarkers(this, drawable.getBitmap());
		}
		
		// A single location gets its info window opened. Any other count, including zero, goes to
		// addMarkers.
		if(locations.size() == 1) {
			AmpLocation loc = locations.get(0);
			Marker marker = markers.addMarker(loc.getName(), loc.getItemId(),
			new LatLng(loc.getLatitude(), loc.getLongitude()), true);
			marker.showInfoWindow();
		} else {
			markers.addMarkers(locations);
		}
	}
	
	private void showMySpotAlert(final LatLng location) {
		// The item positions 0 to 3 (cancel, delete, mark new, find) must match the branches in
		// onClick below; mySpotName is formatted into the last three.
		CharSequence[] items = {
				getString(R.string.cancel_my_spot_alert),
				String.format(getString(R.string.mark_my_spot_alert_delete_current), mySpotName),
				String.format(getString(R.string.mark_my_spot_alert_mark_new), mySpotName),
				String.format(getString(R.string.mark_my_spot_alert_find_current), mySpotName),
										};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mySpotTitle);
		builder.setItems(items, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) {
	    	    if(item == 0) {
	    	    	dialog.dismiss();
	    	    } else if(item == 1) {
	    	    	deleteSpot();
	    	    } else if(item == 2) {
	    	    	moveParkingItem(location);
	    	    } else if(item == 3) {
	    	    	// Finding the spot moves the camera only when a marker exists.
	    	    	if(mySpotMarker != null) {
	    	    		CameraUpdate update = CameraUpdateFactory.newLatLng(mySpotMarker.getPosition());         	                
	    		    	getMap().animateCamera(update);
	    	    	}
	    	    }
	    	}
	    });	
		builder.show();
	}
	
	/**
	 * Shown on the first mark when the per-map alert is enabled. Marking creates the spot, which
	 * also clears the first-time flag.
	 */
	private void showMySpotDialog(final LatLng location) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mySpotTitle);
		builder.setMessage(mySpotDialogMessage);
		
		builder.setNegativeButton(R.string.cancel_my_spot_alert, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) {
	    		dialog.dismiss();
	    	}
	    });
		builder.setPositiveButton(R.string.mark_my_spot_dialog_mark_button_label, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) {
	    		createParkingItem(location);
	    		setMySpotFirstTime();
	    	}
	    });
		builder.show();
	}
	
	private void createParkingItem(LatLng point) {
		// Loads the spot drawables if they are not loaded yet, since the marker icon needs the
		// bitmap.
		if(this.mySpotDrawable == null) {
			setupMarkMySpot();
		}
		// Adds a new marker without removing any earlier one; setSpot removes the old marker
		// first. The anchor centers the icon on the point.
		mySpotMarker = getMap().addMarker(new MarkerOptions()
	    		.position(point)
	    		.title(getString(R.string.mark_my_spot_default_spot_name))
	    		.anchor(.5f, .5f)	    			
	    		.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)mySpotDrawable).getBitmap())));
		haveSpotSetting = true;
		setMySpotFirstTime();
		// Coordinates are saved as microdegrees, so 47.620512 becomes 47620512; the cast truncates
		// any digits past the sixth.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("ParkingLatitude1e6",  (int) (point.latitude   * 1E6));
		editor.putInt("ParkingLongitude1e6", (int) (point.longitude  * 1E6));
		editor.commit();
	}
	
	private void setSpot(LatLng point) {
		if(mySpotMarker != null) {
			mySpotMarker.remove();
		}
		createParkingItem(point);
		// The success toast includes the configured spot name.
		Toast toast = Toast.makeText(getActivity(), String.format(getString(R.string.mark_my_spot_toast_mark_success), mySpotName) , Toast.LENGTH_SHORT);
		toast.show();
	}
	
	private void deleteSpot() {
		if(mySpotMarker != null) {
			mySpotMarker.remove();
			mySpotMarker = null;
		}
		haveSpotSetting = false;
		// Zeros are the value that getSpot and setupParkingButton read as no saved spot.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("ParkingLatitude1e6",  0);
		editor.putInt("ParkingLongitude1e6", 0);
		editor.commit();
	}
	
	protected LatLng getSpot() {
		int pLat = settings.getInt("ParkingLatitude1e6", 0);
		int pLon = settings.getInt("ParkingLongitude1e6", 0);
		LatLng point = null;
		// If either coordinate is 0, there is no spot and null is returned; otherwise the division
		// turns microdegrees back into degrees.
		if(pLat != 0 && pLon != 0){
			double lat = pLat / 1e6;
			double lon = pLon / 1e6;
			point = new LatLng(lat, lon);					
		}
		return point;
	}
	
	protected boolean isMySpotFirstTime() {
		// Returns true until setMySpotFirstTime has stored false.
		boolean firstTime = settings.getBoolean("mySpotFirstTime", true);
		return firstTime;
	}
	
	protected void setMySpotFirstTime() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("mySpotFirstTime", false);
		editor.commit();
	}
	
	private void moveParkingItem(LatLng point){
		
		// With no marker there is nothing to remove, so the spot is created directly; otherwise
		// setSpot replaces it and shows a toast.
		if(mySpotMarker == null){
			createParkingItem(point);
		} else {
			setSpot(point);
		}
	}
	
	public void setupParkingButton(ImageButton parkingButton)
	{	
		// A spot saved earlier is drawn again as a marker; it is skipped when either coordinate is
		// 0.
		int pLat = settings.getInt("ParkingLatitude1e6", 0);
		int pLon = settings.getInt("ParkingLongitude1e6", 0);
		
		if(pLat != 0 && pLon != 0){
			double lat = pLat / 1e6;
			double lon = pLon / 1e6;
			LatLng point = new LatLng(lat, lon);
			createParkingItem(point);
		}

		
		parkingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Location location = lm.getLastLocation(getMyLocation());
				// Without a last location, a no-fix toast is shown and nothing is marked.
				if(location == null) {
					String noLocString = getString(R.string.gps_no_fix);
					Toast toast = Toast.makeText(getActivity(), noLocString, Toast.LENGTH_SHORT);
					toast.show();
					return;
				} else {
					LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
					// The first-time dialog takes priority when the alert is enabled; after that,
					// an existing spot opens the options menu, and otherwise the spot is marked at
					// once.
					if(showMySpotAlert && isMySpotFirstTime()) {
						showMySpotDialog(latLng);
					} else if(haveSpotSetting){
						showMySpotAlert(latLng);
					} else {
						createParkingItem(latLng);
					}
				}
			}
		});
	}
}

/*
 * Shows a map inside a fragment and draws layers on it: the user's position, a saved parking spot,
 * a landmark, near-me centring, directions and a step-by-step tour, plus groups of slider-menu
 * locations. Setup runs in order. onCreateView reads the arguments, picks a layout, attaches the
 * single map view and calls setupMap. onActivityCreated loads the database, preferences and tour
 * colours. onResume restarts location updates and restores the parking pin, directions and tour
 * state. mapLoaded redraws the landmark, near-me and tour pins each time the map reports it has
 * loaded, all through the shared mapOverlays list and the locationsOverlay field.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.ff.FriendFinderService;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.AmpMapView;
import com.zenvevia.amp.lib.map.SliderMenuMap;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.tour.TourManager;
import com.zenvevia.amp.lib.uielements.SegmentedControlButton;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.inject.Inject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Base fragment that creates a map with a GPS overlay, including support for
 * tours, directions, a parking spot and slider menu locations.
 */
public class AbstractGpsMapFragment extends AmpGpsMapFragment implements 
		AmpLocationManager.AmpLocationListener, DirectionsService.DirectionsDelegate, 
		GPSMapView.OnMapLoadedDelegate, SliderMenuMap {

	protected final String TAG = "AbstractGpsMapFragment";

	// Layout ID
	private int layoutId = 0;

	// Location key/pairs
	public static final String MAP_MODE_STANDARD = "standard";
	/**
	 * Values of the InitialMapSelection setting that turn on satellite imagery in
	 * getSatelliteModeSetting; the standard value or any other text leaves it off.
	 */
	public static final String MAP_MODE_SATELLITE = "satellite";
	public static final String MAP_MODE_HYBRID = "hybrid";
	/**
	 * Upper limit applied by setInitialZoomLevel; a larger configured level is cut down to this
	 * one.
	 */
	public static final int GOOGLE_MAPS_MAX_ZOOM_LEVEL = 21;
	/**
	 * setInitialZoomOffset keeps offsets within minus this value to plus this value, so -5 to 5.
	 */
	public static final int MAX_ZOOM_LEVEL_OFFSET = 5;

	/**
	 * Marker for the near-me overlay built in setupNearMe.
	 */
	public static final int NEAR_ME_DRAWABLE = R.drawable.near_me_pin;
	public static final int LOCATION_DRAWABLE = R.drawable.gps_location_pin;

	/**
	 * Mode codes shared by directions and tours: getDirectionType maps walking to SEARCH, biking
	 * to NEAR_ME and driving to GPS, and getDurationString turns them back into the words walk,
	 * bike ride and drive.
	 */
	private final int SEARCH = 1;
	private final int NEAR_ME = 2;
	private final int GPS = 3;

	/**
	 * Shown by handleStartButton when the tour is started before all directions have arrived;
	 * finishedLoading dismisses it.
	 */
	protected ProgressDialog loadingDirDialog;

	public AmpMapView mapViews;
	protected GPSMapView mapView;
	protected MapController mapController;
	/**
	 * Live list from mapView.getOverlays(); adding or removing here changes what the map draws, so
	 * most adds first check contains to keep a single copy of each overlay.
	 */
	protected volatile List<Overlay> mapOverlays;
	protected Drawable mySpotButton;
	protected Drawable mySpotMarker;
	protected SharedPreferences settings;
	protected ViewGroup mainFrame;

	/**
	 * True while the text list of directions is showing instead of the map; it stops landmark
	 * highlighting and keeps the duration label hidden.
	 */
	boolean viewingTextDirections;

	/**
	 * Set by getMapCenter when no position is known at all; onLocationChanged then centres on the
	 * first fix and clears it.
	 */
	protected boolean waitForLocationUpdate;

	/**
	 * Item id of this map, read from the Id argument; it is the key for the SettingsManager
	 * lookups and for the canshowdirections property.
	 */
	protected int mapID;

	/**
	 * Clamped by setInitialZoomLevel to -1..21, where -1 stands for any negative setting.
	 */
	protected int initialZoomLevel;
	protected int initialZoomOffset;
	protected int nearMeRadius;

	/**
	 * Both zero means not yet set; setupMap then loads them from the minZoom and maxZoom integer
	 * resources.
	 */
	protected int maxZoom, minZoom;
	@Inject
	protected AmpLocationManager lm;
	/**
	 * Overlay for the user's own position, created in setupMyLocation and kept at the end of the
	 * overlay list so it is drawn last.
	 */
	protected volatile FixedMyLocationOverlay myLocationOverlay;
	/**
	 * Shared overlay for landmark, near-me, directions and tour pins; several methods create,
	 * replace or clear it, so an earlier reference may no longer be the one on the map.
	 */
	protected volatile LocationsOverlay locationsOverlay;

	protected Drawable defaultLocationMarker;
	protected int mapPinWidth;
	/**
	 * How pins sit relative to their point, from the centeroffset setting; null or absent gives
	 * bottom.
	 */
	protected String mapMarkerBoundType;
	/**
	 * Overlays keyed by slider item id, built once by setupSliderItemOverlays and added to or
	 * removed from mapOverlays on demand.
	 */
	protected volatile HashMap<Integer, LocationsOverlay> sliderItemOverlays;
	protected List<LocationInfoManager.SliderItem> sliderItems;

	/**
	 * One of SEARCH, NEAR_ME, GPS or -1, set by getDirectionType from the tour's directions
	 * setting; -1 hides the map/list toggle and the duration text.
	 */
	private int directionType;

	/**
	 * When true and the first-time preference is still set, the parking button first shows the
	 * explanation dialog instead of dropping a pin.
	 */
	protected boolean showMySpotAlert = false;
	/**
	 * Lets drawCurrentTourPins call setupLandmark only once for the life of this fragment.
	 */
	private boolean doOnlyOnce = false;

	// corners of map boundaries
	protected GeoPoint corner1;
	/**
	 * Both corners are set only by getMapCenter, and only when the arguments give a centre or
	 * corner latitudes; setCenter and setupPanBounds read them.
	 */
	protected GeoPoint corner2;

	// if we need to know our original tour starting locations, bounds/zoom
	private int MAX_LATITUDE = 90;
	private int MIN_LATITUDE = -90;
	private int MAX_LONGITUDE = 180;
	private int MIN_LONGITUDE = -180;

	/**
	 * Set by finishedLoading once the tour's directions are in; handleStartButton only starts the
	 * tour right away when this is true.
	 */
	private boolean haveAllDirections;
	/**
	 * Set when start is pressed before directions are loaded, so finishedLoading starts the tour
	 * itself.
	 */
	private boolean waitingToStart;
	private boolean haveNearMe;

	/**
	 * Index 0 holds the tour background colour and index 1 the text colour; an empty string at
	 * index 0 means the default grey styling is used.
	 */
	private String[] tourColors;
	/**
	 * Only shut down in onPause here; it is null unless assigned elsewhere.
	 */
	private ScheduledThreadPoolExecutor friendUpdateTimer;
	String futTAG = "friendLocationUpdater";

	protected boolean showWalkingDirections;
	protected boolean showNearMe;
	protected boolean displayGpsInfo;
	protected int landmarkId; // 0 if no landmark selected
	private boolean isTourLocation;
	private boolean tourStarted;
	protected int tourId;
	private boolean isSocialTour;
	protected boolean isCustomTour;
	/**
	 * True for custom tours or any nonzero tourId; when set, choosing the map toggle does not
	 * bring back the duration label.
	 */
	private boolean isTour;
	/**
	 * Name inserted into the parking dialogs, toast and pin title, for example into the My prefix
	 * of the pin label.
	 */
	protected String mySpotName;
	protected String mySpotTitle;
	protected String mySpotDialogMessage;
	protected LocationsOverlay mySpotOverlay;
	/**
	 * Cached result of getSatelliteModeSetting for this map, exposed through
	 * getSatelliteModeIsDefault.
	 */
	private boolean mSatelliteModeIsDefault = false;

	/**
	 * Name of the private preferences file holding the parking spot and the mySpotFirstTime flag.
	 */
	private final String MAP_SETTINGS = "MapSettings";
	/**
	 * Keeps the location-unavailable alert to at most one showing from setupMap and
	 * onLocationChanged together.
	 */
	boolean haveNotifiedLocationStatus = false;
	/**
	 * True once a parking spot has been set in this session; the parking button then offers the
	 * delete/move/find menu instead of dropping a new pin.
	 */
	boolean haveSetting = false;
	/**
	 * Status codes returned by checkMyCurrentLocationStatus and tested by
	 * showLocationUnknownAlert.
	 */
	private int LOCATION_SVC_NOT_ENABLED = 1;
	private int LOCATION_UNKNOWN = 2;
	private int LOCATION_VALID = 3;

	private int locationStatus;
	public static final String IEP_INITIAL_ZOOM_LEVEL = "mapInitialZoomLevel";
	public static final String IEP_INITIAL_ZOOM_OFFSET = "mapInitialZoomOffset";

	// Specific extras are read from the IEP, we hold them as public constants
	// so that subclasses can reference it
	public static final String IEP_CAN_SHOW_DIRECTIONS = "canshowdirections";
	public static final String IEP_DISPLAY_GPS_INFO = "displayGpsInfo";

	public static final String SATELLITE_MODE_SETTING = "InitialMapSelection";

	/**
	 * Last location delivered to onLocationChanged; null means no fix has arrived, which
	 * checkMyCurrentLocationStatus reports as LOCATION_UNKNOWN.
	 */
	Location currLocation;

	DatabaseService database;
	private ConnectionModeService connectionService;

	@Inject
	FriendFinderManager ffManager;
	@Inject
	SponsorService sponsorService;

	/**
	 * Directions bundle read from the activity intent, where handleDirectionsUI stores it;
	 * onResume replays directions only when it holds a track.
	 */
	private Bundle bundle;

	public AbstractGpsMapFragment() {
	}

	/**
	 * Passes layout 0, which lets the overloaded method choose the tour layout or the default
	 * abstract_gps_map layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = onCreateView(inflater, container, savedInstanceState, 0);
		return view;
	}
	
	/**
	 * Reads the tour and map arguments, picks a layout (tour layout for non-social tours and
	 * custom tours, else gpsMapLayout when positive, else the default), then attaches the single
	 * GPSMapView to the map_container and runs setupMap. The map view survives view recreation and
	 * is only built the first time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int gpsMapLayout) {
		super.onCreateView(inflater, container, savedInstanceState);

		tourId = getArguments().getInt("TourId", 0);
		isSocialTour = getArguments().getBoolean("SocialTour", false);

		isTourLocation = getArguments().getBoolean("isTourLocation", false);

		Log.d(TAG, "intent extra tourid: " + tourId);
		// The same Id argument fills both rootId, used for the slider icon size, and mapID.
		mapID = rootId = getArguments().getInt("Id", 0);
		isCustomTour = getArguments().getBoolean("CustomTour", false);
		// lock/unlock screen orientation
		if (isCustomTour || tourId != 0) {
			isTour = true;
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		// initial zoom properties
		setInitialZoomLevel(SettingsManager.getIntegerSetting(mapID,
				IEP_INITIAL_ZOOM_LEVEL, -1));
		setInitialZoomOffset(SettingsManager.getIntegerSetting(mapID,
				IEP_INITIAL_ZOOM_OFFSET, 0));

		// Location properties
		int mapPinMaxDimen = SettingsManager.getIntegerSetting(mapID,
				"mappinmaxdimension", LocationsOverlay.MAP_PIN_DEFAULT_WIDTH);
		// The setting is in dp and is scaled to pixels; a setting of 40 on a screen with density
		// 2.0 gives 80 px.
		mapPinWidth = (int) (mapPinMaxDimen * getResources().getDisplayMetrics().density);

		defaultLocationMarker = LocationInfoManager.getCustomMapMarker(mapID,
				getResources().getDrawable(LOCATION_DRAWABLE), mapPinWidth,
				getActivity());
		mapMarkerBoundType = SettingsManager.getStringSetting(mapID,
				"centeroffset", "bottom");
		// getStringSetting can hand back null despite the default, so bottom is forced again here.
		if (mapMarkerBoundType == null) {
			mapMarkerBoundType = "bottom";
		}
		View view;

		if (((tourId != 0 && !isSocialTour) || isCustomTour)) {
			// tour view components
			Log.d(TAG,
					"Custom Tour if statement reached: layout = gps_tour_map");
			view = inflater.inflate(R.layout.gps_tour_map, container, false);
		} else if (gpsMapLayout > 0) {
			Log.d(TAG, "reached else if; layoutId: " + gpsMapLayout);
			Log.d(TAG, "id of gps map is R.layout.gps_map");
			
			// Inflate the custom layout; the mapView is added to its
			// map_container below.
			view = inflater.inflate(gpsMapLayout, container, false);
		} else {
			Log.d(TAG, "inflating abstract_gps_map");
			view = inflater
					.inflate(R.layout.abstract_gps_map, container, false);
		}
		ViewGroup mapContainer = (ViewGroup) view
				.findViewById(R.id.map_container);

		// The map view is only added when the container is empty; onDestroyView removes it, so the
		// same instance can be attached again to the next view's container.
		if (mapContainer != null && mapContainer.getChildCount() == 0) {
			if (mapView == null) { 
				Log.d(TAG, "initializing mapView"); 
				mapView = new GPSMapView(getActivity(),
						getActivity().getString(R.string.gps_api_key));
				mapView.setClickable(true);
			}

			mapContainer.addView(mapView);
			mapContainer.invalidate();
			mapController = mapView.getController();
		} else {
			Log.d(TAG, "mapContainer is null: " + (mapContainer == null));
		}

		// Must come before setupMap, which adds the my-location overlay to this list.
		mapOverlays = mapView.getOverlays();
		setupMap(view);

		return view;
	}

	/**
	 * Detaches the shared map view from its container so it has no parent when onCreateView adds
	 * it to a new view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		ViewGroup mapContainer = (ViewGroup) getView().findViewById(
				R.id.map_container);
		if (mapContainer != null) {
			mapContainer.removeAllViews();
		}

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		onActivityCreated(savedInstanceState, 0);
	}

	/**
	 * Loads the database and the MapSettings preferences, reads the tour colours once, and picks
	 * up any saved directions bundle for onResume; gpsParkingMap is not read here.
	 */
	public void onActivityCreated(Bundle savedInstanceState, int gpsParkingMap) {
		super.onActivityCreated(savedInstanceState);

		database = Factory.getMainDatabase();
		settings = getActivity().getSharedPreferences(MAP_SETTINGS,
				android.content.Context.MODE_PRIVATE);

		connectionService = Factory.getConnectionMode();
		// Must run before any tour or toggle styling, since those read tourColors[0].
		tourColors = getTourColors();

		// used on resume to restore directions
		bundle = getActivity().getIntent().getBundleExtra("directionsBundle");

		// Shows an alert when the connection mode does not allow the map; the return value is not
		// used, so setup continues either way.
		connectionService.isOperationAllowedAndShowAlert(getActivity(),
				"GPS Map");
	}


	/**
	 * Restarts location tracking and rebuilds what onPause or view recreation dropped: the
	 * my-location overlay, bounds, parking pin, saved directions, resumed directions, tour state
	 * and any tour pins passed as arguments.
	 */
	@Override
	public void onResume() {
		super.onResume();
		 
		lm.requestLocationUpdates(this, true, false);
		
		Log.d(TAG, "getOverlays not null!!!!!!!!");
		// The overlay can be missing when onResume runs without setupMap having created it.
		if (myLocationOverlay == null) {
			setupMyLocation();
		}
		myLocationOverlay.enableMyLocation();

		// Read here so that mapLoaded, which runs after the map draws, sees the landmark id.
		landmarkId = getArguments().getInt("LandmarkId", 0);
		Log.d(TAG, "landmarkId:" + landmarkId); 

		// Relies on corner1 and corner2 already set by getMapCenter during setupMap.
		setupPanBounds();

		showWalkingDirections = getArguments().getBoolean("WalkingDirections",
				false);

		settings = getActivity().getSharedPreferences(MAP_SETTINGS,
				android.content.Context.MODE_PRIVATE);
		// The spot is stored in microdegrees; either value being 0 is read as no saved spot, the
		// same values deleteSpot writes.
		int pLat = settings.getInt("ParkingLatitude1e6", 0);
		int pLon = settings.getInt("ParkingLongitude1e6", 0);

		if (pLat != 0 && pLon != 0) {
			Log.d(TAG,
					"is myspotoverlay null?: " + (mySpotOverlay == null));
			if (mySpotOverlay == null) {
				createParkingItem(new GeoPoint(pLat, pLon));
			} else if (!mapOverlays.contains(mySpotOverlay)) {
				mapOverlays.add(mySpotOverlay);
			}
		}

		// restart directions from the directions bundle
		if (bundle != null) {
			Track track = (Track) bundle.getSerializable("directionsTrack");
			String destination = bundle.getString("destinationName");
			int mode = bundle.getInt("mode");
			if (track != null) {
				handleDirectionsUI(track, destination, mode);
			}
		}

		// check for "resume directions" argument
		String resumeDestination = getArguments().getString("ResumeDirections");
		Log.d(TAG, "resume destination: " + resumeDestination);
		if (resumeDestination != null) {
			getDirectionsList(resumeDestination);
		}

		// Social tours only redraw their locations; other tours are set up once, and after they
		// start only the current leg is redrawn.
		if (tourId != 0 || isCustomTour) { 
			// setup tour if necessary
			Log.d(TAG, "Setting up tour. is it started?" + tourStarted);
			if (isSocialTour) {
				loadTourLocations(); 
			} else if (!tourStarted) {
				setupTour();
			} else {
				drawCurrentTourPins();
			}
		} else {
			Log.d(TAG, "don't show near me/directions/tour");
		}

		// Up to two tour pins can be passed in; the second one, or the only one, is highlighted
		// after the one-second delay in markLocationAfterDelay.
		final LocationItem loc1 = (LocationItem) getArguments()
				.getSerializable("tourloc1");
		final LocationItem loc2 = (LocationItem) getArguments()
				.getSerializable("tourloc2");

		if (loc1 != null && loc2 != null) {
			Log.d(TAG, "locs are not null");
			locationsOverlay.addOverlay(loc1);
			locationsOverlay.addOverlay(loc2);
			mapOverlays.add(locationsOverlay);
			markLocationAfterDelay(loc2);
		} else if (loc1 != null && loc2 == null) {
			locationsOverlay.addOverlay(loc1);
			mapOverlays.add(locationsOverlay);
			markLocationAfterDelay(loc1);
		}
		mapView.invalidate();
	}

	/**
	 * Empties locationsOverlay and the map's overlay list; mapOverlays itself is kept because it
	 * belongs to the map view.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clear all overlays.
		if (locationsOverlay != null) {
			locationsOverlay.clearOverlays();
			locationsOverlay = null;
		}
		mapOverlays.clear();
	}

	public AmpLocationManager getLocationManager() {
		return lm;
	}

	public boolean isSocialTour() {
		return isSocialTour;
	}

	public int getTourId() {
		return tourId;
	}
 
	/**
	 * Starts location updates, warns once if location services are off, reads map settings, places
	 * the my-location overlay on an empty overlay list, sets zoom limits, centres the map and
	 * optionally adds the GPS info panel. getMapCenter, called here, also sets the corners used
	 * later for bounds.
	 */
	protected void setupMap(View v) { 
		Log.d(TAG, "abstract setupMap!!!!"); 

		lm.requestLocationUpdates(this, true, false);

		// Sets the status before calling the alert, because showLocationUnknownAlert only shows
		// for the unknown or disabled status.
		if (!lm.locationServicesEnabled()) {
			locationStatus = LOCATION_SVC_NOT_ENABLED;
			showLocationUnknownAlert();
			haveNotifiedLocationStatus = true;
		}

		viewingTextDirections = false;


		// pause sponsor bar
		sponsorService.pauseSponsorBar();


		mainFrame = (ViewGroup) v.findViewById(R.id.main_frame);  

		mapID = getArguments().getInt("Id", 0);
		Log.d(TAG, "Map id is " + mapID);
		mapView.setLoadedDelegate(this);
		mapView.setBuiltInZoomControls(true);
 

		mSatelliteModeIsDefault = getSatelliteModeSetting(mapID);
		mapView.setSatellite(mSatelliteModeIsDefault);

		// The latitude/longitude labels are kept only for GpsMapFragment; other fragments hide the
		// layout, which the layout must contain.
		if (!(this instanceof GpsMapFragment)) {
			LinearLayout layout = (LinearLayout) v
					.findViewById(R.id.labels_layout);
			layout.setVisibility(View.GONE);
		}

		mapOverlays = mapView.getOverlays();

		Log.d(TAG, "getOverlays not null!!!!!!!!");
		// Clearing first means the my-location overlay added next starts at the bottom of a fresh
		// list.
		mapOverlays.clear();
		setupMyLocation();
		myLocationOverlay.enableMyLocation();

		// Only use the resource defaults if minZoom and maxZoom have not
		// been set yet
		if (minZoom == 0 && maxZoom == 0) {
			minZoom = getResources().getInteger(R.integer.minZoom);
			maxZoom = getResources().getInteger(R.integer.maxZoom);
			Log.d(TAG, "resetting minZoom:" + minZoom + " maxZoom:" + maxZoom);
		}
		// getMapCenter must run before setCenter reads the corners, and it does so here as the
		// argument is evaluated.
		setCenter(getMapCenter());

		// Reset on each setupMap so onResume and mapLoaded run setupTour again for a new view.
		tourStarted = false;
		// values from bundle
		showNearMe = getArguments().getBoolean("showNearMe", false);
		nearMeRadius = getArguments().getInt("nearMeRadius", 0);
		displayGpsInfo = SettingsManager.getBooleanSetting(mapID,
				IEP_DISPLAY_GPS_INFO,
				getResources().getBoolean(R.bool.display_gps_info));


		// The panel is added to the first child of main_frame, which must be a RelativeLayout; if
		// that child is missing or of another type the panel is dropped and displayGpsInfo is
		// turned off so onLocationChanged never tries to fill it.
		if (displayGpsInfo) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			LayoutInflater inflater = LayoutInflater.from(getActivity());

			View gpsInfo = inflater.inflate(R.layout.gps_map_gps_info, null);

			try {
				RelativeLayout mainLayout = (RelativeLayout) mainFrame
						.getChildAt(0);
				if (mainLayout != null) {
					mainLayout.addView(gpsInfo, params);
				} else {
					displayGpsInfo = false;
				}
			} catch (ClassCastException e) {
				Log.e(TAG, "Could not find layout to add gps info view");
				e.printStackTrace();
				displayGpsInfo = false;
			}
		}
	}
	
	//Ensures that whenever map loads, near me setup is invoked
	@Override
	public void mapLoaded(){
		// Runs each time the map reports it has loaded; it clears old pins, then shows near me
		// (only with no landmark and no slider menu) or the landmark, then the tour state, and
		// finally the optional centre mark.
		Log.d(TAG,"map loaded in gps map activity");
		if (locationsOverlay != null) {
			Log.d(TAG, "clearing locations overlay");
			locationsOverlay.clearOverlays();
		}

		if (landmarkId == 0 && showNearMe) {
			Log.d(TAG, "SHOW NEAR ME"); 
			// If the slider menu is showing, do not show near me.
			if(!SettingsManager.getBooleanSetting(mapID, "ShowSliderMenu", false)){
				setupNearMe();
			}
		} else if (landmarkId != 0 && !isTourLocation ) {
			setupLandmark();
		}
		
		// handles tour
		if (tourId != 0 || isCustomTour) {
			// setup tour if necessary
			Log.d(TAG, "Setting up tour. is it started?" + tourStarted);
			if (isSocialTour) {
				loadTourLocations();
			} else if (!tourStarted) {
				setupTour();
			} else {
				drawCurrentTourPins();
			}
		} else {
			Log.d(TAG, "don't show near me/directions/tour");
		}
		
		// mark the map center if requested
		if (getArguments().getBoolean("markCenter", false)) {
			markCenter();
		}

		mapView.invalidate();
	}

	/**
	 * When the allowPanPastBounds resource is false, panning is limited to the box between corner1
	 * and corner2, passed as west/east longitude then south/north latitude; both corners must
	 * already be set.
	 */
	public void setupPanBounds() {
		boolean allowPan = getResources().getBoolean(
				R.bool.allowPanPastBounds);
		if (!allowPan) {
			Log.d(TAG, "setup bounds restriction");
			Log.d(TAG, "corner1:" + corner1.getLatitudeE6() + ","
					+ corner1.getLongitudeE6());
			Log.d(TAG, "corner2:" + corner2.getLatitudeE6() + ","
					+ corner2.getLongitudeE6());
			mapView.restrictToBounds(corner1.getLongitudeE6(),
					corner2.getLongitudeE6(), corner1.getLatitudeE6(),
					corner2.getLatitudeE6());
		}
	}

	public boolean getSatelliteModeIsDefault() {
		return mSatelliteModeIsDefault;
	}

	/**
	 * Creates a fresh overlay each time, so a previously created one stays in the list unless the
	 * list was cleared first, as setupMap does.
	 */
	protected void setupMyLocation() {
		myLocationOverlay = new FixedMyLocationOverlay(this, mapView);
		myLocationOverlay.setLocationListener(this);
		mapOverlays.add(myLocationOverlay);
		myLocationOverlay.enableMyLocation();

		// Makes sure that the my location overlay is on the top of the list of
		// overlays
		mapOverlays.remove(myLocationOverlay);
		mapOverlays.add(myLocationOverlay);
	}
 
	/**
	 * Tries, in order, the overlay's current point, the overlay's last fix, the GPS provider's
	 * last location, then the network provider's, and returns an empty Location at 0,0 when none
	 * exist.
	 */
	protected Location getMyLocation() {
		Location location;
		if (myLocationOverlay != null && myLocationOverlay.getMyLocation() != null) {
			GeoPoint gp = myLocationOverlay.getMyLocation();
			location = new Location("none");
			// 0x0f4240 is 1,000,000, turning microdegrees into degrees: 12345678 becomes
			// 12.345678.
			location.setLatitude((double)gp.getLatitudeE6() / 0x0f4240);
			location.setLongitude((double)gp.getLongitudeE6() / 0x0f4240);
		} else if (myLocationOverlay.getLastFix() != null) {
			location = myLocationOverlay.getLastFix();
		} else if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null
				|| lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {

			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} else {
			location = new Location("none");
		}

		return location;
	}
 
	/**
	 * Picks the centre from the arguments in this order: centerLat/centerLon with optional ranges,
	 * then corner pairs (minLat or swLat and so on), then the last known GPS or network location,
	 * then the my-location overlay. The first two branches also set corner1 and corner2.
	 */
	protected GeoPoint getMapCenter() {
		GeoPoint point = null;

		double corner1Lat = getArguments().getDouble("minLat", getArguments().getDouble("swLat", 0));
		double corner1Lon = getArguments().getDouble("minLon", getArguments().getDouble("swLon", 0));
		double corner2Lat = getArguments().getDouble("maxLat", getArguments().getDouble("neLat", 0));
		double corner2Lon = getArguments().getDouble("maxLon", getArguments().getDouble("neLon", 0));
		double centerLatDouble = getArguments().getDouble("centerLat", 0);
		double centerLonDouble = getArguments().getDouble("centerLon", 0);

		// do center first because it's easiest
		if (centerLatDouble != 0 && centerLonDouble != 0) {
			int centerLat = (int) (centerLatDouble * 1000000);
			int centerLon = (int) (centerLonDouble * 1000000);

			double latRange = getArguments().getDouble("latitudeRange", 0);
			double lonRange = getArguments().getDouble("longitudeRange", 0);

			corner1Lat = centerLatDouble - (latRange / 2);
			corner1Lon = centerLonDouble - (lonRange / 2);
			corner2Lat = centerLatDouble + (latRange / 2);
			corner2Lon = centerLonDouble + (lonRange / 2);

			corner1 = new GeoPoint((int) (corner1Lat * 1000000),
					(int) (corner1Lon * 1000000));
			corner2 = new GeoPoint((int) (corner2Lat * 1000000),
					(int) (corner2Lon * 1000000));

			point = new GeoPoint(centerLat, centerLon);
		}

		// Do the corners
		else if (corner1Lat != 0 && corner2Lat != 0) {
			corner1 = new GeoPoint((int) (corner1Lat * 1000000),
					(int) (corner1Lon * 1000000));
			corner2 = new GeoPoint((int) (corner2Lat * 1000000),
					(int) (corner2Lon * 1000000));

			// Set the center to be in between the two corners
			int centerLat = (corner1.getLatitudeE6() + corner2.getLatitudeE6()) / 2;
			int centerLon = (corner1.getLongitudeE6() + corner2.getLongitudeE6()) / 2;

			Log.d(TAG, "Setting center:" + centerLat + "," + centerLon);
			point = new GeoPoint(centerLat, centerLon);
		}
		// There are no bounds specified
		else if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null
				&& lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null) {
			if (myLocationOverlay != null
					&& myLocationOverlay.getMyLocation() != null) {
				point = myLocationOverlay.getMyLocation();
			} else if (myLocationOverlay.getLastFix() != null) {
				int latitude = (int) (myLocationOverlay.getLastFix()
						.getLatitude() * 1e6);
				int longitude = (int) (myLocationOverlay.getLastFix()
						.getLongitude() * 1e6);
				Log.d(TAG, "Setting center:" + latitude + "," + longitude);
				point = new GeoPoint(latitude, longitude);
			} else {

				// We do not know where we are.
				// When the first location update comes in, center the map
				// on it
				waitForLocationUpdate = true;

				Log.e(TAG, "No value set for center. Centering on 0,0");

				// Just centering on 0,0 until the location update comes in
				point = new GeoPoint(0, 0);
			}
		} else {
			Log.d(TAG, "using location manager loc");
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null) {
				loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			int latitude = 0;
			int longitude = 0;

			if (loc != null) {
				// Get the center coordinates
				latitude = (int) (loc.getLatitude() * 1e6);
				longitude = (int) (loc.getLongitude() * 1e6);
			} else {
				Log.d(TAG, "loc is null??!!");
			}

			point = new GeoPoint(latitude, longitude);
		}

		return point;
	}

	public int getMapPinWidth() {
		return mapPinWidth;
	}

	public void setMapPinWidth(int mapPinWidth) {
		this.mapPinWidth = mapPinWidth;
	}

	public void mapPanned() {

	}

	/**
	 * Centres the map, applies the pan bounds, then zooms so the corner box fills the screen, or
	 * to a one-degree span when no corners are known.
	 */
	public void setCenter(GeoPoint center) {
		Log.d(TAG, "setCenter GPS");
		// creating controller if it doesn't exist yet!
		if (mapController == null)
			mapController = mapView.getController();

		mapController.setCenter(center);
		mapView.panToBounds();

		// if map center bounds defined, fit screen between lat/lon bounds
		if (corner1 != null && corner2 != null) {
			// Corners 9900000 and 10100000 give a latitude span of 200000 microdegrees, which is
			// 0.2 degrees.
			int latspan = Math.abs(corner1.getLatitudeE6()
					- corner2.getLatitudeE6());
			int lonspan = Math.abs(corner1.getLongitudeE6()
					- corner2.getLongitudeE6());
			mapController.zoomToSpan(latspan, lonspan);

			boolean zoomIn = getResources().getBoolean(R.bool.spanFillsScreen);
			// The spanFillsScreen resource replaces the fitted zoom with one step above minZoom.
			if (zoomIn) {
				mapView.setNewZoomLevel(minZoom + 1);
			}
		} else {
			mapController.zoomToSpan(1000000, 1000000);
		}
	}

	/**
	 * Writes the position as up to six decimals with a hemisphere letter, and the altitude in feet
	 * with up to two decimals, into the location and elevation labels when the layout has them.
	 */
	public void updateLocationLabels(Location location) {
		String latDirection = "N";
		String longDirection = "E";

		if (location.getLatitude() >= 0) {
			latDirection = "N";
		} else {
			latDirection = "S";
		}

		if (location.getLongitude() >= 0) {
			longDirection = "E";
		} else {
			longDirection = "W";
		}

		DecimalFormat df = new DecimalFormat("#.######");
		String latitudeString = df.format(location.getLatitude()) + "° "
				+ latDirection;
		String longitudeString = df.format(location.getLongitude()) + "° "
				+ longDirection;

		DecimalFormat df1 = new DecimalFormat("#.##");
		String elevationLabel = df1.format(DistanceConverter.toFeet(location
				.getAltitude())) + " ft";

		TextView latLongView = (TextView) getView().findViewById(
				R.id.location_label);
		TextView elevView = (TextView) getView().findViewById(
				R.id.elevation_label);

		if (latLongView != null) {
			latLongView.setText(latitudeString + "   " + longitudeString);
		}
		if (elevView != null) {
			elevView.setText(elevationLabel);
		}
	}

	@Override
	public void onPause() {
		onPause(true);
	}

	/**
	 * stopUpdates false leaves the location manager feeding this fragment while it is paused; the
	 * my-location overlay and friend timer stop either way.
	 */
	public void onPause(boolean stopUpdates) {
		super.onPause();
		// Disable tracking our location
		myLocationOverlay.disableMyLocation();

		// and friend finder updater
		if (friendUpdateTimer != null) {
			friendUpdateTimer.shutdown();
		}
		if (stopUpdates) {
			lm.removeUpdates(this);
		}
	}

	/**
	 * Take location update and change the current location used for GPS
	 * Location overlay on the map. This will also center on me if enabled.
	 * 
	 * @param location
	 *            The new current location
	 */
	@Override
	public void onLocationChanged(Location location) { 
		// Saved before the status check below, so that check sees a known location.
		currLocation = location;
		// Only the first fix after getMapCenter found nothing moves the map; later fixes leave the
		// view alone.
		if (waitForLocationUpdate) {
			// 0x0f4240 is 1,000,000, so 12.5 degrees becomes 12500000 microdegrees.
			setCenter(new GeoPoint((int)(location.getLatitude() * 0x0f4240),
							(int) (location.getLongitude() * 0x0f4240)));
			mapController
					.zoomToSpan(new Double(1e6).intValue(), new Double(1e6)
							.intValue());
			waitForLocationUpdate = false;
			// With currLocation just set, the status can only be valid or services disabled, so
			// the alert below appears only when location services are off.
			locationStatus = checkMyCurrentLocationStatus();
			if (!haveNotifiedLocationStatus) { 
				showLocationUnknownAlert();
				haveNotifiedLocationStatus = true;
			}
		}

		if (displayGpsInfo) {
			updateGpsInfoDisplay(location);
		}
	}

	/**
	 * Services off takes priority over a missing fix; otherwise any stored location counts as
	 * valid.
	 */
	public int checkMyCurrentLocationStatus() {
		if (!lm.locationServicesEnabled()) {
			return LOCATION_SVC_NOT_ENABLED;
		} else if (currLocation == null) {
			return LOCATION_UNKNOWN;
		} else {
			return LOCATION_VALID;
		}
	}

	/**
	 * Does nothing for LOCATION_VALID or for the initial status of 0.
	 */
	private void showLocationUnknownAlert() {
		if (locationStatus == LOCATION_UNKNOWN
				|| locationStatus == LOCATION_SVC_NOT_ENABLED) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.location_unavailable);
			builder.setMessage(R.string.location_unavailable_message);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}
	}

	/**
	 * Fills the GPS info panel with the fix time, coordinates, accuracy and provider, plus
	 * friend-finder status, on the UI thread since it changes views. The view lookups need a live
	 * fragment view.
	 */
	private void updateGpsInfoDisplay(Location location) {
		final Location loc = location;
		Runnable updateGpsInfo = new Runnable() {

			@Override
			public void run() {
				View gpsInfoView = getView().findViewById(R.id.gps_info_view);
				if (gpsInfoView.getVisibility() != View.VISIBLE) {
					gpsInfoView.setVisibility(View.VISIBLE);
				}

				TextView infoTitle = (TextView) getView().findViewById(
						R.id.gps_info_title);
				TextView coordsView = (TextView) getView().findViewById(
						R.id.coords);
				TextView acc_source = (TextView) getView().findViewById(
						R.id.accuracy);
				TextView ffView = (TextView) getView().findViewById(
						R.id.ff_status);
				TextView ffSend = (TextView) getView().findViewById(
						R.id.ff_sendloc);
				TextView ffRecv = (TextView) getView().findViewById(
						R.id.ff_recvloc);

				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

				infoTitle.setText("GPS INFO: "
						+ sdf.format(loc.getTime()));
				if (coordsView != null)
					coordsView.setText("Lat/Lon: " + loc.getLatitude() + ","
							+ loc.getLongitude());
				if (acc_source != null)
					acc_source.setText("Accuracy: " + loc.getAccuracy()
							+ " Source: " + loc.getProvider());

				if (ffView != null) {
					// Three cases: the friend-finder service running, not running but still
					// following friends, or neither; the last clears both send and receive lines.
					if (FriendFinderService.isRunning) {
						Log.d(TAG, "FF IS RUNNING DEBUG");
						ffView.setText("FF Status: ON");
						if (ffManager.getFriends().size() <= 0) {
							ffRecv.setText("");
						}
					} else if (ffManager.getFriends().size() > 0
							&& !FriendFinderService.isRunning) {
						Log.d(TAG,
								"FF IS NOT RUNNING, BUT STILL FOLLOWING FRIENDS DEBUG");
						if (ffManager.getFriends().size() > 0) {
							ffView.setText("FF Status: ON");
							ffSend.setText("");
						}
					} else {
						Log.d(TAG, "FF IS NOT RUNNING DEBUG");
						ffView.setText("FF Status: OFF");
						ffSend.setText("");
						ffRecv.setText("");
					}
				}
			}
		};
		getActivity().runOnUiThread(updateGpsInfo);
	}

	public boolean isWalkingDirections() {
		return showWalkingDirections;
	}

	@Override
	public int getMapId() {
		return mapID;
	}

	public GPSMapView getMapView() {
		return mapView;
	}

	public void setMapID(int mapID) {
		this.mapID = mapID;
	}

	public int getInitialZoomLevel() {
		return initialZoomLevel;
	}

	/**
	 * Clamps to the map maximum and turns any negative value into -1: 25 becomes 21, -3 becomes -1
	 * and 15 stays 15.
	 */
	public void setInitialZoomLevel(int initialZoomLevel) {
		if (initialZoomLevel > GOOGLE_MAPS_MAX_ZOOM_LEVEL) {
			initialZoomLevel = GOOGLE_MAPS_MAX_ZOOM_LEVEL;
		} else if (initialZoomLevel < 0) {
			initialZoomLevel = -1;
		}

		this.initialZoomLevel = initialZoomLevel;
	}

	public int getInitialZoomOffset() {
		return initialZoomOffset;
	}

	/**
	 * 7 becomes 5, -8 becomes -5, and values from -5 to 5 are kept.
	 */
	public void setInitialZoomOffset(int initialZoomOffset) {
		if (initialZoomOffset > MAX_ZOOM_LEVEL_OFFSET) {
			initialZoomOffset = MAX_ZOOM_LEVEL_OFFSET;
		} else if (initialZoomOffset < -MAX_ZOOM_LEVEL_OFFSET) {
			initialZoomOffset = -MAX_ZOOM_LEVEL_OFFSET;
		}
		this.initialZoomOffset = initialZoomOffset;
	}

	/**
	 * Called when the tour's directions are all loaded; if start was already pressed, the waiting
	 * dialog goes away and the tour starts now.
	 */
	@Override
	public void finishedLoading() {
		haveAllDirections = true;
		if (waitingToStart) {
			if (loadingDirDialog != null)
				loadingDirDialog.dismiss();
			startTour();
		}
	}

	/**
	 * Menu shown when a spot already exists: cancel, delete the spot, move it to point, or pan to
	 * the stored pin.
	 */
	private void showMySpotAlert(final GeoPoint point) {
		final CharSequence[] items = {
				getString(R.string.cancel_my_spot_alert),
				String.format(
						getString(R.string.mark_my_spot_alert_delete_current),
						mySpotName),
				String.format(
						getString(R.string.mark_my_spot_alert_mark_new),
						mySpotName),
				String.format(
						getString(R.string.mark_my_spot_alert_find_current),
						mySpotName) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mySpotTitle);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					dialog.dismiss();
				} else if (item == 1) {
					deleteSpot();
				} else if (item == 2) {
					moveParkingItem(point);
				} else if (item == 3 && mySpotOverlay != null) {
					// Pans to the first item of the parking overlay, the pin setSpot added.
					mapController.animateTo(mySpotOverlay.getItem(0).getPoint());
				}
			}
		});

		builder.show();
	}

	/**
	 * First-time explanation; confirming drops the pin and clears the first-time flag so later
	 * presses skip this dialog.
	 */
	private void showMySpotDialog(final GeoPoint point) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mySpotTitle);
		builder.setMessage(mySpotDialogMessage);
		builder.setNegativeButton(R.string.cancel_my_spot_alert,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(
				R.string.mark_my_spot_dialog_mark_button_label,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						createParkingItem(point);
						setMySpotFirstTime();
					}
				});
		builder.show();
	}

	/**
	 * Builds the parking overlay once, with center anchoring, and then stores and shows the spot.
	 */
	private void createParkingItem(GeoPoint point) {
		Log.d(TAG, "creating parking item.");
		if (mySpotOverlay == null) {
			mySpotOverlay = new LocationsOverlay(mySpotMarker,
					this, "center");
		}
		setSpot(point);
	}



	/**
	 * Map id 0 always gives false; otherwise hybrid or satellite, in any letter case, turns
	 * satellite imagery on.
	 */
	protected static boolean getSatelliteModeSetting(int mapId) {
		boolean result = false;
		if (mapId != 0) {

			String mapModeSetting = SettingsManager
					.getStringSetting(mapId, SATELLITE_MODE_SETTING, "");
			if (mapModeSetting
					.equalsIgnoreCase(AbstractGpsMapFragment.MAP_MODE_HYBRID)
					|| mapModeSetting
							.equalsIgnoreCase(AbstractGpsMapFragment.MAP_MODE_SATELLITE)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Adds the pin, puts the overlay on the map (taking a fresh overlay list if none is held),
	 * then saves the point in microdegrees and confirms with a toast.
	 */
	private void setSpot(GeoPoint point) {
		mySpotOverlay.addOverlay(new LocationItem(point, "My " + mySpotName, 0));

		if (mapOverlays != null) {
			if (!mapOverlays.contains(mySpotOverlay)) {
				mapOverlays.add(mySpotOverlay);
			}
		} else {
			mapOverlays = mapView.getOverlays();
			mapOverlays.clear();
			mapOverlays.add(mySpotOverlay);
		}
		mapView.invalidate();
		haveSetting = true;

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("ParkingLatitude1e6", point.getLatitudeE6());
		editor.putInt("ParkingLongitude1e6", point.getLongitudeE6());
		// The saved values are what onResume, getSpot and setupParkingButton read to restore the
		// pin.
		editor.commit();

		Toast toast = Toast.makeText(getActivity(),
				String.format(
						getString(R.string.mark_my_spot_toast_mark_success),
						mySpotName), Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Writing zeros is how no spot is recorded; getSpot and onResume treat a zero coordinate as
	 * empty.
	 */
	private void deleteSpot() {
		mySpotOverlay.clearOverlays();
		haveSetting = false;

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("ParkingLatitude1e6", 0);
		editor.putInt("ParkingLongitude1e6", 0);
		editor.commit();
	}

	/**
	 * Returns null when either stored coordinate is 0.
	 */
	protected GeoPoint getSpot() {
		int pLat = settings.getInt("ParkingLatitude1e6", 0);
		int pLon = settings.getInt("ParkingLongitude1e6", 0);
		GeoPoint point;

		if (pLat != 0 && pLon != 0) {
			point = new GeoPoint(pLat, pLon);
		} else {
			point = null;
		}
		return point;
	}

	/**
	 * Defaults to true until setMySpotFirstTime writes false.
	 */
	protected boolean isMySpotFirstTime() {
		return settings.getBoolean("mySpotFirstTime", true);
	}

	protected void setMySpotFirstTime() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("mySpotFirstTime", false);
		editor.commit();
	}

	/**
	 * Moving clears the old pin and saved values before the new spot is set, so one pin remains.
	 */
	private void moveParkingItem(GeoPoint point) {
		if (mySpotOverlay == null) {
			createParkingItem(point);
		} else {
			deleteSpot();
			setSpot(point);
		}
	}

	/**
	 * Restores a saved pin, then wires the button: no fix shows a toast and stops; otherwise it
	 * shows the first-time dialog, the existing-spot menu, or drops a pin directly.
	 */
	public void setupParkingButton(ImageButton parkingButton) {
		int pLat = settings.getInt("ParkingLatitude1e6", 0);
		int pLon = settings.getInt("ParkingLongitude1e6", 0);
		if (pLat != 0 && pLon != 0) {
			Log.d(TAG, "setting up parking button and creating parking item.");
			createParkingItem(new GeoPoint(pLat, pLon));
		}

		Log.d(TAG, "setup parking listener");
		parkingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "clicked my spot button");

				GeoPoint point = lm.getLastKnownGPLocation(myLocationOverlay);

				String noLocString;
				if (point == null) {
					Log.d(TAG, "no fix");
					noLocString = getString(R.string.gps_no_fix);

					Log.d(TAG, "make no fix toast");
					Toast toast = Toast.makeText(getActivity(), noLocString,
							Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				if (showMySpotAlert && isMySpotFirstTime()) {
					showMySpotDialog(point);
				} else {
					if (haveSetting) {
						Log.d(TAG, "have setting, show alert");
						showMySpotAlert(point);
					} else {
						Log.d(TAG, "drop parking spot");
						createParkingItem(point);
					}
				}
			}
		});
	}

	/**
	 * Makes sure a near-me overlay exists, and unless near-me results are already present, centres
	 * on the user's position at zoom level 10.
	 */
	private void setupNearMe() {
		Log.d(TAG, "Show near me");
		if (locationsOverlay == null) {
			locationsOverlay = new LocationsOverlay(getResources().getDrawable(NEAR_ME_DRAWABLE), this);
		}

		if (!isHaveNearMe()) {
			Location myLocation = getMyLocation();
			mapController.setCenter(new GeoPoint((int) (myLocation
					.getLatitude() * 1000000), (int) (myLocation.getLongitude() * 1000000)));
			mapController.setZoom(10);
		}
	}

	public int getNearMeRadius() {
		return nearMeRadius;
	}

	public boolean isHaveNearMe() {
		return haveNearMe;
	}

	public void setHaveNearMe(boolean haveNearMe) {
		this.haveNearMe = haveNearMe;
	}

	/**
	 * Builds walking directions from the last known location to the current landmark, after a
	 * connection check and a check that the user is inside the map bounds; outside the bounds an
	 * alert is shown instead.
	 */
	protected void setupWalkingDirections(int destinationId) {
		boolean allow = connectionService.isOperationAllowedAndShowAlert(
				getActivity(), "Loading Walking Directions");

		if (allow) {
			AmpLocation landmarkPoint = LocationInfoManager
					.getLocationForItem(landmarkId);
			Location currentLocation = lm.getLastLocation();
			if (currentLocation == null) {
				Log.d(TAG, "unable to get a fix on your location");
			} else {
				// Degrees to microdegrees for the bounds test: 12.5 becomes 12500000.
				GeoPoint currentPoint = new GeoPoint(
						(int) (currentLocation.getLatitude() * 1000000),
						(int) (currentLocation.getLongitude() * 1000000));

				if (!mapView.checkBounds(currentPoint)) {
					Log.d(TAG, "outside bounds");

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("Out of Map Bounds");
					builder.setMessage("You must be in the National Mall to use this feature.");

					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				} else {
					AmpLocation currAmpLoc = new AmpLocation("My Location",
							(float) currentLocation.getLatitude(),
							(float) currentLocation.getLongitude(), 0);
					Track walkingTrack = DirectionsService
							.getWalkingDirections(this, currAmpLoc,
									landmarkPoint);

					setupWalkingDurationTextView(
							walkingTrack.getDurationString(), SEARCH);
					setupWalkingListToggle();
					populateDirectionsList(walkingTrack, "Current Location",
							landmarkPoint.getName(), SEARCH);

					Log.d(TAG, "adding directions overlay");

					Log.d(TAG, "setupWalkingDirections invalidate");
				}
			}
		}
	}

	/**
	 * Shows the map/list toggle, darkened to the tour colour when one is set, and hides the radio
	 * group when the tour has no directions type. Choosing map redraws the landmark and hides the
	 * list; choosing list shows the steps and hides the duration.
	 */
	protected void setupWalkingListToggle() {
		final ListView directionsList = (ListView) getView().findViewById(
				R.id.directions_list);
		final TextView textView = (TextView) getView().findViewById(
				R.id.walking_dir_text);
		LinearLayout toggleLayout = (LinearLayout) getView().findViewById(
				R.id.directions_toggle_layout);
		if (toggleLayout != null) {
			if (!tourColors[0].equals("")) {
				int bg = ColorService.getColorInt(tourColors[0]);
				int darkerBg = getHSV(bg);
				toggleLayout.setBackgroundColor(darkerBg);
			}
			toggleLayout.setVisibility(View.VISIBLE);
		}

		RadioGroup directionsToggle = (RadioGroup) getView().findViewById(
				R.id.directions_group);
		if (directionType != -1) {
			directionsToggle.setVisibility(View.VISIBLE);
		} else {
			directionsToggle.setVisibility(View.GONE);
		}

		directionsToggle
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						if (checkedId == R.id.mapToggle) {
							viewingTextDirections = false;
							setupLandmark();
							mapView.invalidate();
							directionsList.setVisibility(View.GONE);


							if (!isTour)
								textView.setVisibility(View.VISIBLE);
						} else {
							viewingTextDirections = true;
							directionsList.setVisibility(View.VISIBLE);
							textView.setVisibility(View.GONE);

							Log.d(TAG, "hide infoview");
						}
					};
				});
	}

	/**
	 * Replaces the list adapter each call, so the list always shows the latest track with its
	 * origin and destination labels.
	 */
	protected void populateDirectionsList(Track walkingTrack,
			String originText, String destinationText, int mode) {
		ListView directionsList = (ListView) getView().findViewById(
				R.id.directions_list);
		DirectionsMenuAdapter adapter = new DirectionsMenuAdapter(
				getActivity(), walkingTrack, originText, destinationText, mode);
		directionsList.setAdapter(adapter);
	}

	/**
	 * Only in connected mode: saves destination and mode into the activity intent for a later
	 * resume, fills the duration and list, pins the destination and frames the route. A start
	 * latitude of 10000000 and end of 10400000 give centre 10200000 and span 400000.
	 */
	public void handleDirectionsUI(Track directionsTrack, String destinationName, int mode) {
		boolean allow = connectionService.isConnectedMode();

		Log.d(TAG, "setup directions. connection? : " + allow);

		if (allow) {
			Log.d(TAG, "handle directions ui for mode:" + mode);
			Bundle directionsBundle = new Bundle();
			directionsBundle.putString("destinationName", destinationName);
			directionsBundle.putInt("mode", mode);
			getActivity().getIntent().putExtra("directionsBundle",
					directionsBundle);

			if (locationsOverlay == null)
				locationsOverlay = new LocationsOverlay(defaultLocationMarker,
						this);

			setupWalkingDurationTextView(directionsTrack.getDurationString(), mode);
			setupWalkingListToggle();
			populateDirectionsList(directionsTrack, "Current Location",
					destinationName, mode);

			locationsOverlay.addOverlay(new LocationItem(directionsTrack
					.getEndPoint().getPoint(), destinationName, 0));
			if (!mapOverlays.contains(locationsOverlay)) {
				mapOverlays.add(locationsOverlay);
			}

			GeoPoint startPoint = directionsTrack.getStartPoint().getPoint();
			GeoPoint endPoint = directionsTrack.getEndPoint().getPoint();
			// Set the center to be in between the start and end points
			int centerLat = (startPoint.getLatitudeE6() + endPoint
					.getLatitudeE6()) / 2;
			int centerLon = (startPoint.getLongitudeE6() + endPoint
					.getLongitudeE6()) / 2;

			int latSpan = Math.abs(endPoint.getLatitudeE6()
					- startPoint.getLatitudeE6());
			int lonSpan = Math.abs(endPoint.getLongitudeE6()
					- startPoint.getLongitudeE6());
			mapController.animateTo(new GeoPoint(centerLat, centerLon));
			mapController.zoomToSpan(latSpan, lonSpan);

			Log.d(TAG, "setupWalkingDirections invalidate");
			mapView.invalidate();
		}
	}

	/**
	 * An empty duration gives an empty label; otherwise the mode picks the word, with unknown
	 * modes falling back to drive.
	 */
	private String getDurationString(String duration, int mode) {
		 
		 Log.d(TAG, "duration from getDurationString: " + duration);

		 String result;
		 if(duration.equals("")){
			 result = "";
		 } else {
			 String modeString;
			 if ( mode == this.NEAR_ME ) modeString = "bike ride";
			 else if ( mode == this.SEARCH ) modeString = "walk";
			 else if ( mode == this.GPS ) modeString = "drive";
			 else modeString = "drive";  
			 result = String.format(getString(R.string.directions_duration_string),duration,modeString);
		 }
		 
		 return result;
	}

	/**
	 * The label is only shown while the map, not the text list, is in view.
	 */
	private void setupWalkingDurationTextView(String duration, int mode) {
		TextView textView = (TextView) getView().findViewById(
				R.id.walking_dir_text);
		if (textView != null) {

			textView.setText( getDurationString(duration, mode) );

			if (!viewingTextDirections) {
				textView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Draws one tour leg: clears the pins, fills the list, pins both ends, centres between them
	 * and zooms with padding, then writes the leg text. loc1 must not be null since the centre is
	 * read from it.
	 */
	private void setupDirections(AmpLocation loc1, AmpLocation loc2) {
		locationsOverlay.clearOverlays();
		Track currentDirection = TourService.getCurrentDirections();

		if (currentDirection != null && loc2 != null && directionType != -1) {

			populateDirectionsList(currentDirection, loc1.getName(),
					loc2.getName(), directionType);
		}

		Log.d(TAG, "setting up currentDirection. is it null?"
				+ (currentDirection == null));
		LocationItem item1 = null;
		LocationItem item2 = null;
		if (loc1 != null && loc2 != null) {
			item1 = LocationItem.getLocationItemFromAmpLocation(loc1, defaultLocationMarker, mapMarkerBoundType);
			item2 = LocationItem.getLocationItemFromAmpLocation(loc2, defaultLocationMarker, mapMarkerBoundType);

			locationsOverlay.addOverlay(item1);
			locationsOverlay.addOverlay(item2);
		}

		// Set the center to be in between the two locations, or on the first when there is no
		// second
		AmpLocation centerEnd = (loc2 != null) ? loc2 : loc1;
		double centerLat = (loc1.getLatitude() + centerEnd.getLatitude()) / 2;
		double centerLon = (loc1.getLongitude() + centerEnd.getLongitude()) / 2;

		double latSpan = Math.abs(loc1.getLatitude() - centerEnd.getLatitude());
		double lonSpan = Math.abs(loc1.getLongitude() - centerEnd.getLongitude());

		Log.d(TAG, "point1:" + loc1.getLatitude() + "," + loc1.getLongitude());
		Log.d(TAG, "point2:" + centerEnd.getLatitude() + "," + centerEnd.getLongitude());

		Log.d(TAG, "setting center:" + centerLat + "," + centerLon);
		mapController.animateTo(new GeoPoint((int) (centerLat * 1000000),
				(int) (centerLon * 1000000)));
		// Adds 0.01 degrees to each span so the pins are not on the edge: a 0.05 degree span
		// becomes 60000 microdegrees.
		mapController.zoomToSpan(
				((int) ((latSpan + 0.01) * 1000000)),
				((int) ((lonSpan + 0.01) * 1000000)));
		Log.d(TAG, "setting up directions, about to pan map");
		mapPanned();

		// Highlighting is skipped while the text list is showing.
		if (item2 != null && !viewingTextDirections)
			markLocationAfterDelay(item2);

		TextView tourText = (TextView) getView().findViewById(
				R.id.tour_info_text);
		String text = "";
		if (currentDirection != null) {
			// Display duration and text directions above map; tours without
			// a directions type show no duration
			if(directionType != -1){
				String durText = getDurationString(currentDirection.getDurationString(), directionType);
				text = "<b>" + durText + "</b><br/>" 
						+ loc1.getName() + " to " + loc2.getName();
				tourText.setText(Html.fromHtml(text));	
			} else {
				text = "<br/>" + loc1.getName() + " to " + loc2.getName();
				tourText.setText(Html.fromHtml(text));	
				Log.d(TAG, "tour text: " + text);
			}

 
		}
		mapView.invalidate();
	}

	/**
	 * Without a connection the activity is closed. Otherwise it styles the tour bars, sets the
	 * directions type, wires the start button, restarts the tour and loads its locations, pressing
	 * start automatically when the StartTour argument is set.
	 */
	private void setupTour() {
		Log.d(TAG, "at least reach this message in setupTour?");
		boolean allow = connectionService.isOperationAllowedAndShowAlert(
				this.getActivity(), "Loading tours");

		Log.d(TAG, "setup tour. connection? : " + allow);
		if (!allow) {
			Log.d(TAG, "no connection... finish");
			getActivity().finish();
		} else {

			boolean startTour = getArguments().getBoolean("StartTour", false);

			if (!tourColors[0].equals("")) {
				int bgColor = ColorService.getColorInt(tourColors[0]);
				int darkerBg = getHSV(bgColor);

				LinearLayout tourBar = (LinearLayout) getView().findViewById(
						R.id.tour_bar);
				tourBar.setBackgroundColor(darkerBg);
				LinearLayout dualTourBar = (LinearLayout) getView()
						.findViewById(R.id.dual_tour_bars);
				dualTourBar.setBackgroundColor(darkerBg);
			}

			// Set direction type.
			getDirectionType();

			TourService.setDirectionType(directionType);
			Log.d(TAG, "Directions Type: " + directionType);

			setupStartButton();

			double maxLatitude = MAX_LATITUDE, minLatitude = MIN_LATITUDE;
			double maxLongitude = MAX_LONGITUDE, minLongitude = MIN_LONGITUDE;

			// Reset before loading so that a later finishedLoading decides from a clean state
			// whether the tour starts.
			haveAllDirections = false;
			waitingToStart = false;
			TourService.restartTour();
			loadTourLocations();

			if (startTour) {
				handleStartButton();
			}
		}
	}

	/**
	 * Adds each tour item to TourService and to the map, tracking the bounding box, then hands the
	 * tour to TourService and frames all points. Two points at latitudes 10.0 and 10.4 give centre
	 * 10.2 and a span of 0.4, passed as 400000.
	 */
	private void loadTourLocations() {
		Log.d(TAG, "load Tour Locations");
		double minLatitude = MAX_LATITUDE, maxLatitude = MIN_LATITUDE, minLongitude = MAX_LONGITUDE, maxLongitude = MIN_LONGITUDE;
		if (locationsOverlay == null) {
			locationsOverlay = new LocationsOverlay(defaultLocationMarker, this);
		}

		List<Item> tourItems;
		if (isCustomTour) {
			tourItems = TourManager.getCustomTourItems();
		} else {
			tourItems = ItemManager.getMenuItems(tourId);
		}

		for (Item item : tourItems) {
			Log.d(TAG, "AGMA item id: " + item.getId());

			AmpLocation loc = getAmpLocationForLocId(item.getId());
			double lat = loc.getLatitude();
			double lon = loc.getLongitude();

			// loop through each point to find the lat/lon mins/maxes
			if (lat < minLatitude)
				minLatitude = lat;
			if (lat > maxLatitude)
				maxLatitude = lat;
			if (lon < minLongitude)
				minLongitude = lon;
			if (lon > maxLongitude)
				maxLongitude = lon;

			// get ampLoc and add to tour list
			TourService.addTourLocation(loc);
			
			// An item with its own pin image gets a new overlay of its own, which also replaces
			// locationsOverlay; later items without a custom pin are added to that new overlay.
			if (!SettingsManager.getStringSetting( item.getId(), "MapPinPath", "").equals("")) {
				// this is a way around the fact that each point can have its
				// own location overlay
				locationsOverlay = new LocationsOverlay(
						LocationInfoManager.getCustomMapMarker(item.getId(),
								defaultLocationMarker), this);
				Drawable customMarker = LocationInfoManager
						.getCustomMapMarker(item.getId(), defaultLocationMarker);
				LocationItem locItem = LocationItem
						.getLocationItemFromAmpLocation(loc, customMarker, "bottom");
				locationsOverlay.addOverlay(locItem);
				if (!mapOverlays.contains(locationsOverlay)) {
					mapOverlays.add(locationsOverlay);
				}
			} else {
				// draw loc/pin if it exists.
				setupLocation(loc);
			}
		}

		// Called after all locations are added, so the service sees the full list.
		TourService.setupTour(this);

		double centerLat = (maxLatitude + minLatitude) / 2;
		double centerLon = (maxLongitude + minLongitude) / 2;

		// log max/min lats/lons
		Log.d(TAG, "maxes:" + maxLatitude + "," + maxLongitude);
		Log.d(TAG, "mins:" + minLatitude + "," + minLongitude);

		double latSpan = maxLatitude - minLatitude;
		double lonSpan = maxLongitude - minLongitude;

		Log.d(TAG, "setting tour center:" + centerLat + "," + centerLon);
		// Zoom 15 is set first, then zoomToSpan refits the view to the bounding box.
		mapController.setZoom(15);
		mapController.setCenter(new GeoPoint((int) (centerLat * 1000000),
				(int) (centerLon * 1000000)));
		Log.d(TAG, "zooming to span:" + latSpan + "," + lonSpan);
		mapController.zoomToSpan((int) (latSpan * 1000000),
				(int) (lonSpan * 1000000));
		mapView.panToBounds();
	}

	/**
	 * Gives the start button a gradient from the darkened tour colour to the tour colour, or a
	 * fixed colour string over the darkened default bar colour, and routes clicks to
	 * handleStartButton.
	 */
	private void setupStartButton() {
		Button startButton = (Button) getActivity().findViewById(
				R.id.start_button);
		if (startButton != null) {
			if (!tourColors[0].equals("")) {
				int bgColor = ColorService.getColorInt(tourColors[0]);
				int darkerBg = getHSV(bgColor);

				GradientDrawable gd = getGradientDrawable(darkerBg, bgColor);
				startButton.setBackgroundDrawable(gd);
			} else {
				int darkerBg = getHSV(getResources().getColor(
						R.color.tour_bar_color)); // default color
				GradientDrawable gd = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { ColorService.getColorInt("105,105,105,1"),
								darkerBg });
				gd.setCornerRadius(3f);
				gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
				startButton.setBackgroundDrawable(gd);
			}
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleStartButton();
				}
			});
		}
	}

	/**
	 * Starts now if directions are ready; otherwise marks the start as pending and shows a loading
	 * dialog that finishedLoading dismisses.
	 */
	private void handleStartButton() {
		if (haveAllDirections) {
			startTour();
		} else {
			waitingToStart = true;

			loadingDirDialog = new ProgressDialog(this.getActivity());
			loadingDirDialog.setMessage("Loading Directions");
			loadingDirDialog.show();
		}
	}

	/**
	 * Reads both colours under the database lock; the finally block releases the lock even if a
	 * read throws.
	 */
	private String[] getTourColors() {
		tourColors = new String[2];

		DatabaseService db = Factory.getMainDatabase();
		try {
			db.lock();
			tourColors[0] = db
					.getAppDomainSetting("tourcontentbackgroundcolor");
			tourColors[1] = db
					.getAppDomainSetting("tourcontenttextcolor");
		} finally {
			db.unlock();
		}

		return tourColors;
	}

	private GradientDrawable getGradientDrawable(int color1, int color2) {
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color1,
						color2 });
		gd.setCornerRadius(3f);
		gd.setStroke(1, color2); // border color
		return gd;
	}

	/**
	 * Keeps hue and saturation and scales brightness by 0.8, so a brightness of 1.0 becomes 0.8.
	 */
	private int getHSV(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		int darkerBg = Color.HSVToColor(hsv);
		return darkerBg;
	}

	/**
	 * Reads tourdirectionstype for this tour, defaulting to walking; any value other than walking,
	 * biking or driving gives -1.
	 */
	private void getDirectionType() {
		// 1 = walking, 2 = biking, 3 = driving, -1 = none
		String setting = SettingsManager.getStringSetting(tourId,
				"tourdirectionstype", "walking");
		Log.d(TAG, "direction type: " + setting);

		if (setting.equals("walking")) {
			directionType = SEARCH;
		} else if (setting.equals("biking")) {
			directionType = NEAR_ME;
		} else if (setting.equals("driving")) {
			directionType = GPS;
		} else {
			directionType = -1;
		}
	}

	/**
	 * Shows the starting point, styles the previous and next buttons in the tour colours and wires
	 * them and the map/list toggle.
	 */
	private void startTour() {
		showTourStart();

		final ImageButton prevButton = (ImageButton) getView().findViewById(
				R.id.prev_tour_button);
		ImageButton nextButton = (ImageButton) getView().findViewById(
				R.id.next_tour_button);
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0]);
			int darkerBg = getHSV(bgColor);

			GradientDrawable gd = getGradientDrawable(bgColor, darkerBg);
			prevButton.setBackgroundDrawable(gd);
			nextButton.setBackgroundDrawable(gd);
		}

		setupPrevTourButton(prevButton, nextButton);
		setupNextTourButton(prevButton, nextButton);
		setupWalkingListToggle();
	}

	/**
	 * Draws only the tour's first stop, or the landmark when this map was opened for a tour
	 * location, and pans to it. The TourPosition argument, when not -1, moves the tour index to
	 * that position.
	 */
	private void showTourStart() {
		Button startButton = (Button) getView().findViewById(R.id.start_button);
		LinearLayout tourLayout = (LinearLayout) getView().findViewById(
				R.id.tour_info_layout);
		TextView tourText = (TextView) getView().findViewById(
				R.id.tour_info_text);

		ImageButton prevButton = (ImageButton) getView().findViewById(
				R.id.prev_tour_button);
		final ListView directionsList = (ListView) getView().findViewById(
				R.id.directions_list);
		directionsList.setVisibility(View.GONE);

		final RadioGroup directionsGroup = (RadioGroup) getView().findViewById(
				R.id.directions_group);
		final SegmentedControlButton mapButton = (SegmentedControlButton) getView()
				.findViewById(R.id.mapToggle);
		final SegmentedControlButton listButton = (SegmentedControlButton) getView()
				.findViewById(R.id.listToggle);
		mapButton.setChecked(true);
		directionsGroup.setVisibility(View.INVISIBLE);

		if (locationsOverlay != null) {
			locationsOverlay.clearOverlays();
		}

		AmpLocation start = TourService.getTourStart();

		if (isTourLocation) {
			start = getAmpLocationForLocId(landmarkId);
			int tourPosition = getArguments().getInt("TourPosition", -1); 
			if(tourPosition != -1){
				TourService.setIndexInTour(tourPosition);
			}
		}

		if (start != null) {
			Log.d(TAG,
					"Is locationsOverlay Null?: " + (locationsOverlay == null));
			LocationItem item = LocationItem.getLocationItemFromAmpLocation(
					start, defaultLocationMarker,mapMarkerBoundType);

			locationsOverlay.addOverlay(item);
			mapController.animateTo(new GeoPoint(
					(int) (start.getLatitude() * 1000000),
					(int) (start.getLongitude() * 1000000)));
			markLocationAfterDelay(item);
			startButton.setVisibility(View.GONE);
			directionsGroup.setVisibility(View.INVISIBLE);
			mapButton.setVisibility(View.INVISIBLE);
			listButton.setVisibility(View.INVISIBLE);

			// tourStarted is set only when the tour text views exist in the layout.
			if (tourText != null && tourLayout != null) {
				tourStarted = true;
				String text = "<b>Starting Point</b><br/><br/>" + start.getName();
				tourText.setText(Html.fromHtml(text));
				tourLayout.setVisibility(View.VISIBLE);
				prevButton.setEnabled(false);
			}
		}
	}

	/**
	 * Redraws the tour after it has started: the starting point while no current stop exists,
	 * otherwise the leg from the current stop to the next.
	 */
	private void drawCurrentTourPins() {
		AmpLocation nextLocation = TourService.getNextTourLocation();
		AmpLocation currLocation = TourService.getCurrentTourLocation();

		// user has selected a location for this tour
		if (landmarkId != 0 && !doOnlyOnce) {
			Log.d(TAG, "setting up landmark for tour just once.");
			setupLandmark();
			doOnlyOnce = true;
		}
		
		if (currLocation == null) {
			showTourStart();
		} else {
			setupDirections(currLocation, nextLocation);
		}
	}

	/**
	 * Each press moves the tour index forward, shows the toggle when the tour has a directions
	 * type, draws the new leg and disables next on the last leg.
	 */
	private void setupNextTourButton(final ImageButton prevButton,
			final ImageButton nextButton) {
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0]);
			int darkerBg = getHSV(bgColor);

			GradientDrawable gd = getGradientDrawable(bgColor, darkerBg);
			nextButton.setBackgroundDrawable(gd);
			prevButton.setBackgroundDrawable(gd);
		} else {
			int darkerBg = getHSV(getResources().getColor(
					R.color.tour_bar_color)); // default color
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							ColorService.getColorInt("105,105,105,1"),
							darkerBg });
			gd.setCornerRadius(3f);
			gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
			nextButton.setBackgroundDrawable(gd);
			prevButton.setBackgroundDrawable(gd);
		}

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TourService.incrementIndexInTour();
				Log.d(TAG,
						"incremented index to: " + TourService.getIndexInTour());

				final RadioGroup directionsGroup = (RadioGroup) getView()
						.findViewById(R.id.directions_group);
				final SegmentedControlButton mapButton = (SegmentedControlButton) getView()
						.findViewById(R.id.mapToggle);
				final SegmentedControlButton listButton = (SegmentedControlButton) getView()
						.findViewById(R.id.listToggle);

				// Handle making direction toggle visible
				if (directionType != -1) {
					directionsGroup.setVisibility(View.VISIBLE);
					mapButton.setVisibility(View.VISIBLE);
					listButton.setVisibility(View.VISIBLE);
				} else {
					directionsGroup.setVisibility(View.GONE);
					mapButton.setVisibility(View.INVISIBLE);
					listButton.setVisibility(View.INVISIBLE);
				}


				prevButton.setEnabled(true);
				setupDirections(TourService.getCurrentTourLocation(),
						TourService.getNextTourLocation());
				if (TourService.isLastDirection()) {
					nextButton.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Applies the background to nextButton only; prevButton gets its style from startTour and
	 * setupNextTourButton. A press with no previous stop resets the index to -1 and shows the
	 * start; otherwise the leg from the previous stop to the current one is drawn before stepping
	 * back.
	 */
	private void setupPrevTourButton(final ImageButton prevButton,
			final ImageButton nextButton) {
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0]);
			int darkerBg = getHSV(bgColor);

			GradientDrawable gd = getGradientDrawable(bgColor, darkerBg);
			nextButton.setBackgroundDrawable(gd);
		} else {
			int darkerBg = getHSV(getResources().getColor(
					R.color.tour_bar_color)); // default color
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							ColorService.getColorInt("105,105,105,1"),
							darkerBg });
			gd.setCornerRadius(3f);
			gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
			nextButton.setBackgroundDrawable(gd);
		}

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final RadioGroup directionsGroup = (RadioGroup) getView()
						.findViewById(R.id.directions_group);

				// Handle making direction toggle visible
				if (directionType != -1) {
					directionsGroup.setVisibility(View.VISIBLE);
				} else {
					directionsGroup.setVisibility(View.GONE);
				}

				nextButton.setEnabled(true);

				// Both stops are read before the index is decremented.
				AmpLocation prevLocation = TourService
						.getPreviousTourLocation();
				AmpLocation currLocation = TourService
						.getCurrentTourLocation();

				if (prevLocation == null) {
					TourService.setIndexInTour(-1);
					showTourStart();
				} else {
					TourService.decrementIndexInTour();
					setupDirections(prevLocation, currLocation);
				}
			}
		});
	}

	public LocationsOverlay getLocationsOverlay() {
		return locationsOverlay;
	}

	/**
	 * Sets up the location for the landmarkId passed into the fragment and
	 * centers the map on it.
	 */
	protected void setupLandmark() {
		// Creates the overlay with the configured anchoring if needed, centres on the landmark,
		// adds its pin and highlights it unless the text list is showing.
		Log.d(TAG, "Show landmark");
		if (locationsOverlay == null) {
			Log.d(TAG, "locationsOverlay was null. now setting to default custom marker");
			locationsOverlay = new LocationsOverlay(defaultLocationMarker, this, mapMarkerBoundType);
		}

		AmpLocation landmarkPoint = getAmpLocationForLocId(landmarkId);

		if(landmarkPoint!=null){
			Log.d(TAG, "landmarkPoint is not null");
			mapController.setCenter(new GeoPoint(
					(int) (landmarkPoint.getLatitude() * 1000000), (int) (landmarkPoint
							.getLongitude() * 1000000)));
			mapView.panToBounds();
			LocationItem item = setupLocation(landmarkPoint);
			if (!viewingTextDirections) {
				Log.d(TAG, "not viewing text directions");
				markLocationAfterDelay(item);
			}
		} else {
			Log.d(TAG, "landmark point is null");
		}
		
	}

	private AmpLocation getAmpLocationForLocId(int itemId) {
		AmpLocation loc = LocationInfoManager.getLocationForItem(itemId);
		return loc;
	}

	/**
	 * Waits one second on a Handler bound to the calling thread's looper before selecting the pin.
	 * If locationsOverlay has become null by then, a new one is built, with the directions option
	 * when the map's canshowdirections property is true.
	 */
	private void markLocationAfterDelay(final LocationItem item) {
		Handler handler = new Handler();
		final AbstractGpsMapFragment fragment = this; 

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				Log.d(TAG, "is item null: " + (item == null));
				Log.d(TAG, "is mapView null: " + (mapView == null));
				Log.d(TAG,
						"is locationsOverlay null: "
								+ (locationsOverlay == null));
				if (locationsOverlay != null)
					locationsOverlay.markSelected(item, mapView);
				else {
					boolean canShowDirections = getCanShowDirections();

					if (canShowDirections) {
						locationsOverlay = new LocationsOverlay(true,
								getResources().getDrawable(LOCATION_DRAWABLE), fragment);
					} else {
						locationsOverlay = new LocationsOverlay(getResources()
								.getDrawable(LOCATION_DRAWABLE), fragment);
					}
					locationsOverlay.markSelected(item, mapView);
				}
			}
		}, 1000);
	}

	/**
	 * Boolean.parseBoolean gives true only for true in any letter case; a null or other value
	 * gives false. The unlock runs even if the lookup throws.
	 */
	private boolean getCanShowDirections() {
		boolean canShowDirections;
		try {
			database.lock();
			String result = database.getItemExtraProperty(mapID,IEP_CAN_SHOW_DIRECTIONS);
			canShowDirections = Boolean.parseBoolean(result);
		} finally {
			database.unlock();
		}
		return canShowDirections;
	}


 
	/**
	 * Reverse-geocodes the pin to at most one address and asks for directions to that address
	 * text. Item id 0, no address or an IOException leaves the string empty, and then no request
	 * is made.
	 */
	public void handleDirectionMarkerClick(LocationItem item) {
		Log.d(TAG, "handling direction marker click");
		int itemId = item.getId();
		String destinationString = "";

		if (itemId != 0) {
			Log.d(TAG, "for itemId: " + itemId + " get directions");
			double lat = item.getPoint().getLatitudeE6() / 1e6;
			double lon = item.getPoint().getLongitudeE6() / 1e6;
			try {
				Geocoder coder = new Geocoder(getActivity(),
						Locale.getDefault());
				final List<Address> addresses = coder.getFromLocation(lat, lon,
						1);

				if (addresses.size() > 0) {
					Address address = addresses.get(0);
					Log.d(TAG, "Address stuff: " + address.getAddressLine(0));
					Log.d(TAG, "Address stuff2: " + address.getPostalCode());
					destinationString = address.getAddressLine(0) + " "
							+ address.getLocality() + " "
							+ address.getPostalCode();
				}
			} catch (IOException e) {
			}
			if (!destinationString.equals("")) {
				Log.d(TAG, "found a destination string: " + destinationString);
				getDirectionsList(destinationString);
			}
		}
	}

	/**
	 * Does nothing without a last known location; otherwise starts the background directions task
	 * in GPS mode and saves the destination so onResume repeats it.
	 */
	public void getDirectionsList(String destinationString) {
		Location loc = this.lm.getLastLocation();
		if (loc == null) {
			Log.d(TAG, "unable to get a fix on your location");
			return;
		}
		AmpLocation ampLoc = new AmpLocation("Current Location", (float) loc
				.getLatitude(), (float) loc.getLongitude(), 0);
		DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(
				(DirectionsService.GetDirectionsTask.DirectionsLoadedDelegate) this, ampLoc,
				destinationString, getActivity());
		task.execute(GPS);
		Log.d(TAG, "post execute getDirectionsList");

		getArguments().putString("ResumeDirections", destinationString);
	}

	/**
	 * Adds the pin to the current locationsOverlay, which must exist, and puts that overlay on the
	 * map once.
	 */
	private LocationItem setupLocation(AmpLocation location) {
		LocationItem item = LocationItem.getLocationItemFromAmpLocation(location, defaultLocationMarker, mapMarkerBoundType,mapPinWidth);
		locationsOverlay.addOverlay(item);
		if (!mapOverlays.contains(locationsOverlay)) {
			mapOverlays.add(locationsOverlay);
		}
		return item;
	}

	/**
	 * Reads mappinpath under the database lock; an empty path gives null instead of a drawable.
	 */
	public Drawable getMapPinPathDrawable() {
		DatabaseService db = Factory.getMainDatabase();

		String mapPinPath;
		try {
			db.lock();
			mapPinPath = db
					.getAppDomainSetting("mappinpath");
		} finally {
			db.unlock();
		}

		Log.d(TAG, "location overlay mapPinPath: " + mapPinPath);
		Drawable markerDrawable = null;
		if (!(mapPinPath.equals(""))) {
			markerDrawable = ImageFinder.getDrawable(mapPinPath);
		}
		return markerDrawable;
	}

	/**
	 * Replaces locationsOverlay with a new green-dot overlay holding one pin at the current map
	 * centre, labelled with the centerName argument.
	 */
	private void markCenter() {
		Log.d(TAG, "mark center");
		locationsOverlay = new LocationsOverlay(getResources().getDrawable(R.drawable.com_green_dot), this);

		GeoPoint point = mapView.getMapCenter();
		String centerName = getArguments().getString("centerName");
		locationsOverlay.addOverlay(new LocationItem(point, centerName, 0));

		mapOverlays.add(locationsOverlay);
	}

	@Override
	public View getSliderMenuView() {
		return getView().findViewById(R.id.slider_import);
	}

	/**
	 * Adds the slider item's overlay only when one exists for that id and is not already shown,
	 * redrawing only then.
	 */
	@Override
	public void showLocationsForSliderItem(int sliderItemId) {
		if (sliderItemOverlays!=null) {
			LocationsOverlay overlay = sliderItemOverlays.get(sliderItemId);

			if(overlay != null && !mapOverlays.contains(overlay)){
				mapOverlays.add(overlay);
				mapView.invalidate();
			}
		} else {
			Log.e(TAG, "no slider overlays to show");
		}
	}

	/**
	 * Redraws once, and only if at least one overlay was actually added.
	 */
	@Override
	public void showAllSliderLocations() {
		if (sliderItemOverlays!=null && sliderItemOverlays.size()>0) {
			Boolean changed = false;

			for (LocationsOverlay overlay : sliderItemOverlays.values()) {
				if(!mapOverlays.contains(overlay)){
					mapOverlays.add(overlay);
					changed = true;
				}
			}
			if (changed) 
				mapView.invalidate();

		} else {
			Log.e(TAG, "no slider overlays to show");
		}
	}

	/**
	 * List.remove returns false when the overlay is absent or null, so no redraw happens then.
	 */
	@Override
	public void hideLocationsForSliderItem(int sliderItemId) {
		if (sliderItemOverlays!=null) {
			 
			LocationsOverlay overlay = sliderItemOverlays.get(sliderItemId);
			Boolean changed = mapOverlays.remove(overlay);

			if (changed)
				mapView.invalidate();

		}
	}

	/**
	 * Builds the list once and caches it; the is_pbn resource selects the source. The icon size
	 * setting, default 48 dp, is converted to pixels before use, and the overlays are built right
	 * after.
	 */
	@Override
	public List<LocationInfoManager.SliderItem> getSliderItems() {
		if (sliderItems == null) {
			if(getActivity().getResources().getBoolean(R.bool.is_pbn)){
				sliderItems = LocationInfoManager.getPbnSliderMenuForMap(LocationInfoManager.getAdvancedMapId(), defaultLocationMarker, mapPinWidth);
			} else {
				int iconSize = SettingsManager.getIntegerSetting(rootId, "SliderMenuIconSize", 48);
				iconSize = (int) PxConverter.convertDpToPixel(iconSize);
				sliderItems = LocationInfoManager.getSliderMenuForMap(mapID, null, defaultLocationMarker, mapPinWidth, iconSize, getActivity());
			}

			setupSliderItemOverlays();
		}

		return sliderItems;
	}

	@Override
	public void onLocationDisconnected() {
	}
	
	/**
	 * Creates one overlay per slider item that has locations; items with no locations get none,
	 * and the map stays null if no item has any. A repeated item id replaces the earlier overlay.
	 */
	@Override
	public void setupSliderItemOverlays(){
		if (sliderItems != null && sliderItems.size() > 0) {
			for (LocationInfoManager.SliderItem item : sliderItems) {
				if (item != null) {
					List<AmpLocation> locations = item.getLocations();
					if (locations != null && locations.size() > 0) { 
						if (sliderItemOverlays == null) {
							sliderItemOverlays = new HashMap<Integer, LocationsOverlay>();
						}

						LocationsOverlay overlay = new LocationsOverlay(item.getMarker(), this);
						overlay.addLocations(locations, false);
						
						sliderItemOverlays.put(item.getId(), overlay);
					}
				}
			}
		}
	}

	@Override
	public Activity getMapActivity() {
		return getActivity();
	}

	public FriendFinderManager getFFManager() {
		return ffManager;
	}
}

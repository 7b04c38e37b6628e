/*
 * Hosts a Google Maps MapView in a retained fragment and draws app content on it: a custom or
 * built-in my-location indicator, landmark and tour pins, near-me results, slider-menu location
 * groups, friend markers refreshed on a timer, and direction polylines. onCreateView reads the
 * fragment arguments and inflates a tour or plain layout. Once the map is visible, initializeMap
 * obtains the GoogleMap and starts LoadMapTask; its background step runs loadMap to read settings
 * and the initial center, and its UI-thread step runs mapLoaded to zoom, pick the map type and
 * place pins. Lifecycle callbacks are forwarded to the MapView, and pauseMap and resumeMap stop
 * and restart location updates, the friend timer and the custom location source as a pair. Tour
 * mode steps through stops held by TourService and waits for finishedLoading before the tour can
 * start.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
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

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.ff.Friend;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.ff.FriendFinderService;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.LocationsActivity;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.SliderMenuMap;
import com.zenvevia.amp.lib.map.gps_map.friend.FriendMarkers;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.tour.SocialTourStopActivity;
import com.zenvevia.amp.lib.tour.TourManager;
import com.zenvevia.amp.lib.uielements.SegmentedControlButton;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AbstractGoogleMapFragment 
						extends AmpFragment
						implements AmpLocationManager.AmpLocationListener, DirectionsService.DirectionsDelegate, SliderMenuMap,
						NearMeTask.NearMeDelegate, MainActivity.HideFragment, MainActivity.ShowedFragment
						{

	protected final String TAG = "AbstractGoogleMapFragment";

	/**
	 * Menu item ids. Only NEAR_ME is matched, in onOptionsItemSelected, so a menu item with id 2
	 * opens the near-me list.
	 */
	private final int SEARCH = 1;
	private final int NEAR_ME = 2;
	private final int GPS = 3;

	/**
	 * Base drawable that loadMap scales into defaultLocationMarker. That marker is the pin for
	 * landmarks, tour stops and directions when no custom pin path is set.
	 */
	public static final int LOCATION_DRAWABLE = R.drawable.gps_location_pin;
	String futTAG = "friendLocationUpdater";

	/**
	 * Volatile because the friend timer thread's UI runnable reads it. onDestroy sets it to null,
	 * and the runnable checks for null before redrawing.
	 */
	@Inject private volatile FriendMarkers friendMarkers;
    @Inject FriendFinderManager ffManager;
	/**
	 * Each startPeriodicFriendLocationUpdates call creates a new Timer, because a cancelled
	 * java.util.Timer cannot be scheduled again. pauseMap cancels it, and so does the task itself
	 * when the activity is gone or no friends remain.
	 */
	private Timer friendUpdateTimer;
	@Inject protected AmpLocationManager lm;
	Location currLocation;
	protected ProgressDialog loadingDirDialog;
	
	private ConnectionModeService connectionService;

	/**
	 * Set from the isTourLocation argument. When true, mapLoaded skips setupLandmark and
	 * showTourStart uses the landmark as the starting point.
	 */
	private boolean isTourLocation;
	
	/**
	 * Last visibility hint from the pager; mapIsVisible forces it to true. When the map is not yet
	 * initialized, resumeMap retries initializeMap only while this is true.
	 */
	private boolean userVisible;

	/**
	 * Held in pixels: onCreateView multiplies the configured dp-like value by the display density.
	 */
	protected int mapPinWidth;

	protected MapView mapView;
	boolean searchable;
	protected boolean isCustomTour;
	private boolean isTour;
	private boolean haveNearMe;
	protected int tourId;
	private boolean haveAllDirections;
	/**
	 * Set when Start is pressed before directions have finished loading. finishedLoading then
	 * dismisses the progress dialog and starts the tour.
	 */
	private boolean waitingToStart;
	private String mapPinPath;
	protected int landmarkId;
	protected int mapID;
	protected boolean showNearMe;
	private boolean tourStarted;
	boolean viewingTextDirections;
	protected SharedPreferences settings;
	protected boolean showWalkingDirections;
	
	protected int initialZoomLevel;

	private String[] tourColors;
	private boolean isSocialTour;
	/**
	 * Slider item id to the marker set for that item's locations, filled by
	 * setupSliderItemOverlays and used by the show and hide slider methods.
	 */
	protected volatile HashMap<Integer, LocationMarkers> sliderItemMarkers;
	protected List<LocationInfoManager.SliderItem> sliderItems;
	private MarkerInfoMap markerInfo;
    protected boolean displayGpsInfo;
	protected int initialZoomOffset;
	/**
	 * One of the DIRECTIONS_MODE_* values, or -1 when the tour is configured with no directions.
	 * At -1 the directions radio group and the polylines are not shown.
	 */
	private int directionType;

	@Inject SponsorService sponsorService;
	
	/**
	 * Written by the friend timer thread and read by the diagnostics panel on the UI thread.
	 */
	private Date timeLastFriendsReceived;

	protected int nearMeRadius;
	private int sliderIconHeight;
	/**
	 * cornerNE and cornerSW are set only by getMapCenter, and only when the arguments describe a
	 * bounded area. Otherwise they stay null.
	 */
	protected LatLng cornerNE;
	protected LatLng cornerSW;
	private String myLocationIcon;
	private int myLocationIconSize;
	@Inject private CustomMapSource mapSource;
	/**
	 * True when a custom my-location icon URL is configured. Then mapSource drives a marker
	 * instead of the built-in blue dot.
	 */
	private boolean isCustomMyLocation;
	private boolean mapInitialized;
	private Marker myLocationMarker;
	private LocationSource.OnLocationChangedListener myLocationListener;
	/**
	 * Set by pauseMap after mapSource.deactivate, so that resumeMap reactivates the source exactly
	 * once.
	 */
	private boolean myLocationSourcePaused;
	/**
	 * Kept because initMap may run later, from setUserVisibleHint, and MapView.onCreate needs the
	 * state bundle that onCreateView received.
	 */
	private Bundle savedInstanceState;
	/**
	 * True when the view was inflated while its tab was hidden. Map setup is then deferred until
	 * setUserVisibleHint reports the tab visible.
	 */
	private boolean viewCreated;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance, and with it fields such as tourStarted, zoom limits and cached slider
		// items, survives configuration changes. Only the view is rebuilt.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState, int layoutId) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		setHasOptionsMenu(true);
		
		View view;	
		
		Bundle args = getArguments();
		// Arguments are required: every later setting lookup in this class reads from this bundle
		// without a null check.
		showNearMe = args.getBoolean("showNearMe", false);
		nearMeRadius = args.getInt("nearMeRadius", 0);

		tourId = args.getInt("TourId", 0);
		isSocialTour = args.getBoolean("SocialTour", false);
		isCustomTour = args.getBoolean("CustomTour", false);
		// The "MapPinPath" key wins; "mappinpath" is read only when the first key is absent.
		mapPinPath = args.getString("MapPinPath", args.getString("mappinpath"));
		// The pin size is resolved in order: the argument, then the app domain setting, then
		// LocationsOverlay's default. -1 marks "not set" at each step.
		mapPinWidth = args.getInt("mappinmaxdimension", -1);
		if (mapPinWidth == -1) {
			mapPinWidth = LibraryApplication.getAppDomainSettingInt("mappinmaxdimension", -1);
		}
		if (mapPinWidth == -1) {
			mapPinWidth = LocationsOverlay.MAP_PIN_DEFAULT_WIDTH;
		}
		// The compound assignment truncates back to int. For example, 25 at density 1.5 gives
		// 37.5, stored as 37.
		mapPinWidth *= getResources().getDisplayMetrics().density;
		// Non-social tours and custom tours get the tour layout, which has the start, previous and
		// next buttons. Other maps use the caller's layoutId when it is positive, or else gps_map.
		if ((tourId != 0 && !isSocialTour) || isCustomTour) {
			view = inflater.inflate(R.layout.gps_tour_map, container, false);
		} else {
			if (layoutId > 0) {
				view = inflater.inflate(layoutId, container, false);
			} else {
				view = inflater.inflate(R.layout.gps_map, container, false);
			}
		}
		// A tab page that is not yet visible only records that its view exists. setUserVisibleHint
		// later runs mapIsVisible with getView().
		if (args.getBoolean("isTab", false) && !userVisible) {
			viewCreated = true;
		} else {
			mapIsVisible(view);
		}
		return view;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		userVisible = isVisibleToUser;
		// The first branch handles the deferred initial setup. The second resumes a map that was
		// already built, once the fragment is resumed.
		if (isVisibleToUser && viewCreated) {
			viewCreated = false;
			mapIsVisible(getView());
		} else if (isVisibleToUser && mapView != null && isResumed()) {
			// onHideFragment paused the map when the tab was left
			resumeMap();
		}
	}
	
	/**
	 * Registers for location fixes before the map exists, so onLocationChanged can recenter as
	 * soon as a fix arrives. resumeMap then registers again and starts friend updates or the
	 * location source. The requested flags only feed the diagnostics panel.
	 */
	private void mapIsVisible(View view) {
		userVisible = true;
		lm.requestLocationUpdates(this);
		initMap(view);
		requestedGps = true;
		requestedNetwork = false;
		resumeMap();
	}
	
	public void initMap(View view) {
		mapView = (MapView)view.findViewById(R.id.map);
		ViewGroup mainFrame = (ViewGroup)view.findViewById(R.id.main_frame);
		mainFrame.requestTransparentRegion(mainFrame);
		// The Maps API requires MapView.onCreate before getMap; the bundle is the one saved in
		// onCreateView.
		mapView.onCreate(savedInstanceState);
		initializeMap();
	}
	
	private GoogleMap mMap;
	public void initializeMap() {
        // Gets the GoogleMap from the MapView and does initialization stuff
        try {
			// Initialization is needed before BitmapDescriptorFactory and CameraUpdateFactory are
			// used. When Play Services is missing the exception is printed and setup continues;
			// getMap below may then return null.
			MapsInitializer.initialize(this.getActivity());
		} catch (GooglePlayServicesNotAvailableException e1) {
			e1.printStackTrace();
		}
        // When getMap returns null, mapInitialized stays false, no LoadMapTask runs, and resumeMap
        // will call initializeMap again while the fragment is visible.
        mMap = mapView.getMap();
        if (mMap!=null){
        	mapInitialized = true;
        	// No tiles are drawn until mapLoaded calls setMapType, which picks normal or hybrid.
        	mMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NONE);
        	mMap.getUiSettings().setMyLocationButtonEnabled(false);
        	setupMyLocation();
        	// Settings are loaded off the UI thread. The pins are placed afterwards in
        	// onPostExecute.
        	LoadMapTask loadMapTask = new LoadMapTask();
        	loadMapTask.execute();
        }
    }
	
	/**
	 * A custom icon URL, from the arguments or the app setting, replaces the built-in location dot
	 * with a marker that is moved by mapSource callbacks. A missing size argument, or zero or
	 * below, falls back to the app setting, then to mapPinWidth.
	 */
	private void setupMyLocation() {
		Bundle arguments = getArguments();
		myLocationIcon = arguments.getString("mylocationiconurl");
		if (myLocationIcon == null) {
			myLocationIcon = LibraryApplication.getAppDomainSetting("mylocationiconurl");
		}
		if (myLocationIcon != null) {
			isCustomMyLocation = true;
			// The size arrives as a string. Non-numeric text throws NumberFormatException, while
			// an absent key parses "0" and falls through to the setting.
			myLocationIconSize = Integer.parseInt(arguments.getString("mylocationiconsize", "0"));
			if (myLocationIconSize <= 0) {
				myLocationIconSize = LibraryApplication.getAppDomainSettingInt("mylocationiconsize", mapPinWidth);
			}
			mMap.setLocationSource(mapSource);
			// Seeds the marker from the last known fix so the icon appears before mapSource
			// reports a new one.
			Location location = lm.getLastLocation();
			if (location != null) {
				setMyLocationMarker(location);
			}
			myLocationListener = new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(final Location location) {
					// Each update from the location source is moved onto the UI thread before the
					// marker is touched.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setMyLocationMarker(location);
						}
					});

				}
			};
			mapSource.activate(myLocationListener);
			// Hides the built-in dot, so only the custom icon marks the user.
			mMap.setMyLocationEnabled(false);
		} else {
			mMap.setMyLocationEnabled(true);
		}
	}
	
	/**
	 * While no marker exists, each call starts an image load at the position it was given, and the
	 * completion check keeps only the first loaded bitmap as the marker. After that, calls just
	 * move the marker. A fix that arrives during the load is not applied until the next update.
	 */
	private void setMyLocationMarker(final Location location) {
		if (myLocationMarker == null) {
			DisplayImageOptions options = new ImageParams(myLocationIconSize, -1, false, myLocationIcon).createNewOptions();
			providerForImageLoader.get().loadImage(myLocationIcon, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					Log.d(TAG, "Loading complete for image:" + imageUri);
					if (myLocationMarker != null) {
						return;
					}
					BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(loadedImage);
					MarkerOptions options = new MarkerOptions()
							.position(new LatLng(location.getLatitude(), location.getLongitude()))
							.title(getString(R.string.my_location))
							.icon(markerIcon);
					Log.d(TAG, "is options null? " + (options == null));
					myLocationMarker = mMap.addMarker(options);
				}
			});
		} else {
			myLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}
	public LatLng getInitialMapCenter() {
		// Null until loadMap has run, because getMapCenter fills it there.
		return initialMapCenter;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The MapView dies with its view and is set to null so onResume, onPause, onLowMemory and
		// onSaveInstanceState skip it. A recreated view gets a new MapView from initMap.
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
	}

    @Override
    public void onResume() {
    	super.onResume();
        sponsorService.pauseSponsorBar();
    	if (mapView != null) {
    		// MapView lifecycle calls must be forwarded. resumeMap then restarts the updates that
    		// onPause stopped.
    		mapView.onResume();
    		resumeMap();
    	}
    }
    
    /**
     * Markers are removed and any remaining MapView is destroyed. friendMarkers is cleared so a late timer
     * run finds nothing to draw.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (locationMarkers != null) {
    		locationMarkers.removeMarkers();
    	}
    	if (friendMarkers != null) {
    		friendMarkers.removeMarkers();
    		friendMarkers = null;
    	}
    	if (mapView != null) {
    		mapView.onDestroy();
    	}
    }
    
    @Override
    public void onPause() {
    	// Both paths call super.onPause once, forward to the MapView and then run pauseMap.
    	onPause(true);
    }

    public void onPause(boolean stopUpdates) {
		super.onPause();
    	if (mapView != null) {
    		mapView.onPause();
    	}
        pauseMap();
    }
    
    @Override
    public void onHideFragment() {
    	super.onHideFragment();
    	// Hiding a tab leaves the map in place but stops location, friend and location-source
    	// updates. setUserVisibleHint resumes them when the tab returns.
    	pauseMap();
    }

	public void pauseMap() {
		// A cancelled Timer cannot be reused, which is why resumeMap builds a new one through
		// startPeriodicFriendLocationUpdates.
		if (friendUpdateTimer != null) {
			friendUpdateTimer.cancel();
		}
		if (lm != null) {
			// The requested flags are reset so the diagnostics panel shows that no provider is
			// active.
			lm.removeUpdates(this);
			requestedNetwork = false;
			requestedGps = false;
		}
		if (isCustomMyLocation) {
			mapSource.deactivate();
			myLocationSourcePaused = true;
		}
	}

	public void resumeMap() {
    	// Location updates are requested on every resume, whatever the map state. Friend polling
    	// starts only on an initialized map whose id passes friendfinderAllowed. An uninitialized
    	// but visible fragment retries initializeMap instead, so on that call friend polling is
    	// not started.
    	setupLocationUpdates();
		if (mapInitialized && friendfinderAllowed()) {
			startPeriodicFriendLocationUpdates();
		} else if (!mapInitialized && userVisible) {
			initializeMap();
		}
		if (myLocationSourcePaused) {
			myLocationSourcePaused = false;
			mapSource.activate(myLocationListener);
		}
	}
	
	public AmpLocationManager getLocationManager() {
		return this.lm;
	}
	
	public boolean isSocialTour() {
		return isSocialTour;
	}
	
	public int getTourId() {
		return tourId;
	}

	public void loadMap() {
		// Runs on the LoadMapTask background thread. It returns early if the fragment was detached
		// while the task was queued, and mapLoaded will then also be skipped.
		if (!isAdded()) {
			return;
		}
		// Mode 0 is Context.MODE_PRIVATE.
		settings = getActivity().getSharedPreferences(MAP_SETTINGS, 0);
    	connectionService = Factory.getConnectionMode();
    	Bundle arguments = getArguments();
    	showWalkingDirections = arguments.getBoolean("WalkingDirections", false);
    	// The "Id" key wins over "mapId"; 0 means no map id, which later setting lookups receive
    	// as it is.
    	mapID = arguments.getInt("Id", arguments.getInt("mapId", 0));

    	isTourLocation = arguments.getBoolean("isTourLocation", false);
    	isCustomTour = arguments.getBoolean("CustomTour", false);
    	// isTour covers every tour, social tours included. It controls whether the map toggle
    	// shows the duration text again.
    	if (isCustomTour || tourId != 0) {
    		isTour = true;
    	}
    	// Colors are fetched only for the same tour kinds that got the tour layout in
    	// onCreateView.
    	if ((tourId != 0 && !isSocialTour) || isCustomTour) {
    		tourColors = getTourColors(); 
    	}
		setMarkerInfo(new MarkerInfoMap());
		friendMarkers.init(this);

		// -1 means unset; setInitialZoomLevel turns it into DEFAULT_INITIAL_ZOOM (13).
		setInitialZoomLevel(SettingsManager.getIntegerSetting(mapID, IEP_INITIAL_ZOOM_LEVEL, -1));
		setInitialZoomOffset(SettingsManager.getIntegerSetting(mapID, IEP_INITIAL_ZOOM_OFFSET, 0));
    	// Both limits are zero only on the first load. A retained instance keeps the values it
    	// resolved before.
    	if (minZoom == 0 && maxZoom == 0) {
			minZoom = getResources().getInteger(R.integer.minZoom);
			maxZoom = getResources().getInteger(R.integer.maxZoom);
			Log.d(TAG, "resetting minZoom:" + minZoom + " maxZoom:" + maxZoom);
    	}
		
		int mapPinMaxDimen = SettingsManager.getIntegerSetting(mapID, "mappinmaxdimension", LocationsOverlay.MAP_PIN_DEFAULT_WIDTH);		
    	// The default pin is scaled to the map's mappinmaxdimension setting, which falls back to
    	// LocationsOverlay's default width.
    	defaultLocationMarker = (BitmapDrawable) LocationInfoManager.getCustomMapMarker(mapID, getResources().getDrawable(LOCATION_DRAWABLE), mapPinMaxDimen, getActivity());

    	mapMarkerBoundType = SettingsManager.getStringSetting(mapID, "centeroffset", "bottom");
    	if(mapMarkerBoundType == null)
    		mapMarkerBoundType = "bottom";

		// The center is computed here, off the UI thread, and used by setupInitialZoom in
		// mapLoaded.
		initialMapCenter = getMapCenter();
		mSatelliteModeIsDefault = getSatelliteModeSetting(mapID);
				
		viewingTextDirections = false;
    	
	}
	
	/**
	 * Lets drawCurrentTourPins run setupLandmark only once for the life of this retained instance.
	 */
	private boolean doOnlyOnce = false;
	private boolean allowFriendFinder;
	private boolean haveCheckedFF;
	
	/**
	 * The result is cached after the first call. A comma-separated setting limits friend finding
	 * to the listed map ids; with no setting, every map allows it. For example, "4,7" with mapID 7
	 * gives true. Entries are parsed without trimming, so "4, 7" throws NumberFormatException on "
	 * 7".
	 */
	private boolean friendfinderAllowed() {
		if (!haveCheckedFF) {
			allowFriendFinder = false;
			// resumeMap can run before loadMap has set mapID, so the id is read from the "Id"
			// argument here.
			if (mapID == 0) {
				mapID = getArguments().getInt("Id", 0);
			}
			String ffIdString = LibraryApplication.getAppDomainSetting("friendfindermapids");
			if (ffIdString != null) {
				String[] ffIds = ffIdString.split(",");
				for (String id: ffIds) {
					if (Integer.parseInt(id) == mapID) {
						allowFriendFinder = true;
						break;
					}
				}
			} else {
				allowFriendFinder = true;
			}
			haveCheckedFF = true;
		}
		return allowFriendFinder;
	}
			
			
	public void setMapType() {	
        // Map type
		if (!mSatelliteModeIsDefault && (!getResources().getBoolean(R.bool.is_pbn))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else {
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);	
		}
	}
	
	public void mapLoaded() {
		// Runs on the UI thread after loadMap. The camera must be placed first, because markCenter
		// pins whatever target the camera has at that moment.
		setupClickHandler();
		setupInitialZoom();

		setMapType();
		
    	Bundle arguments = getArguments();
    	
    	boolean markCenter = arguments.getBoolean("markCenter", false);
    	if(markCenter)
    		markCenter();
    	    	
		landmarkId = arguments.getInt("LandmarkId", 0);

    	// Near-me search runs only when no landmark is given and no slider menu is configured. A
    	// landmark is drawn directly only when it is not a tour stop, because tours handle their
    	// own stops.
    	if (landmarkId == 0 && showNearMe && !SettingsManager.getBooleanSetting(mapID, "ShowSliderMenu", false)) {
        	setupNearMe();
    	} else if (landmarkId != 0 && !isTourLocation) {
        	setupLandmark();
    	}
    	// Social tours just show every stop. Other tours are built once and, after the retained
    	// instance gets a new view, redraw the current step.
    	if (tourId != 0 || isCustomTour) {
    		if (isSocialTour) {
    			loadTourLocations();
    		} else if (!tourStarted) {
    			setupTour();
    		} else {
    			drawCurrentTourPins();
    		}
    	}
    }
	
	protected void setupInitialZoom() {
		// Precedence: a level above maxZoom is capped, a level above minZoom is used, otherwise a
		// positive offset is added to minZoom. With min 3 and max 18, level 20 gives 18 and level
		// 13 gives 13; level 2 with offset 4 gives 7; level 2 with offset 0 gives 3. An unset
		// level is already 13, so the offset applies only when the configured level is at or below
		// minZoom.
		int zoomLevel = minZoom;
		if (initialZoomLevel > maxZoom) {
			zoomLevel = maxZoom;
		} else if (initialZoomLevel > minZoom) {
			zoomLevel = initialZoomLevel;
		} else if (initialZoomOffset > 0) {
			zoomLevel = minZoom + initialZoomOffset;
			if (zoomLevel > maxZoom) zoomLevel = maxZoom;
		}
		Log.d(TAG, "setting zoom to " + zoomLevel);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialMapCenter, zoomLevel));
	}

    /**
     * Adds the diagnostics panel along the bottom of mainlayout when the displaygpsinfo setting or
     * resource is on. An existing gps_info_view is reused, so repeated calls do not stack panels.
     * A missing layout, or one that is not a RelativeLayout, turns the flag off so
     * updateGpsInfoDisplay is never called.
     */
    private void setupDiagDashboard(View view) {
	    displayGpsInfo = SettingsManager.getBooleanSetting(mapID, IEP_DISPLAY_GPS_INFO, getResources().getBoolean(R.bool.display_gps_info));

	    if (displayGpsInfo) {
	    	
			RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lpr.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			
			View gpsInfoView;
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			try {
				RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.mainlayout);
				if (mainLayout != null) {
					gpsInfoView = mainLayout.findViewById(R.id.gps_info_view);
					if (gpsInfoView == null) {
						gpsInfoView = inflater.inflate(R.layout.gps_map_gps_info, null);
						mainLayout.addView(gpsInfoView,lpr);
					}
				} else {
					displayGpsInfo = false;
				}
			} catch (ClassCastException cce) {
				// the view with id mainlayout is not a RelativeLayout,
				// so we can't continue with the debug view
				Log.e(TAG, "Could not find layout to add gps info view");
				cce.printStackTrace();
				displayGpsInfo = false;
			}
	    }				
    }

	

    private void setupLocationUpdates() {
        // Re-registering on every resume keeps this fragment as a listener after pauseMap removed
        // it.
        lm.requestLocationUpdates(this);
        requestedGps = true;
        requestedNetwork = false;

        // At most one alert per instance: the same flag also guards the alert in
        // onLocationChanged.
        if (!lm.locationServicesEnabled() && !haveNotifiedLocationStatus) {
        	// location services are off
        	locationStatus = LOCATION_SVC_NOT_ENABLED;
			showLocationUnknownAlert();
        	haveNotifiedLocationStatus = true;
        }
    }
    
    /**
     * Read from the map's InitialMapSelection setting in loadMap and used by setMapType.
     */
    private boolean mSatelliteModeIsDefault = false;
    private final String MAP_SETTINGS = "MapSettings";
    protected String mapMarkerBoundType;
    protected BitmapDrawable defaultLocationMarker;

	
	public boolean getSatelliteModeIsDefault(){
		return mSatelliteModeIsDefault;
	}

    protected Location getMyLocation() {
		// Prefers the GPS fix, then the network fix. When neither exists it returns a new Location
		// with provider "none", whose coordinates default to 0,0, so callers never get null from
		// this method.
		Location loc;
			if (lm.getLastKnownLocation("gps") == null && lm.getLastKnownLocation("network") == null) {
				loc = new Location("none");
			} else { 
				loc = lm.getLastKnownLocation("gps");
				if (loc == null) { 
					loc = lm.getLastKnownLocation("network");
				} 
			}
		return loc;
    }

	
    /**
     * The center comes from the first source that applies: an explicit center with ranges, then NE
     * and SW corners, then the last known fix. Corner keys are read in lowercase first, with
     * camelCase as fallback. Any coordinate equal to 0 counts as absent, so a center exactly on
     * the equator or prime meridian falls through to the next source.
     */
    protected LatLng getMapCenter() {
		LatLng mapCenter;
		
		Bundle fragmentArgs = getArguments();
	
    	
    	double cornerNELat = fragmentArgs.getDouble("nelat", fragmentArgs.getDouble("neLat", 0));
    	double cornerNELon = fragmentArgs.getDouble("nelon", fragmentArgs.getDouble("neLon", 0));
    	double cornerSWLat = fragmentArgs.getDouble("swlat", fragmentArgs.getDouble("swLat", 0));
    	double cornerSWLon = fragmentArgs.getDouble("swlon", fragmentArgs.getDouble("swLon", 0));
    	double centerLat = fragmentArgs.getDouble("centerLat", 0);
    	double centerLon = fragmentArgs.getDouble("centerLon", 0);
    	// Half of each range goes to either side of the center. For example, center 40,-75 with
    	// ranges 0.2 and 0.4 gives cornerNE 40.1,-74.8 and cornerSW 39.9,-75.2.
    	if (centerLat != 0 && centerLon != 0) {
    		// center lat and lon plus latitude and longitude ranges determine the bounds
    		Log.d(TAG, "centerLat and centerLon != 0");
        	double latitudeRange = fragmentArgs.getDouble("latitudeRange", 0);
        	double longitudeRange = fragmentArgs.getDouble("longitudeRange", 0);
        	double latitudeCorrection = latitudeRange / 2;
        	double longitudeCorrection = longitudeRange / 2;
    		cornerNELat = centerLat + latitudeCorrection;
    		cornerNELon = centerLon + longitudeCorrection;
    		cornerSWLat = centerLat - latitudeCorrection;
    		cornerSWLon = centerLon - longitudeCorrection;
    		cornerNE = new LatLng(cornerNELat, cornerNELon);
    		cornerSW = new LatLng(cornerSWLat, cornerSWLon);
    		mapCenter = new LatLng(centerLat, centerLon);
    	} else if (cornerNELat != 0 && cornerSWLat != 0) {
    		Log.d(TAG, "cornerNELat and cornerSWLat != 0");
    		cornerNE = new LatLng(cornerNELat, cornerNELon);
    		cornerSW = new LatLng(cornerSWLat, cornerSWLon);
    		centerLat = (cornerNE.latitude + cornerSW.latitude) / 2;
    		centerLon = (cornerNE.longitude + cornerSW.longitude) / 2;
    		mapCenter = new LatLng (centerLat, centerLon);
    	} else {
    		Location loc;
			// With no fix at all, getMyLocation returns the 0,0 "none" location, so the map
			// centers on 0,0 and waitForLocationUpdate makes the first real fix recenter it.
			if (lm.getLastKnownLocation("gps") == null && lm.getLastKnownLocation("network") == null) {
				loc = getMyLocation();
				if (loc != null && (loc.getLatitude() != 0 || loc.getLongitude() != 0)) {
					mapCenter = new LatLng(loc.getLatitude(), 
							loc.getLongitude());
				} else {
	    			waitForLocationUpdate = true;
	    			Log.e(TAG, "No value set for center. Centering on 0,0");
					mapCenter = new LatLng(0,0);
				}
			} else { 
				loc = lm.getLastKnownLocation("gps");
				if (loc == null) { 
					loc = lm.getLastKnownLocation("network");
				} 
				if (loc != null) {
					centerLat = loc.getLatitude();
					centerLon = loc.getLongitude();
				} else {
					centerLat = 0; centerLon = 0;
				}
				mapCenter = new LatLng(centerLat, centerLon);
			}
    	}
    	return mapCenter;		
    }

    @Override
    public int getMapPinWidth(){
		return mapPinWidth;
	}
	
	public void setMapPinWidth(int mpw){
		mapPinWidth = mpw;
	}
	
	/**
	 * A single marker set shared by landmark, tour, directions, markCenter and near-me drawing.
	 * markCenter and finishedNearMeUpdate replace it outright, and the other paths create it only
	 * when it is null.
	 */
	protected volatile LocationMarkers locationMarkers;
	protected LatLng initialMapCenter;
	
	/**
	 * Set when no usable center was known at load time; cleared by the first onLocationChanged
	 * after it recenters the camera.
	 */
	protected boolean waitForLocationUpdate;

	public void setCenter(LatLng center) {
		// Moves the camera only; the current zoom is kept.
		mMap.moveCamera(CameraUpdateFactory.newLatLng(center));
	}
	
	protected boolean requestedGps;
    protected boolean requestedNetwork;
    /**
     * Status codes returned by checkMyCurrentLocationStatus; locationStatus starts at 0, which
     * matches none of them, so no alert shows until a status is assigned.
     */
    private int LOCATION_SVC_NOT_ENABLED = 1;
    private int LOCATION_UNKNOWN = 2;
    private int LOCATION_VALID = 3;
    
    private int locationStatus;
    
    boolean haveNotifiedLocationStatus = false;
    
    @Override
	public void onLocationChanged(Location location) {
    	// Kept for near-me intents and for the status check below.
    	currLocation = location;

    	if (waitForLocationUpdate) {
    		setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
    		waitForLocationUpdate = false;
    		// A fix has just arrived, so this gives LOCATION_VALID unless services were switched
    		// off, and showLocationUnknownAlert then shows nothing.
    		locationStatus =  checkMyCurrentLocationStatus();
    		if (! haveNotifiedLocationStatus) {
    			showLocationUnknownAlert();
            	haveNotifiedLocationStatus = true;
    		}
    	}
    	
        if (displayGpsInfo) {
        	updateGpsInfoDisplay(location);
        }
	}
    
    @Override
    public void onLocationDisconnected() {
        
    }
    
	public int checkMyCurrentLocationStatus() {
		// Disabled services outrank a missing fix; otherwise any stored fix counts as valid.
		if (!(lm.locationServicesEnabled())) { 
			return LOCATION_SVC_NOT_ENABLED ;
		} else if (currLocation == null) {
			return LOCATION_UNKNOWN;
		} else {
			return LOCATION_VALID;
		}
	}
	
    private void showLocationUnknownAlert() {
    	// Builds an OK-only dialog for the two failure statuses; any other value shows nothing.
    	if (locationStatus == LOCATION_UNKNOWN || locationStatus == LOCATION_SVC_NOT_ENABLED) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.location_unavailable);
	        builder.setMessage(R.string.location_unavailable_message);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	        builder.show();
    	}
    }
    
    public boolean isWalkingDirections() {
    	return showWalkingDirections;
    }
    
    private void updateGpsInfoDisplay(Location location) {
        // Builds the diagnostics text on the UI thread, and does nothing when the fragment has no
        // activity or view. Optional rows are filled only when their views exist in the layout.
        final Location loc = location;
    	Runnable updateGpsInfo = new Runnable() {
            public void run() {
            	
                if (AbstractGoogleMapFragment.this.getView() != null) {
                    	View gpsInfoView = AbstractGoogleMapFragment.this.getView().findViewById(R.id.gps_info_view);
                		if (gpsInfoView.getVisibility() != View.VISIBLE) {
                			gpsInfoView.setVisibility(View.VISIBLE);
                		}
                		// Debug Views
                		TextView infoTitle = (TextView) AbstractGoogleMapFragment.this.getView().findViewById(R.id.gps_info_title);
                		TextView gpsRequestView = (TextView) AbstractGoogleMapFragment.this.getView().findViewById(R.id.gps_requested);
                		TextView coordsView = (TextView) AbstractGoogleMapFragment.this.getView().findViewById(R.id.coords);
                		TextView acc_source = (TextView) AbstractGoogleMapFragment.this.getView().findViewById(R.id.accuracy);
                		TextView ffView = (TextView) AbstractGoogleMapFragment.this.getView().findViewById(R.id.ff_status);
                		TextView ffSend = (TextView) AbstractGoogleMapFragment.this.getView().findViewById(R.id.ff_sendloc);
                		TextView ffRecv = (TextView) AbstractGoogleMapFragment.this.getView().findViewById(R.id.ff_recvloc);
                		TextView nativeHeapAlloc = (TextView) AbstractGoogleMapFragment.this.getView().findViewById(R.id.native_heap_allocated);
                		TextView nativeHeapFree = (TextView) AbstractGoogleMapFragment.this.getView().findViewById(R.id.native_heap_free);
                		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                		
                		infoTitle.setText("Last Location Update: " +  sdf.format(loc.getTime()));
                		if (gpsRequestView != null)
                			gpsRequestView.setText("GPS Requested:" + requestedGps + "    Network Requested:" + requestedNetwork);
                		if (coordsView != null)
                			coordsView.setText("Lat/Lon: " + loc.getLatitude() + "," + loc.getLongitude());
                		if (acc_source != null)
                			acc_source.setText("Accuracy: " + loc.getAccuracy() + " Source: " + loc.getProvider());
                		if (ffView != null) {
	                		// Three states are shown: this device is sharing its location (with
	                		// received friends if any), it is only following friends, or neither.
	                		if (FriendFinderService.isRunning) {
                        		Log.d(TAG, "FF IS RUNNING DEBUG");
		                		if ( FriendFinderService.getLastLocationSent() != null && ffSend != null) {
		                    		Location ffLocation = FriendFinderService.getLastLocationSent();
		                    		Date sendDate = FriendFinderService.getTimeLastLocationSent();
		                    		String locationString = ffLocation.getLatitude() + "," + ffLocation.getLongitude();
		                    		ffSend.setText("Last Sent FF Location: " + locationString + " at " + sdf.format(sendDate));
		                		}
		                		if (ffManager.getFriends().size() > 0) {
			                		if (timeLastFriendsReceived != null && ffRecv != null) {
				                		ffView.setText("FF Status: Sharing Location, Receiving Friends");
			                    		ffRecv.setText("Last Received FF Location: " + sdf.format(timeLastFriendsReceived));
			                		}
		                		} else {
		                    		ffView.setText("FF Status: Sharing Location");
		                    		ffRecv.setText("");
		                		}
	                		} else if (ffManager.getFriends().size() > 0 && !FriendFinderService.isRunning){
	                    		Log.d(TAG, "FF IS NOT RUNNING, BUT STILL FOLLOWING FRIENDS DEBUG");
	                    		if (ffManager.getFriends().size() > 0) {
		                    		ffView.setText("FF Status: Receiving Friend data");
				                		if (timeLastFriendsReceived != null && ffRecv != null) {
					                		ffRecv.setText("Last Received FF Location: " + sdf.format(timeLastFriendsReceived));
				                		}
			                		ffSend.setText("");
	                    		}
                			} else {
                        		Log.d(TAG, "FF IS NOT RUNNING DEBUG");
	                    		ffView.setText("FF Status: Not Sharing, Not Receiving");
	                    		ffSend.setText("");
	                    		ffRecv.setText("");
	                		}
                		}
                		// Bytes become megabytes by dividing by 1048576; 52428800 bytes shows as
                		// 50.00. The Java heap figures below divide as longs first, so they show
                		// whole megabytes such as 50.00.
                		Double allocated  = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
                		Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
                		Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;
                		DecimalFormat df = new DecimalFormat();
                		df.setMaximumFractionDigits(2);
                		df.setMinimumFractionDigits(2);
                		System.gc();
                		System.gc();

                		if (nativeHeapAlloc != null) {
                			nativeHeapAlloc.setText("Native heap. used " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) ");
                		}
                		
                		if (nativeHeapFree != null) {
                			nativeHeapFree.setText("Memory used: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) + "MB free)");
                		}
                }
             }
          };    
	      if (getActivity() != null) {
	    	  getActivity().runOnUiThread(updateGpsInfo);
	      }
    }

   
    private void startPeriodicFriendLocationUpdates() {

        int updatePeriod = DEFAULT_MS_BETWEEN_FRIEND_UPDATES;
        String updateString = LibraryApplication.getAppDomainSetting(FRIEND_UPDATE_SECS_IEP);
        if (updateString != null && updateString.trim().length() > 0) {
            int secs = Integer.parseInt(updateString);
            updatePeriod = secs * 1000; 
        }

		if (friendUpdateTimer != null)
    		friendUpdateTimer.cancel();
    	friendUpdateTimer = new Timer();
    	friendUpdateTimer.schedule(new FriendLocationUpdaterTask(),0, updatePeriod);
	}

	public int getMapID() {
		return mapID;
	}

    /**
     * Runs on the Timer thread: it fetches friends, stamps the receive time and posts the redraw
     * to the UI thread. It stops its own timer when the activity is gone or the friend list is
     * empty; the next resumeMap starts a new one.
     */
    private class FriendLocationUpdaterTask extends TimerTask {
		@Override
		public void run() {
			Log.d(TAG,"running friend finder updater");
            ffManager.updateFriends();
            timeLastFriendsReceived = new Date();
            final List<Friend> friends = ffManager.getFriends();

            if (getActivity() == null) {
            	friendUpdateTimer.cancel();
            	return;
            }
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                	if (friendMarkers != null) {
                		friendMarkers.redrawFriends(friends);
                	}
                }
          	}); 
            if (friends.size() == 0) {
            	friendUpdateTimer.cancel();
            }
		}
    }
    
	/**
	 * Needs locationMarkers to exist already. The marker is keyed by the location's item id, so a
	 * click on it can be resolved to that id.
	 */
	private Marker setupLocation(AmpLocation location) {
		Marker marker = locationMarkers.addMarker(location.getName(), location.getItemId(), new LatLng(location.getLatitude(), location.getLongitude()));
		return marker;
	}
	
	protected void setupLandmark() {
		// Creates a default-pin marker set when none exists. The camera is centered on the
		// landmark at its current zoom, and the info window opens after a delay unless text
		// directions are showing.
		if (locationMarkers == null) {
			locationMarkers = new LocationMarkers(this, defaultLocationMarker.getBitmap());
		}
        AmpLocation landmarkPoint = getAmpLocationForLocId(landmarkId);
    	if (landmarkPoint != null) {
    		mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(landmarkPoint.getLatitude(), landmarkPoint.getLongitude())));
        	final Marker item = setupLocation(landmarkPoint);
        	if (!viewingTextDirections) {
        		markLocationAfterDelay(item);
        	}
    	}
	}

	private AmpLocation getAmpLocationForLocId(int itemId) {
		AmpLocation loc = LocationInfoManager.getLocationForItem(itemId);
		return loc;
	}
	
	/**
	 * The Handler is bound to the calling thread's looper; callers here run on the UI thread. The
	 * one-second delay runs after the camera move issued just before it.
	 */
	private void markLocationAfterDelay(final Marker item) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (locationMarkers != null) {
            		item.showInfoWindow();
            	}
				
			}
		}, 1000);
	}
	
	private void markCenter() {
		// Replaces locationMarkers with a green-dot set and pins the current camera target, titled
		// with the centerName argument.
		BitmapDrawable drawable1 = (BitmapDrawable)getResources().getDrawable(R.drawable.com_green_dot);
		locationMarkers = new LocationMarkers(this, drawable1.getBitmap());
		String centerName = getArguments().getString("centerName");
    	locationMarkers.addMarker(centerName, mMap.getCameraPosition().target);
	}
	
	/**
	 * Options Menu Items
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu, com.actionbarsherlock.view.MenuInflater)
	 */
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// SearchableMap defaults to "true". The database is locked around the read and unlocked in
		// finally, even if the read throws.
		searchable = false;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			searchable = Boolean.parseBoolean(database.getItemExtraProperty(mapID, "SearchableMap", "true"));
		} finally {
			database.unlock();
		}
		if (searchable) {
			// Any existing search item is removed before the search menu is inflated, so the menu
			// does not end up with two of them.
			menu.removeItem(R.id.search);
			
			inflater.inflate(R.menu.search_menu, menu);
			SearchManager searchManager =
				   (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView =
			        (SearchView) menu.findItem(R.id.search).getActionView();
			searchView.setSubmitButtonEnabled(true);
			searchView.setSearchableInfo(
			        searchManager.getSearchableInfo(getActivity().getComponentName()));
			
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					Log.d(TAG, "text submit");
					Intent searchIntent = new Intent(getActivity(), LocationsActivity.class);
					searchIntent.putExtra("nearMe", false);
					searchIntent.putExtra("mapId", mapID);
			    	searchIntent.putExtra("currLocation", getMyLocation());
					searchIntent.putExtra("query", query);
					startActivity(searchIntent);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
				
			});

		} else {
			super.onCreateOptionsMenu(menu, inflater);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem itemId) {
		boolean result = true;
		
		// Only NEAR_ME is handled. The map name, id and coordinates are added only when a fix
		// exists; without one the activity still opens with just the nearMe flag. False is
		// returned for other items so other handlers can take them.
		switch (itemId.getItemId()) {
		case NEAR_ME:
			FlurryManager.nearMePressed();
			Intent nearMeIntent = new Intent().setClass(getActivity(), LocationsActivity.class);
	    	nearMeIntent.putExtra("nearMe", true);
	    	if (currLocation != null) {
	    		nearMeIntent.putExtra("Name", getArguments().getString("Name"));
		    	nearMeIntent.putExtra("mapId", mapID);
		    	nearMeIntent.putExtra("nearMeLat", currLocation.getLatitude());
		    	nearMeIntent.putExtra("nearMeLon", currLocation.getLongitude());
	    	}
	    	startActivity(nearMeIntent);
			break;
		default:
			result = false;
		}
		return result;
	}
	

	
	/**
	 * Does nothing outside connected mode. Otherwise it clears the previous line, makes sure a
	 * marker set exists, fills the duration text, toggle and step list, draws the route and
	 * destination pin, and fits the camera to the start and end points with 5 px of padding.
	 */
	public void handleDirectionsUI(Track directionsTrack, String destinationName, int directionType) {

		if (connectionService.isConnectedMode()) {
			if (directionsPolyline != null) {
				directionsPolyline.clearDirectionsLines();
			}
			if (locationMarkers == null) {
				if (mapPinPath != null && !mapPinPath.equals("")) {
					int mapPinMaxDimen = SettingsManager.getIntegerSetting(mapID, "mappinmaxdimension", LocationsOverlay.MAP_PIN_DEFAULT_WIDTH);
					// The image name is the text after the last slash: "/pins/red.png" gives
					// "red.png".
					String name = mapPinPath.substring(mapPinPath.lastIndexOf("/")+1);
					Drawable pin = ImageFinder.getDrawable(name, mapPinPath, mapPinMaxDimen);
	    			BitmapDrawable directionsMarker = (BitmapDrawable) LocationInfoManager.getCustomMapMarker(mapID, pin, mapPinMaxDimen);
	    			locationMarkers = new LocationMarkers(this, directionsMarker.getBitmap());
				} else {
					// default marker
					locationMarkers = new LocationMarkers(this, defaultLocationMarker.getBitmap());
				}
			}
			setupWalkingDurationTextView(directionsTrack.getDurationString(),directionType);
			setupWalkingListToggle();
			populateDirectionsList(directionsTrack,"Current Location", destinationName,directionType);
			/**
			 * Set up directions line
			 */
			Log.d(TAG, "adding directions overlay");
	    	directionsPolyline = new DirectionsPolyline(mMap, directionsTrack);
			directionsPolyline.drawLine();
			locationMarkers.addMarker(destinationName, directionsTrack.getEndPoint().getLatLng());
			LatLng startPoint = directionsTrack.getStartPoint().getLatLng();
			LatLng endPoint = directionsTrack.getEndPoint().getLatLng();
			LatLngBounds bounds = new LatLngBounds.Builder().include(startPoint).include(endPoint).build();
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));
		}
		
	}

	/**
	 * Only the most recent route is held here; each draw path clears the previous line first.
	 */
	protected volatile DirectionsPolyline directionsPolyline;
	
	@Override
	public void finishedLoading() {
		haveAllDirections = true;
		if (waitingToStart) {
			if(loadingDirDialog != null) {
				loadingDirDialog.dismiss();
			}
			startTour();
		}
	}
		
	/**
	 * True only for a nonzero map id whose setting is "hybrid" or "satellite", ignoring case.
	 * "standard" or an empty value gives false.
	 */
	private static boolean getSatelliteModeSetting(int mapId) {
		if(mapId != 0) {
			String mapModeSetting = SettingsManager.getStringSetting(mapId, SATELLITE_MODE_SETTING, "");
			if(mapModeSetting.equalsIgnoreCase(MAP_MODE_HYBRID) || mapModeSetting.equalsIgnoreCase(MAP_MODE_SATELLITE)) {
				return true;
			}
		}
		return false;
	}
	
	protected void setupWalkingDirections(int destinationId) {
		// The connection check shows its own alert when the operation is refused. Directions run
		// from the last fix to the landmark; with no fix, only a log line is written.
		boolean allow = connectionService.isOperationAllowedAndShowAlert(getActivity(), "Loading Walking Directions");
		if (allow) {
    		final AmpLocation landmarkPoint = LocationInfoManager.getLocationForItem(landmarkId);
    		Location currentLocation = lm.getLastLocation();
    		if (currentLocation == null) {
    			Log.d(TAG, "unable to get a fix on your location");
    		} else {
    			// The coordinates are narrowed to float by the AmpLocation constructor.
    			AmpLocation currAmpLoc = new AmpLocation("My Location", (float)currentLocation.getLatitude(), (float)currentLocation.getLongitude(),0);
	    		Track walkingTrack = DirectionsService.getWalkingDirections(this, currAmpLoc, landmarkPoint);
	    		setupWalkingDurationTextView(walkingTrack.getDurationString(),DIRECTIONS_MODE_WALKING); 
	    		setupWalkingListToggle();
	    		populateDirectionsList(walkingTrack,"Current Location", landmarkPoint.getName(),DIRECTIONS_MODE_WALKING);

	        	// The route line is drawn only when TourService holds a direction type other than
	        	// -1.
	        	if (TourService.getDirectionType() != -1) {
		    		directionsPolyline = new DirectionsPolyline(mMap, walkingTrack);
		    		directionsPolyline.drawLine();
	        	}
    		}

		}
	}
	
	private static final int DIRECTIONS_MODE_WALKING = 1;
	
	private static final int DIRECTIONS_MODE_BIKING = 2;
	
	private static final int DIRECTIONS_MODE_DRIVING = 3;
	
	/**
	 * Shows the map/list toggle bar, tinted 20% darker than the tour background color when one is
	 * set. The radio group appears only when a direction type is set. The map choice redraws the
	 * landmark and hides the list; the list choice shows it and hides the duration text.
	 */
	protected void setupWalkingListToggle() {
        final ListView directionsList = (ListView) getView().findViewById(R.id.directions_list);
        final TextView textView = (TextView) getView().findViewById(R.id.walking_dir_text);
        
        LinearLayout toggleLayout = (LinearLayout) getView().findViewById(R.id.directions_toggle_layout);
        if (toggleLayout != null) {
        	if (tourColors != null && !tourColors[0].equals("")) {
    			int bgColor = ColorService.getColorInt(tourColors[0]);
    			int darkerBg = getHSV(bgColor);
        		toggleLayout.setBackgroundColor(darkerBg);
    		}
			toggleLayout.setVisibility(View.VISIBLE);
        }
        
        final RadioGroup directionsToggle = (RadioGroup) getView().findViewById(R.id.directions_group);
        if (directionType != -1) {
        	directionsToggle.setVisibility(View.VISIBLE);
        } else {
        	directionsToggle.setVisibility(View.GONE);
        }
        directionsToggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.mapToggle) {
					viewingTextDirections = false;
	        		setupLandmark();
	        		directionsList.setVisibility(View.GONE);
	        		// Tours keep the duration text hidden, because their stop text lives in the
	        		// tour info bar.
	        		if(!isTour)
	        			textView.setVisibility(View.VISIBLE);
				} else {
					viewingTextDirections = true;
	        		directionsList.setVisibility(View.VISIBLE);
	        		textView.setVisibility(View.GONE);
				}
				
			}
		});
	}
	
	protected void populateDirectionsList(Track walkingTrack,String originText, String destinationText,int directionsMode) {
        final ListView directionsList = (ListView) getView().findViewById(R.id.directions_list);
        DirectionsMenuAdapter dirAdapter = new DirectionsMenuAdapter(getActivity(), walkingTrack, originText, destinationText,directionsMode);
        directionsList.setAdapter(dirAdapter);
	}
	
	/**
	 * An empty duration gives an empty string. Otherwise the mode word is "bike ride", "walk" or
	 * "drive", or "none" for -1 or any other mode. For example, "12 mins" with walking formats
	 * directions_duration_string with "12 mins" and "walk".
	 */
	private String getDurationString(String durationText, int directionsMode) {
		String durationString = "";
		String mode="none";
		if (!durationText.equals("")) {
			if (directionsMode == DIRECTIONS_MODE_BIKING) {
				mode = "bike ride";
			} else if (directionsMode == DIRECTIONS_MODE_WALKING) {
				mode = "walk";
			} else if (directionsMode == DIRECTIONS_MODE_DRIVING) {
				mode = "drive";
			}
			durationString = String.format(getString(R.string.directions_duration_string),durationText,mode);
		}
		return durationString;
	}
	
	/**
	 * The duration text is made visible only while the map, not the text list, is showing.
	 */
	private void setupWalkingDurationTextView(String durationText, int directionsMode) {
        View textView = getView().findViewById(R.id.walking_dir_text);
        if (textView != null) {
        	((TextView)textView).setText(getDurationString(durationText,directionsMode));
        	if (!viewingTextDirections) {
        		textView.setVisibility(View.VISIBLE);
        	}
        }
	}
	
	/**
	 * Clears the old line and every marker, then draws the leg between two stops. The step list
	 * and polyline are drawn only when TourService has current directions, a next stop exists and
	 * the type is not -1. Both stops get pins, the camera fits them with 100 dp of padding, and
	 * the bar text names the leg, bold duration first when directions apply.
	 */
	private void setupDirections(AmpLocation loc1, AmpLocation loc2) {
		
		if (directionsPolyline != null) {
			directionsPolyline.clearDirectionsLines();
		}
		locationMarkers.removeMarkers();
		Track currentDirection = TourService.getCurrentDirections();
		if (currentDirection != null && loc2 != null && directionType != -1) {
			populateDirectionsList(currentDirection,loc1.getName(),loc2.getName(),directionType);
			Log.d(TAG, "setting up currentDirection. is it null?" + (currentDirection == null));
			directionsPolyline = new DirectionsPolyline(mMap, currentDirection);
			directionsPolyline.drawLine();
		}
		if (loc1 != null && loc2 != null) {
			LatLng gp1 = new LatLng(loc1.getLatitude(), loc1.getLongitude());
			LatLng gp2 = new LatLng(loc2.getLatitude(), loc2.getLongitude());
			locationMarkers.addMarker(loc1.getName(), loc1.getItemId(), gp1);
			Marker secondMarker = locationMarkers.addMarker(loc2.getName(), loc2.getItemId(), gp2);
			
			LatLngBounds bounds = new LatLngBounds.Builder().include(gp1).include(gp2).build();
			int padding = (int) PxConverter.convertDpToPixel(100);
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
			secondMarker.showInfoWindow();
			
			TextView tourText = (TextView) getView().findViewById(R.id.tour_info_text);
			if (currentDirection != null) {
				String text = "";
				if (directionType != -1) {
					String durText = getDurationString(currentDirection.getDurationString(),directionType);
					text += "<b>" + durText + "</b><br/>";
					text += loc1.getName() + " to " + loc2.getName();
					tourText.setText(Html.fromHtml(text));
				} else {
					text += "<br/>" + loc1.getName() + " to " + loc2.getName();
					tourText.setText(Html.fromHtml(text));
					Log.d(TAG,"tour text: " + text);
				}
			}
		}
		
	}

	/**
	 * ALL_TOUR_LOCATION_PX_PADDING pads the whole-tour view in loadTourLocations; it is converted
	 * from dp before use.
	 */
	private static final float TOUR_LOCATION_PX_PADDING = 100;
	private static final float ALL_TOUR_LOCATION_PX_PADDING = 50;
	
	private void setupTour() {
		// A refused connection closes the whole activity. Otherwise the colors and direction type
		// are set and pushed to TourService before it is restarted and filled with stops.
		// haveAllDirections is reset so Start waits for finishedLoading. The StartTour argument
		// presses Start automatically.
		boolean allow = connectionService.isOperationAllowedAndShowAlert(getActivity(), "Loading tours");
		if (!allow) {
			getActivity().finish();
		} else {
			Bundle arguments = getArguments();
			boolean startTour = arguments.getBoolean("StartTour", false);
			if (tourColors == null) {
				tourColors = getTourColors();
			}
			if (!tourColors[0].equals("")) {
				int bgColor = ColorService.getColorInt(tourColors[0]);
				int darkerBg = getHSV(bgColor);
				LinearLayout tourBar = (LinearLayout) getActivity().findViewById(R.id.tour_bar);
				tourBar.setBackgroundColor(darkerBg);
				LinearLayout dualTourBar = (LinearLayout) getActivity().findViewById(R.id.dual_tour_bars);
				dualTourBar.setBackgroundColor(darkerBg);
			}
			getDirectionType();
			TourService.setDirectionType(directionType);
			Log.d(TAG, "Directions Type: " + directionType);
			setupStartButton();
			haveAllDirections = false;
			waitingToStart = false;
			TourService.restartTour();
	    	loadTourLocations();
	    	if (startTour) {
	    		handleStartButton();
	    	}
		}
	}
	
	private void loadTourLocations() {
		// The extremes start inverted, so the first stop sets both ends of each range. Stops at
		// 40,-75 and 41,-74 give the box 40,-75 to 41,-74. With no stops, the box runs from
		// -90,-180 to 90,180.
		double minLatitude = MAX_LATITUDE;
		double maxLatitude = MIN_LATITUDE;
		double minLongitude = MAX_LONGITUDE;
		double maxLongitude = MIN_LONGITUDE;
		List<Item> tourItems;
		BitmapDrawable tourMarker = null;
		// tourMarker is created only when the marker set is created in this same call. On a later
		// call, stops without their own pin use the default marker.
		if (locationMarkers == null) {
			if (mapPinPath != null && !mapPinPath.equals("")) {
				int mapPinMaxDimen = SettingsManager.getIntegerSetting(mapID, "mappinmaxdimension", LocationsOverlay.MAP_PIN_DEFAULT_WIDTH);
				String name = mapPinPath.substring(mapPinPath.lastIndexOf("/")+1);
				Drawable pin = ImageFinder.getDrawable(name, mapPinPath, mapPinMaxDimen);
    			tourMarker = (BitmapDrawable) LocationInfoManager.getCustomMapMarker(mapID, pin, mapPinMaxDimen);
    			locationMarkers = new LocationMarkers(this, tourMarker.getBitmap());
			} else {
				// default marker
				locationMarkers = new LocationMarkers(this, defaultLocationMarker.getBitmap());
			}
		}
    	if (isCustomTour) {
    		tourItems = TourManager.getCustomTourItems();
    	} else {
	    	tourItems = ItemManager.getMenuItems(tourId);
    	}
    	for (Item item : tourItems) {
    		AmpLocation loc = getAmpLocationForLocId(item.getId());
    		// Every tour item must resolve to a location; the loop reads coordinates with no null
    		// check.
    		double lat = loc.getLatitude();
    		double lon = loc.getLongitude();
    		if (lat < minLatitude) minLatitude = lat;
    		if (lat > maxLatitude) maxLatitude = lat;
    		if (lon < minLongitude) minLongitude = lon;
    		if (lon > maxLongitude) maxLongitude = lon;
    		TourService.addTourLocation(loc);
    		// Pin choice per stop: the item's own MapPinPath, then the tour pin, then the default.
    		// Only the first two branches open the info window of the stop named by the
    		// SocialTourItemId argument.
    		if (!(SettingsManager.getStringSetting(item.getId(), "MapPinPath", "").equals(""))) {
    			BitmapDrawable customMarker = (BitmapDrawable) LocationInfoManager.getCustomMapMarker(item.getId(), defaultLocationMarker);
    			Marker marker = locationMarkers.addMarker(loc.getName(), loc.getItemId(), new LatLng(loc.getLatitude(), loc.getLongitude()), BitmapDescriptorFactory.fromBitmap(customMarker.getBitmap()));
				if (item.getId() == getArguments().getInt("SocialTourItemId", -1)) {
					marker.showInfoWindow();
				}
    		} else if (mapPinPath != null && !mapPinPath.equals("") && tourMarker != null) {
    			Marker marker = locationMarkers.addMarker(loc.getName(), loc.getItemId(), new LatLng(loc.getLatitude(), loc.getLongitude()), BitmapDescriptorFactory.fromBitmap(tourMarker.getBitmap()));
				if (item.getId() == getArguments().getInt("SocialTourItemId", -1)) {
					marker.showInfoWindow();
				}
    		}
    		else {
    			setupLocation(loc);
    		}

    	}
    	// Called after every stop has been added to TourService.
    	TourService.setupTour(this);
    	LatLngBounds bounds = (new LatLngBounds.Builder())
    		    .include(new LatLng(maxLatitude, maxLongitude))              
    		    .include(new LatLng(minLatitude, minLongitude))     
    		    .build();
    	// The camera fits all stops with 50 dp of padding.
    	mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) PxConverter.convertDpToPixel(ALL_TOUR_LOCATION_PX_PADDING)));
	}
    
	/**
	 * Geographic limits used to seed the inverted bounding box in loadTourLocations.
	 */
	private int MAX_LATITUDE = 90;
	private int MIN_LATITUDE = -90;
	private int MAX_LONGITUDE = 180;
	private int MIN_LONGITUDE = -180;

	private void setupStartButton() {
		// The Start button exists only in the tour layout. It gets a gradient from a 20% darker
		// shade to the tour color, or dark gray to a darkened tour_bar_color when no color is set.
		View tourView = getActivity().findViewById(R.id.start_button);
		
		if (tourView != null) {
			Button button = (Button) tourView;
			if (!tourColors[0].equals("")) {
    			int bgColor = ColorService.getColorInt(tourColors[0]);
    			int darkerBg = getHSV(bgColor);
        		GradientDrawable gd = getGradientDrawable(darkerBg, bgColor);
    			button.setBackgroundDrawable(gd);
			} else {
    			int darkerBg = getHSV(getResources().getColor(R.color.tour_bar_color));
    			GradientDrawable gd = new GradientDrawable( 
        	   		 	      GradientDrawable.Orientation.TOP_BOTTOM, 
        	   		 	      new int[] {ColorService.getColorInt("105,105,105,1"),darkerBg});
        	   		 	    gd.setCornerRadius(3f);
        	   		 	    gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
        	   		button.setBackgroundDrawable(gd);
			}
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleStartButton();
				}
			});
		}
	}

	private void handleStartButton() {
		// Starts at once when directions are ready; otherwise it shows a progress dialog and lets
		// finishedLoading start the tour.
		if (haveAllDirections) {
			startTour();
		} else {
			waitingToStart = true;
			loadingDirDialog = new ProgressDialog(getActivity());
			loadingDirDialog.setMessage("Loading Directions");
			loadingDirDialog.show();
		}
	}

	private String[] getTourColors() {
		// Also stores the array in the field. Only the background entry is replaced by "" when
		// missing, because callers test tourColors[0] alone.
		tourColors = new String[2];
		tourColors[0] = LibraryApplication.getAppDomainSetting("tourcontentbackgroundcolor");
		tourColors[1] = LibraryApplication.getAppDomainSetting("tourcontenttextcolor");
		if (tourColors[0] == null) tourColors[0] = "";
		return tourColors;
	}

	private GradientDrawable getGradientDrawable(int color1, int color2) {
		GradientDrawable gd = new GradientDrawable( 
       	   		 	      GradientDrawable.Orientation.TOP_BOTTOM, 
       	   		 	      new int[] {color1, color2});
    		 	    gd.setCornerRadius(3f);
    		 	    gd.setStroke(1, color2);
		return gd;
	}

	/**
	 * Scales the HSV value by 0.8 to darken the color by 20%. Pure red FF0000 becomes CC0000.
	 */
	private int getHSV(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		int darkerBg = Color.HSVToColor(hsv);
		return darkerBg;
	}
	
	private void getDirectionType() {
		// Defaults to walking when the tour has no setting. An unknown value gives -1, meaning no
		// directions.
		String setting = SettingsManager.getStringSetting(tourId, "tourdirectionstype", "walking");
		if (setting.equals("walking")) {
			directionType = DIRECTIONS_MODE_WALKING;
		} else if (setting.equals("biking")) {
			directionType = DIRECTIONS_MODE_BIKING;
		} else if (setting.equals("driving")) {
			directionType = DIRECTIONS_MODE_DRIVING;
		} else {
			directionType = -1;
		}
	}
	
	/**
	 * Shows the tour starting point and sets up the previous and next tour buttons.
	 */
	private void startTour() {
		showTourStart();
		ImageButton prevButton = (ImageButton) getView().findViewById(R.id.prev_tour_button);
		ImageButton nextButton = (ImageButton) getView().findViewById(R.id.next_tour_button);
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0]);
			int darkerBg = getHSV(bgColor);
    		GradientDrawable gd = getGradientDrawable(bgColor,darkerBg);
    		prevButton.setBackgroundDrawable(gd);
    		nextButton.setBackgroundDrawable(gd);
		}
		setupPrevTourButton(prevButton, nextButton);
		setupNextTourButton(prevButton, nextButton);
		// The tour starts at its first point, so there is nothing to go back to yet.
		prevButton.setEnabled(false);
		setupWalkingListToggle();
	}

	private void showTourStart() {
		// Resets the screen to the tour's starting point: hides the step list, selects the map
		// toggle, hides the direction choices, and clears the line and every marker.
		Button tourView = (Button) getView().findViewById(R.id.start_button);
		LinearLayout tourLayout = (LinearLayout) getView().findViewById(R.id.tour_info_layout);
		TextView tourText = (TextView) getView().findViewById(R.id.tour_info_text);
		ImageButton button = (ImageButton) getView().findViewById(R.id.prev_tour_button);
        final ListView directionsList = (ListView) getView().findViewById(R.id.directions_list);
        directionsList.setVisibility(View.GONE);
        RadioGroup directionsGroup = (RadioGroup) getView().findViewById(R.id.directions_group);
        SegmentedControlButton mapToggle = (SegmentedControlButton)getView().findViewById(R.id.mapToggle);
        mapToggle.setChecked(true);
        directionsGroup.setVisibility(View.INVISIBLE);
        if (directionsPolyline != null) {
        	directionsPolyline.clearDirectionsLines();
        }
        if (locationMarkers != null) {
            Log.d(TAG, "removing markers");
        	locationMarkers.removeMarkers();
        	mapView.invalidate();
        }
        AmpLocation start;
        // A tour-stop entry starts at its landmark, and the TourPosition argument moves
        // TourService's index to it when given. Otherwise TourService supplies the start.
        if (isTourLocation) {
        	start = getAmpLocationForLocId(landmarkId);
	        int tourPosition = getArguments().getInt("TourPosition", -1);
	        if (tourPosition != -1) {
	        	TourService.setIndexInTour(tourPosition);
	        }
        } else {
    		start = TourService.getTourStart();
        }
		if (start != null) {
			LatLng gp = new LatLng(start.getLatitude(), start.getLongitude());
			Marker marker = locationMarkers.addMarker(start.getName(), start.getItemId(), gp);
			marker.showInfoWindow();
			mMap.moveCamera(CameraUpdateFactory.newLatLng(gp));
			tourView.setVisibility(View.GONE);
			if (tourText != null && tourLayout != null) {
				// tourStarted is set only when the info bar exists. Without it, mapLoaded on a
				// retained instance would run setupTour again.
				tourStarted = true;
				String text = "<b>Starting Point</b>" +
						"<br/><br/>" + start.getName();
				tourText.setText(Html.fromHtml(text));
				tourLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Restores the current step after the view is rebuilt: the start view when no stop is current,
	 * otherwise the leg to the next stop.
	 */
	private void drawCurrentTourPins() {
    	AmpLocation nextLocation = TourService.getNextTourLocation();
    	AmpLocation currLocation = TourService.getCurrentTourLocation();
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
	
	private void setupNextTourButton(final ImageButton prevButton, final ImageButton nextButton) {
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0]);
			int darkerBg = getHSV(bgColor);
    		GradientDrawable gd = getGradientDrawable(bgColor,darkerBg);
    		nextButton.setBackgroundDrawable(gd);
    		prevButton.setBackgroundDrawable(gd);
		} else {
			int darkerBg = getHSV(getResources().getColor(R.color.tour_bar_color));
			GradientDrawable gd = new GradientDrawable( 
		   		 	      GradientDrawable.Orientation.TOP_BOTTOM, 
		   		 	      new int[] {ColorService.getColorInt("105,105,105,1"),darkerBg});
		   		 	    gd.setCornerRadius(3f);
		   		 	    gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
		   		nextButton.setBackgroundDrawable(gd);
		   		prevButton.setBackgroundDrawable(gd);
		}
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Advances first, then draws the leg from the new current stop to the one after
				// it. Next is disabled at the last leg, and Previous is enabled again.
				TourService.incrementIndexInTour();
				RadioGroup directionsGroup = (RadioGroup) getView().findViewById(R.id.directions_group);
				if (directionType != -1) {
					directionsGroup.setVisibility(View.VISIBLE);
				} else {
					directionsGroup.setVisibility(View.GONE);
				}
				prevButton.setEnabled(true);
				setupDirections(TourService.getCurrentTourLocation(), TourService.getNextTourLocation());
				if (TourService.isLastDirection()) {
					nextButton.setEnabled(false);
				}
			}
		});
	}
	
	private void setupPrevTourButton(final ImageButton prevButton, final ImageButton nextButton) {
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0]);
			int darkerBg = getHSV(bgColor);
    		GradientDrawable gd = getGradientDrawable(bgColor,darkerBg);
    		nextButton.setBackgroundDrawable(gd);
		} else {
			int darkerBg = getHSV(getResources().getColor(R.color.tour_bar_color));
			GradientDrawable gd = new GradientDrawable( 
		   		 	      GradientDrawable.Orientation.TOP_BOTTOM, 
		   		 	      new int[] {ColorService.getColorInt("105,105,105,1"),darkerBg});
		   		 	    gd.setCornerRadius(3f);
		   		 	    gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
		   		nextButton.setBackgroundDrawable(gd);
		}
		// Re-enables Next. At the first stop it sets the index to -1 and returns to the start
		// view; otherwise it steps back and draws the leg from the previous stop to the current
		// one.
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RadioGroup directionsGroup = (RadioGroup) getView().findViewById(R.id.directions_group);
				if (directionType != -1) {
					directionsGroup.setVisibility(View.VISIBLE);
				} else {
					directionsGroup.setVisibility(View.GONE);
				}
				nextButton.setEnabled(true);
				AmpLocation prevLocation = TourService.getPreviousTourLocation();
				AmpLocation currLocation = TourService.getCurrentTourLocation();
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

	private static final String FRIEND_UPDATE_SECS_IEP = "FriendFinderUpdateInterval";
	/**
	 * Eight seconds, used when no FriendFinderUpdateInterval setting exists.
	 */
	private static final int DEFAULT_MS_BETWEEN_FRIEND_UPDATES = 8 * 1000;
	protected int maxZoom;
	protected int minZoom;
	public static final int GOOGLE_MAPS_MAX_ZOOM_LEVEL = 21;
	public static final int DEFAULT_INITIAL_ZOOM = 13;

	public void setInitialZoomLevel(int zoomLevel) {
		// Caps at 21 and turns negative values into 13. For example, 25 gives 21 and -1 gives 13;
		// 0 is kept as it is.
		Log.d(TAG, "trying to set initial zoom:" + zoomLevel);
		if (zoomLevel > GOOGLE_MAPS_MAX_ZOOM_LEVEL) {
			zoomLevel = GOOGLE_MAPS_MAX_ZOOM_LEVEL;
		} else if (zoomLevel < 0) {
			zoomLevel = DEFAULT_INITIAL_ZOOM;
		}
		Log.d(TAG, "setting initial zoom:" + zoomLevel);
		this.initialZoomLevel = zoomLevel;
	}
	
	public int getInitialZoomLevel() {
		return initialZoomLevel;
	}
	
	public static final int MAX_ZOOM_LEVEL_OFFSET = 5;

	public void setInitialZoomOffset(int offsetAmt) {
		// Clamps to the range -5 to 5: 8 gives 5 and -7 gives -5. setupInitialZoom uses only
		// positive offsets.
		if (offsetAmt > MAX_ZOOM_LEVEL_OFFSET) {
			offsetAmt = MAX_ZOOM_LEVEL_OFFSET;
		} else if (offsetAmt < -MAX_ZOOM_LEVEL_OFFSET) {
			offsetAmt = -MAX_ZOOM_LEVEL_OFFSET;
		}
		this.initialZoomOffset = offsetAmt;
	}
	
	private void setupNearMe() {
    	// Runs once per instance, because finishedNearMeUpdate sets haveNearMe. The search uses
    	// the last fix, which may be the 0,0 "none" location, and the camera zooms to level 10 on
    	// it.
    	if (!isHaveNearMe()) {
	    	NearMeTask nearMeTask = new NearMeTask(this, mapID, mapPinPath);
	    	Location myLocation = getMyLocation();
	    	nearMeTask.execute(myLocation);
	    	LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
	    	mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));

    	}
	}
	
	@Override
	public int getNearMeRadius() {
		return nearMeRadius;
	}
	public boolean isHaveNearMe() {
		return haveNearMe;
	}
	public void setHaveNearMe(boolean haveNearMe) {
		this.haveNearMe = haveNearMe;
	}
	public static final String SATELLITE_MODE_SETTING = "InitialMapSelection";
	public static final String MAP_MODE_SATELLITE = "satellite";
	public static final String MAP_MODE_STANDARD = "standard";
	public static final String MAP_MODE_HYBRID = "hybrid";
	public static final String IEP_DISPLAY_GPS_INFO = "displaygpsinfo";
    public static final int DEFAULT_SLIDER_ICON_HEIGHT = 48;
	public static final String IEP_INITIAL_ZOOM_LEVEL = "mapinitialzoomlevel";
	public static final String IEP_INITIAL_ZOOM_OFFSET = "mapinitialzoomoffset";

	/**
	 * needed to implement SliderMenuMap interface
	 * @return the view for the slider menu
	 */
	@Override
	public View getSliderMenuView() {
		return getView().findViewById(R.id.slider_import);
	}

	@Override
	public void showLocationsForSliderItem(int sliderItemId) {
		// Unknown ids, or calls made before setupSliderItemOverlays, are ignored.
		if (sliderItemMarkers != null && sliderItemMarkers.get(sliderItemId) != null) {
		    LocationMarkers markers = sliderItemMarkers.get(sliderItemId);
		    markers.setAllVisible();
		}
	}
	
	@Override
	public void showAllSliderLocations() {
		if (sliderItemMarkers != null  && sliderItemMarkers.size() > 0) {
			for (LocationMarkers markers : sliderItemMarkers.values()) {
				markers.setAllVisible();
			} 
		}
	}

	@Override
	public void hideLocationsForSliderItem(int sliderItemId) {
		if (sliderItemMarkers != null && sliderItemMarkers.get(sliderItemId) != null) {
		    LocationMarkers markers = sliderItemMarkers.get(sliderItemId);
		    markers.setAllInvisible();
		}
	}
	
	/**
	 * Gets the list of slider menu items, or initializes the slider menu with
	 * the defaults if not set
	 */
	@Override
	public List<LocationInfoManager.SliderItem> getSliderItems() {
		// Built once and cached. is_pbn builds use the advanced map id; other builds use this
		// map's id filtered by displayedcategories.
		if (sliderItems == null) {
			if (getActivity().getResources().getBoolean(R.bool.is_pbn)) {
				sliderItems = LocationInfoManager.getPbnSliderMenuForMap(LocationInfoManager.getAdvancedMapId(), 
						defaultLocationMarker, mapPinWidth);
			} else {
				sliderItems = LocationInfoManager.getSliderMenuForMap(mapID, getDisplayCategories(), 
						defaultLocationMarker, mapPinWidth, getSliderIconHeight(), getActivity());
			}
		}
		return sliderItems;
	}

	private List<String> getDisplayCategories() {
		List<String> displayedCategories;
		String categories = getArguments().getString("displayedcategories");
		if (categories == null) {
			displayedCategories = null;
		} else {
			// Splits on commas with any following whitespace: "Food, Parks,Shops" gives Food,
			// Parks and Shops. Without the argument, null is passed on.
			String[] cats = categories.split(",\\s*");
			displayedCategories = Arrays.asList(cats);
		}
		
		return displayedCategories;
	}
	
	public int getSliderIconHeight() {
		// Read from SliderMenuIconSize (default 48), converted from dp to pixels once, then
		// reused.
		if (sliderIconHeight <= 0) {
			sliderIconHeight = SettingsManager.getIntegerSetting(mapID, "SliderMenuIconSize", DEFAULT_SLIDER_ICON_HEIGHT);
			sliderIconHeight = (int) PxConverter.convertDpToPixel(sliderIconHeight);
		}
		return sliderIconHeight;
	}

	/**
	 * Creates the location markers for every slider item that has locations,
	 * keyed by the slider item id.
	 */
	@Override
	public void setupSliderItemOverlays() {
	    // Slider items that are null or have no locations get no entry. A repeated id replaces the
	    // earlier marker set in the map.
	    if (sliderItemMarkers == null)
	    	sliderItemMarkers = new HashMap<Integer, LocationMarkers> ();
	    
		if (sliderItems != null && sliderItems.size() > 0) {
			
			for (LocationInfoManager.SliderItem item : sliderItems) {
				if (item != null) {
					List<AmpLocation> locations = item.getLocations();
					if (locations != null && locations.size() > 0) {
					    Bitmap marker = ((BitmapDrawable) item.getMarker()).getBitmap();
					    LocationMarkers markers = new LocationMarkers(this, marker);
					    markers.addMarkers(locations, false);
						sliderItemMarkers.put(item.getId(), markers);
					}
				}
			}

		}
	}

	@Override
	public int getMapId() {
		return mapID;
	}

	public boolean isMapInitialized() {
		return mapInitialized;
	}

	@Override
	public Activity getMapActivity() {
		return getActivity();
	}
	  //converts a GeoPoint to a LatLng
	  public static LatLng fromGeoPoint(GeoPoint gp)
	  {
	    final double latitude = (gp.getLatitudeE6()) / 1E6;
	    final double longitude = (gp.getLongitudeE6()) / 1E6;
	    return new LatLng(latitude, longitude);
	  }
	
	@Override
	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public void finishedNearMeUpdate(LocationMarkers locMarkers) {
		setHaveNearMe(true);
		locationMarkers = locMarkers;
	}

	protected void setupClickHandler() {
	    // Routes info-window taps to infoWindowClicked, where markerInfo decides what the marker
	    // is.
	    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
	            @Override
	            public void onInfoWindowClick(Marker marker) {
	            	infoWindowClicked(marker);   
	            }
	        });		
	}
	
	public void infoWindowClicked(Marker marker) {
		// Only markers recorded as LOCATION react; other types are ignored.
		MarkerInfoMap.MarkerType markerType = getMarkerInfo().getType(marker);
		MarkerInfoMap.MarkerInfo info = getMarkerInfo().getMarkerInfo(marker);
		if (markerType == MarkerInfoMap.MarkerType.LOCATION) {
			handleLocationMarkerClick(info.getMarkerId(), marker);
		}

	}
	
	private void handleLocationMarkerClick(int itemId, Marker marker) {
		// The LocationSelectionBehavior setting decides the target: "none" does nothing, "page"
		// maps the location id to its item id, and anything else opens the id as given. Social
		// tours open the tour-stop screen with the tour id, stop description and marker title;
		// other maps use the navigation manager's intent.
		String locBehavior = SettingsManager.getStringSetting(itemId, "LocationSelectionBehavior", "location");
		int realItemId;
		if (!locBehavior.equalsIgnoreCase("none")) {
            
            if (locBehavior.equalsIgnoreCase("page")) {
                realItemId = LocationInfoManager.getItemIdForLocation(itemId);
            } else {
                realItemId = itemId;
            }

			if(isSocialTour()) {
				Intent intent = new Intent(getActivity(), SocialTourStopActivity.class);
				Factory.getNavigationManager().getIntentForItem(getActivity(), realItemId);
				intent.setClass(getActivity(), SocialTourStopActivity.class);
				intent.putExtra("Id", realItemId);
				intent.putExtra("TourId", getTourId());
				intent.putExtra("Description", SettingsManager.getStringSetting(realItemId, "TourStopDescription", ""));
				intent.putExtra("Name", marker.getTitle());
				startActivity(intent);
			} else {
				Intent intent = Factory.getNavigationManager().getIntentForItem(LibraryApplication.context, realItemId);
				startActivity(intent);
			}
		} 		
	}
	
	public MarkerInfoMap getMarkerInfo() {
		return markerInfo;
	}
	public void setMarkerInfo(MarkerInfoMap markerInfo) {
		this.markerInfo = markerInfo;
	}
	
    /**
     * Shows a modal, non-cancelable dialog while loadMap runs in the background. onPostExecute
     * runs mapLoaded only if the map is still initialized and the fragment attached. Dismissal is
     * wrapped in try so a failure there is swallowed.
     */
    private class LoadMapTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        public LoadMapTask()  { }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(getActivity(), getString(R.string.map_loading_title),
            		getString(R.string.map_loading_text), true, false);

        }
        
        @Override
        protected Void doInBackground(Void... params) {
        	if (mapInitialized) {
        		loadMap();
        	}
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mapInitialized && isAdded()) {
            	mapLoaded();
            }
            try {
            	dialog.dismiss();
            	dialog = null;
            } catch (Exception e) {}
        }

    }
    
    @Override
	public void onShowedFragment(int id) {
    	
    }
    
    @Override
    public void onLowMemory() {
    	// The Maps API expects low-memory and saved-state calls to be forwarded to the MapView.
    	super.onLowMemory();
    	if (mapView != null) {
    		mapView.onLowMemory();
    	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (mapView != null) {
    		mapView.onSaveInstanceState(outState);
    	}
    }
    
    public FriendFinderManager getFFManager() {
    	return this.ffManager;
    }
}

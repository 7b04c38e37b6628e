/*
 * Shows a single map image with optional live GPS position, compass bearing, friends' positions, a
 * saved "my spot", landmarks, tour stops and a slider menu of location categories. onCreate reads
 * the intent extras and per-map settings from the shared database and builds the map view, and
 * onResume then starts location updates, the compass and a friend-refresh timer, all of which
 * onPause stops again. Every database read is wrapped in lock/unlock with unlock in a finally
 * block. When useLookupTable is set, raw coordinates are snapped to the nearest row of the Lookup
 * table before they are drawn. A Timer thread refreshes friends and posts its view changes back to
 * the UI thread.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.ff.Friend;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.ff.FriendStatusTo;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.LocationsActivity;
import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own location listener, orientation sensor listener and slider-menu host, so the map
 * view and slider menu call back into this instance.
 */
public class AmpMapActivity extends AMPActivity implements AmpLocationManager.AmpLocationListener, SensorListener, SliderMenuMap {
	private static final String TAG = "AmpMapActivity";
	
	/**
	 * Holds one of the LOCATION_* codes set by onLocationChanged; getLocationStatusString turns it
	 * into user text.
	 */
	private int locationStatus;
	/**
	 * Menu item ids that onCreateOptionsMenu/onPrepareOptionsMenu add and onOptionsItemSelected
	 * switches on.
	 */
	private final int SEARCH = 1;
	private final int NEAR_ME = 2;
	private final int GPS = 3;

	private Context mCtx;
	public AmpMapView mapView = null;
	private Timer friendUpdateTimer;
	private boolean isLocationAware;
	private boolean mySpotMarked;
	private boolean showMySpot;
	private boolean hasTour;
	public boolean useLookupTable;
	public boolean isCartesianMap;
	private DatabaseService database;
	/**
	 * Static, so it keeps its value across instances; an intent without a non-zero "Id" reuses the
	 * last map shown.
	 */
	protected static int mapId = 0;
	private AmpLocation currLocation;
    /**
     * Pan position and zoom restored from the saved state bundle; while still null and 0,
     * setBitmap gets no saved view.
     */
    private MyPoint savedMapPxl = null;
    private double savedZoomLevel = 0;

	/**
	 * Status codes returned by checkMyCurrentLocationStatus; only LOCATION_ON_MAP produces no
	 * status text.
	 */
	private int LOCATION_SVC_NOT_ENABLED = 1;
	private int LOCATION_UNKNOWN = 2;
	private int LOCATION_OFF_MAP = 3;
	private int LOCATION_ON_MAP = 4;
	
	private boolean searchable;
	
	/**
	 * Stays false until the first fix arrives, so onLocationChanged can set up the my-spot button
	 * once on that first fix.
	 */
	private boolean haveValidLocation;
	protected Bitmap defaultMapMarker;

	@Inject
	private FriendFinderManager ffManager;

	@Inject
	private HostProvider hostProvider;
	
	private boolean showSliderMenu;
	
	// Slider 
	private SliderMenu sliderMenu;
	/**
	 * Slider menu data; getSliderItems builds sliderItems lazily on first request and caches it.
	 */
	protected HashMap<Integer, List<AmpLocation>> sliderItemLocations;
	protected List<LocationInfoManager.SliderItem> sliderItems;
	/**
	 * Pin size in pixels, derived in onCreate from a dp setting times display density.
	 */
	protected int mapPinWidth;
	
	@Inject
	private AmpLocationManager locationManager;
	
	/**
	 * Replacing the stored intent matters because setupMap, run from onResume after this, reads
	 * the landmark and tour extras from getIntent().
	 */
	@Override
	protected void onNewIntent(Intent intent){
	    Log.d(TAG,"new intent");
	    setIntent(intent);
	    super.onNewIntent(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String name = getIntent().getStringExtra("Name");
		Log.d(TAG,"Setting title to:" + name);
		setTitle(name);
		Log.d(TAG,"mapActivity onCreate");
		mCtx = getApplicationContext();
		useLookupTable = getIntent().getBooleanExtra("useLookupTable", false);
		Log.d(TAG,"use lookup table?" + useLookupTable);
		database = Factory.getMainDatabase();
		
		// A zero or missing "Id" leaves the static mapId from a previous map in place.
		if(getIntent().getIntExtra("Id", 0) != 0){
			mapId = getIntent().getIntExtra("Id", 0);
		}
		
		isLocationAware = getIntent().getBooleanExtra("isLocationAware", false);
		
		isCartesianMap = getIntent().getBooleanExtra("CartesianMap", false);
		
		int mapPinMaxDimen = SettingsManager.getIntegerSetting(mapId, "mappinmaxdimension", LocationsOverlay.MAP_PIN_DEFAULT_WIDTH);
		// Scales the dp setting to pixels; for example 32 dp on a density-1.5 screen gives 48 px.
		mapPinWidth = (int)(mapPinMaxDimen*getResources().getDisplayMetrics().density);
		Log.d(TAG,"mapPinWidth cartesian: " + mapPinWidth);
		
		setContentView(R.layout.map);
		
		// The map view must exist before tour locations, the slider menu and setMapImage use it
		// below.
		createMapView();
		
		showMySpot = getIntent().getBooleanExtra("showMySpot", false);
		
		try {
			this.database.lock();
			hasTour = Boolean.parseBoolean(database.getItemExtraProperty(mapId, "tourenabled", "false"));
			showSliderMenu = SettingsManager.getBooleanSetting(mapId, "ShowSliderMenu", false,database);
		} finally {
			this.database.unlock();
		}
		
		// The "tourenabled" extra property is stored as text; any value other than "true"
		// (ignoring case) gives false.
		if(hasTour){
			List<Item> locs = WalkingTourManager.getTourLocations(mapId);
			
			if(locs != null && locs.size() > 0){
				mapView.setTourLocations(locs);
			}
		}
		
		// Read before setMapImage so the restored pan and zoom reach setBitmap. Without saved
		// keys the map is centred and fitted.
		if (savedInstanceState != null && savedInstanceState.containsKey("zoom")) {
			savedZoomLevel = savedInstanceState.getDouble("zoom");
			savedMapPxl = new MyPoint(savedInstanceState.getDouble("mapPxlX"), savedInstanceState.getDouble("mapPxlY"));
		}else{
			Log.d(TAG,"savedInstanceState == null");
		}

		// Only location-aware maps wait for a fix; for others haveValidLocation is never used.
		if(isLocationAware){
			haveValidLocation = false;
		}
		
		// Default pin bitmap, also used by getSliderItems as the fallback icon for slider items.
		defaultMapMarker = BitmapFactory.decodeResource(getResources(), R.drawable.com_red_dot);
		
		if(showSliderMenu)
		{
			// The slider menu is built only if the layout contains its stub view; otherwise it is
			// just logged.
			if(getSliderMenuView() != null)
			{
				int iconSize = SettingsManager.getIntegerSetting(mapId,"SliderMenuIconSize",48);
				sliderMenu = new SliderMenu(this,iconSize);
				sliderMenu.launchTask();
			}
			else
			{
				Log.e(TAG, "Can't add slider menu; view stub is missing");
			}

		}
		
		setMapImage();
		// Cached for the options menu; onSearchRequested reads the same property again each time.
		searchable = false;
		try {
			this.database.lock();
			searchable = Boolean.parseBoolean(database.getItemExtraProperty(mapId, "SearchableMap", "true"));
		} finally {
			this.database.unlock();
		}
	}
	
	/**
	 * Releases the map bitmap first, then detaches the whole view tree under R.id.map.
	 */
	@Override 
	protected void onDestroy(){
		super.onDestroy();
		mapView.releaseMap();
		unbindDrawables(findViewById(R.id.map));
		System.gc();
	}
	
	/**
	 * Walks the tree depth first and removes every child of each ViewGroup; leaf views and their
	 * drawables are left as they are.
	 */
	private void unbindDrawables(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
	    }
	}

	/**
	 * The last path segment of the URL serves as the image name, for example ".../maps/campus.png"
	 * gives "campus.png", and ImageFinder gets both the name and the full URL. A null MapUrl
	 * leaves the view without a bitmap.
	 */
	private void setMapImage(){
		String mapUrl;
		try {
			database.lock();
			mapUrl = database.getItemExtraProperty(mapId, "MapUrl");
		} finally {
			database.unlock();
		}
    	if(mapUrl != null){
	    	String[] urlPieces = mapUrl.split("/");
	    	String imageName = urlPieces[urlPieces.length - 1];
    		Bitmap map = ImageFinder.getBitmap(getApplicationContext(), imageName, mapUrl);
    		mapView.setBitmap(map, savedMapPxl, savedZoomLevel,true);
    	}else{
    		Log.w(TAG,"Map URL was not found (is null)");
    	}
	}
	
	/**
	 * Builds a map view only when none exists yet; the Cartesian flag and adding the view to the
	 * layout happen on every call.
	 */
	public void createMapView(){
		Log.d(TAG,"CREATING MAP");
		if(isLocationAware && mapView == null){
			Log.d(TAG,"create location aware map");
			mapView = createLocationAwareMapView();
		}else if(mapView == null){
			Log.d(TAG,"create not location aware map map");
			// Without location awareness both corners are (0,0) with default pixel points, so
			// geographic placement is not used.
			mapView = new AmpMapView(mCtx, this, new AmpLocation(0,0), new MyPoint(),
					new AmpLocation(0,0), new MyPoint(), false, useLookupTable,this);
		}
         
		if(isCartesianMap){
			mapView.setCartesianMap(true);
		}

		addMapToLayout(mapView);
	}
	
	/**
	 * Pairs two geographic corners with two pixel points on the image, and the map view maps
	 * coordinates between them. The pixel values are string resources parsed as doubles, so a
	 * non-numeric resource throws NumberFormatException here.
	 */
	private AmpMapView createLocationAwareMapView(){
		  double corner1_latd;
		  double corner1_lond;
		  double corner2_latd;
		  double corner2_lond;
		  
		  // getting reference location from current map
		  int ref1_ugs_x_id = AppDomain.getResID(this, "ref1_ugs_x");
		  int ref1_ugs_y_id = AppDomain.getResID(this, "ref1_ugs_y");
		  int ref1_pxl_x_id = AppDomain.getResID(this, "ref1_pxl_x");
		  int ref1_pxl_y_id = AppDomain.getResID(this, "ref1_pxl_y");
		
		  int ref2_ugs_x_id = AppDomain.getResID(this, "ref2_ugs_x");
		  int ref2_ugs_y_id = AppDomain.getResID(this, "ref2_ugs_y");
		  int ref2_pxl_x_id = AppDomain.getResID(this, "ref2_pxl_x");
		  int ref2_pxl_y_id = AppDomain.getResID(this, "ref2_pxl_y");
		  
	      // Each corner falls back to its own reference resources: latitude uses refN_ugs_x and
	      // longitude uses refN_ugs_y.
	      corner1_latd = getMapConfigVal(mapId,"minlat",ref1_ugs_x_id);
		  corner1_lond = getMapConfigVal(mapId,"minlon",ref1_ugs_y_id);
		  AmpLocation corner1 = new AmpLocation(corner1_latd,corner1_lond);
	      // Pixel reference 1 goes with corner 1 (min lat/lon) and pixel reference 2 with corner 2
	      // (max lat/lon).
	      MyPoint ref1_pxl = new MyPoint(Double.parseDouble(getResources().getString(ref1_pxl_x_id)), Double.parseDouble(getResources().getString(ref1_pxl_y_id)));
	      corner2_latd = getMapConfigVal(mapId,"maxlat",ref2_ugs_x_id);
	      corner2_lond = getMapConfigVal(mapId,"maxlon",ref2_ugs_y_id);
	      AmpLocation corner2 = new AmpLocation(corner2_latd,corner2_lond);
	      MyPoint ref2_pxl = new MyPoint(Double.parseDouble(getResources().getString(ref2_pxl_x_id)), Double.parseDouble(getResources().getString(ref2_pxl_y_id)));
		  
		  return new AmpMapView(mCtx, this, corner1, ref1_pxl, corner2, ref2_pxl, true, useLookupTable,this);
	}
	
	/**
	 * Adding the map puts it above earlier children of the frame, so the overlays are raised again
	 * afterwards.
	 */
	public void addMapToLayout(AmpMapView view){
		Log.d(TAG,"add map to layout");
		FrameLayout layout = (FrameLayout)this.findViewById(R.id.map_frame);
		setupBackground(layout);
		layout.addView(view);
		
		// Make sure the status text views stay on top
		layout.bringChildToFront((TextView)findViewById(R.id.status_text));
		
		// The my-spot button is raised only when it is already visible; setupMySpot raises it
		// itself when shown later.
		ImageButton mySpotButton = (ImageButton) findViewById(R.id.mark_my_spot_button);
		if(mySpotButton != null && mySpotButton.getVisibility() == View.VISIBLE){
			mySpotButton.bringToFront();
		}
	}
	
	/**
	 * indexOfChild returns -1 when the map is not a child of the frame, so nothing is removed
	 * then.
	 */
	public void removeMapView(){
		FrameLayout layout = (FrameLayout)this.findViewById(R.id.map_frame);
		int index = layout.indexOfChild(mapView);
		if(index != -1){
			Log.d(TAG,"removing map view");
			layout.removeViewAt(index);
		}else{
			Log.d(TAG,"couldn't find map to remove");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mapResume();
	}
	
	/**
	 * Recreates the map only when none exists, then reapplies location, landmark and tour state
	 * each time the screen resumes.
	 */
	public void mapResume(){
		if(mapView == null){
			createMapView();
		}
		setupMap();
	}
	
	public void setupMap(){
		if(isLocationAware){
			if (!locationManager.locationServicesEnabled()){
		    	AlertService.presentAlert(this, getResources().getText(R.string.location_unavailable), "Enable Location Services in System Settings");
				Log.d(TAG,"-- \"location not available\"");
			}
			else {		
				Log.d(TAG,"starting gps based location updates");
				// Register for location updates (delivered to onLocationChanged). One request names
				// both providers, as a second request of the same listener replaces the first.
				locationManager.removeUpdates(this);
				// The two zero arguments request updates with no minimum time or distance; the
				// boolean resource decides whether network-based updates are used too.
				locationManager.requestLocationUpdates(this,0,0,true,this.getResources().getBoolean(R.bool.use_network_location_updates));
				Log.d(TAG,"-- started location manager");
			}
			// Set up timer to update any friendly AMP user's location
			startPeriodicFriendLocationUpdates();

			SharedPreferences settings = getSharedPreferences("mySpotPrefs", 0);
			// Stored as floats by moveMySpot; 0 means no saved spot, so a spot exactly on the
			// equator or prime meridian is not restored.
			double mySpotLat = settings.getFloat("mySpotLatitude", 0);
			double mySpotLon = settings.getFloat("mySpotLongitude", 0);
		    if(showMySpot && mySpotLat != 0 && mySpotLon != 0){
		    	Log.d(TAG,"putting my spot back");
		    	AmpLocation loc = new AmpLocation(mySpotLat, mySpotLon);
		    	setupMySpot();
				moveMySpot(loc);
		    }
	
		    startCompass();
		}
		
	    // Only a single landmark is shown, so existing landmarks are removed first
	    int landmarkId = getIntent().getIntExtra("LandmarkId", 0);
		Log.d(TAG,"have landmark:" +  landmarkId);
	    if(landmarkId != 0){
	    	mapView.removeAllLandmarks();
		    AmpLocation landmarkPoint = LocationInfoManager.getLocationForItem(landmarkId);
		    if (landmarkPoint == null)
		    {
		    	Log.w(TAG, "landmark Id not found: " + landmarkId);
		 		return;
		    }
			Log.d(TAG,"point lat:" + landmarkPoint.getLatitude() + "," + landmarkPoint.getLongitude());
			AmpLocation realLandmark = landmarkPoint;
			// On lookup-table maps the landmark is drawn at the nearest Lookup row instead of its
			// raw coordinates.
			if(useLookupTable){
				realLandmark = getClosestLocation(landmarkPoint);
			}
		    mapView.addLandmark(realLandmark, getIntent().getStringExtra("LandmarkName"));
	    }
	    
	    // Tour stops are added with addLandmark after the single-landmark handling, so both can
	    // appear together.
	    int tourId = getIntent().getIntExtra("TourId", 0);
	    if(tourId > 0){
	    	setupTourLocations(tourId);
	    }
	    
	    Log.d(TAG,"- finished onResume!");
	}
	
	/**
	 * Items without a stored location are skipped.
	 */
	private void setupTourLocations(int tourId) {
        List<Item> tourItems = ItemManager.getMenuItems(tourId);
        for(Item item: tourItems){
        	AmpLocation loc = LocationInfoManager.getLocationForItem(item.getId());
        	if(loc != null){
        		mapView.addLandmark(loc, loc.getName());
        	}
        }
	}

	private void startCompass() {
        // start listening for compass events...
        SensorManager sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
        // The legacy SensorListener API takes a bitmask, so one call registers both orientation
        // and accelerometer; onSensorChanged handles only orientation.
        sensorMgr.registerListener(this, SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER,SensorManager.SENSOR_DELAY_NORMAL);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Everything stopped here was started only by setupMap for location-aware maps, so other
		// maps skip it.
		if(isLocationAware){
			Log.d(TAG,"onPause");
			friendUpdateTimer.cancel();
			SensorManager sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
		    sensorMgr.unregisterListener(this);
			locationManager.removeUpdates(this);
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG,">> Updating location in AmpMapActivity");
		Log.d(TAG,"> new location: " + location.getLatitude()+ ", " + location.getLongitude());
		
		currLocation = new AmpLocation(location.getLatitude(),location.getLongitude());
		// Status is computed from the raw fix before any snapping, and then shown as status text.
		locationStatus = checkMyCurrentLocationStatus();
		Log.d(TAG,"updating status");
		this.selfLocationStatusUpdate();
		Log.d(TAG,"> updating mapView");
		// Snapping happens only for on-map fixes; off-map fixes are passed to the map view
		// unchanged.
		if(useLookupTable && locationStatus == LOCATION_ON_MAP){
			currLocation = getClosestLocation(currLocation);
		}
		
		if (mapView != null)
		{
			mapView.updateCurrentLocation(currLocation, location.getAccuracy());
			// Runs only on the first fix: the button is shown only if that fix lands on the map,
			// and mySpotMarked is reset to false.
			if(!haveValidLocation && showMySpot){
				mySpotMarked = false;
				if(locationStatus == LOCATION_ON_MAP){
					setupMySpot();
				}
			}
		}
		haveValidLocation = true;
		Log.d(TAG,"Finished Updating location in AmpMapActivity");
	}
	/**
	 * Shows the my-spot button and sets its click action; it saves currLocation at the time of the
	 * click, and only after confirmation if a spot is already marked.
	 */
	public void setupMySpot(){
    	final ImageButton mySpotButton = (ImageButton) findViewById(R.id.mark_my_spot_button);
    	mySpotButton.setVisibility(View.VISIBLE);
    	mySpotButton.bringToFront();
    	mySpotButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if(mySpotMarked){
    				AlertDialog.Builder builder = new AlertDialog.Builder(AmpMapActivity.this);
    				builder.setTitle("Car Spot Exists");
    				builder.setMessage("Overwrite existing car spot with current location?");
    				builder.setCancelable(true);
    				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
    					
    				});
    				
    				builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							moveMySpot(currLocation);		
						}
    				});
    				AlertDialog alert = builder.create();
    				alert.show();
    			}else{
        			moveMySpot(currLocation);		
    			}
			}
		});
	}
	
	/**
	 * A null location (no fix yet) does nothing. Coordinates are narrowed to float in
	 * "mySpotPrefs", the same keys setupMap reads back.
	 */
	public void moveMySpot(AmpLocation newLocation){
		if(newLocation != null){
			SharedPreferences settings = getSharedPreferences("mySpotPrefs", 0);
		    SharedPreferences.Editor editor = settings.edit();
	
		    editor.putFloat("mySpotLatitude", (float)newLocation.getLatitude());
		    editor.putFloat("mySpotLongitude", (float)newLocation.getLongitude());
		    
		    editor.commit();
		    mySpotMarked = true;

		    // On lookup-table maps the spot is drawn at the nearest Lookup row without an on-map
		    // check.
		    if(useLookupTable){
				mapView.drawMySpot(getClosestLocation(newLocation));
			}else{
				AmpLocation point = new AmpLocation(newLocation.getLatitude(), newLocation.getLongitude());
				ImageButton button = (ImageButton) findViewById(R.id.mark_my_spot_button);
				// Off-map spots are still saved, but the button is hidden and nothing is drawn.
				if(mapView.locationIsOnMap(point)){
			    	ImageButton mySpotButton = (ImageButton) findViewById(R.id.mark_my_spot_button);
			    	if(mySpotButton != null){
			    		mySpotButton.setVisibility(View.VISIBLE);
			    		mySpotButton.bringToFront();
			    	}
					mapView.drawMySpot(point);
				}else{
			    	ImageButton mySpotButton = (ImageButton) findViewById(R.id.mark_my_spot_button);
			    	if(mySpotButton != null){
			    		mySpotButton.setVisibility(View.INVISIBLE);			    		
			    	}
				}
			}
		}
	}

	/**
	 * Updates the status text from the self status only while there are no friends; with friends,
	 * the timer task sets the combined status instead.
	 */
	public void selfLocationStatusUpdate(){
    	if (ffManager.getFriends().size() == 0){ 
			Log.d(TAG,"resetting status");
	    	String locationStatusString = AmpMapActivity.this.getLocationStatusString();
	  		TextView statusText = (TextView)AmpMapActivity.this.findViewById(R.id.status_text);
	       	if(locationStatusString != null && statusText != null){
		    	statusText.setText(locationStatusString);
		  		statusText.setVisibility(View.VISIBLE);
	       	}
	       	else
	       	{
		  		statusText.setVisibility(View.GONE);
	       	}
	      	
    	}
		
	}

	private void startPeriodicFriendLocationUpdates(){
		// Schedule friend location update
		
		Log.d(TAG,"starting periodic friend location updates");
        int updatePeriod = Integer.parseInt(getResources().getString(R.string.friend_location_update_interval));
        // The resource value is multiplied by 400 to get the timer period in milliseconds; for
        // example an interval of 10 gives 4000 ms, logged as 4.0 seconds.
        final int updateTime = updatePeriod * 400;
        friendUpdateTimer = new Timer();
        // The first run is immediate (delay 0), then it repeats at updateTime.
        friendUpdateTimer.schedule(new FriendLocationUpdaterTask(), 0, updateTime);
		Log.d(TAG,"-- updating friends every " + (updateTime/1000d) + " seconds");
	}
	
	/**
	 * Runs on the Timer's background thread; view changes are posted through runOnUiThread, by
	 * setStatus or directly.
	 */
	private class FriendLocationUpdaterTask extends TimerTask {
		@Override
		public void run() {
			Log.d(TAG,")) FriendLocationUpdaterTask!");
			Log.d(TAG,"FriendLocationUpdaterTask!");
			Log.d(TAG,") deleting old friends");
			deleteDeadFriends();
			
			if (mapView != null)
			{
				Log.d(TAG,") getting current friends");
				List<Friend> friends = ffManager.getFriends();
				if (friends != null)
				{
					Log.d(TAG,"Current Friend Count: " + friends.size());
					// Friends are cleared first, because getFriendsOffMap adds each on-map friend
					// to the view again.
					mapView.removeAllFriends();
					Log.d(TAG,") compiling lost friends list"); 
					List<Friend> friendsOffMap = getFriendsOffMap(friends);
					
					Log.d(TAG,") checking self's location...");
					
					Log.d(TAG,"friendsOffMap count: " + friendsOffMap.size());
					
					Log.d(TAG,") resettting the status");
					String status = AmpMapActivity.this.getStatus(friendsOffMap);
					AmpMapActivity.this.setStatus(status);
					
					Log.d(TAG,") comtemplating suicide");
					// With no friends left the task cancels its own timer; the next setupMap
					// starts a new one.
					if (friends.size() == 0)
					{
						Log.d(TAG,"cancelling friendUpdateTimer!");
						friendUpdateTimer.cancel();
					}
				}
				
				Log.d(TAG,") telling mapView to redraw");
				runOnUiThread(new Runnable(){
				    public void run() {
						if (mapView != null)
							mapView.invalidate();
				    }
				});	
			}
			Log.d(TAG,")) finished FriendLocationUpdaterTask");
		}

		/**
		 * Checks every pin in the Friends table: a non-null status is saved as a Friend and a null
		 * status deletes the row, all under the database lock.
		 */
		public void deleteDeadFriends() {
			FriendStatusTo friend;

			try {
				database.lock();
				Cursor cursor = database.query("Friends", new String[] {"Pin"});
				
				while(cursor.moveToNext()){
					int pin = cursor.getInt(cursor.getColumnIndex("Pin"));
					
					Log.d(TAG, "Found friend in database with pin: " + pin);
					friend = ffManager.handleFriendStatusUpdate(pin);
					
					Log.d(TAG,"got friend finder object: " + friend);
					if(friend != null){
						ffManager.saveFriend(new Friend(friend, pin));
					}else{
						Log.d(TAG,"Friend was dead.");
						database.delete("Friends", "Pin=" + pin);
					}
				}
				cursor.close();
			} finally {
				database.unlock();
			}
			
		}

		/**
		 * Has a side effect as well as a result: each friend on the map (after snapping when
		 * lookup is on) is added to the map view, and only friends off the map are returned.
		 */
		public List<Friend> getFriendsOffMap(List<Friend> friends){
			List<Friend> friendsOffMap = new ArrayList<Friend>();
			for(Friend friend: friends){
					double latitude = friend.getLatitude();
					double longitude = friend.getLongitude();
					AmpLocation friendLocation = new AmpLocation(latitude, longitude);
					String name = friend.getName();
					Log.d(TAG,"friendLocation before lookup is " + friendLocation.getLatitude() + "," + friendLocation.getLongitude());
					if(useLookupTable){
						friendLocation = getClosestLocation(friendLocation);
						Log.d(TAG,"friendLocation after lookup is " + friendLocation.getLatitude() + "," + friendLocation.getLongitude());
					}
					
					if(mapView.locationIsOnMap(friendLocation)){
						mapView.addFriend(friendLocation, name);
					}else{
						friendsOffMap.add(friend);
					}
			}
			return friendsOffMap;
		}
	}

	/**
	 * Checked in order: services disabled, then fix known, then unknown. A Cartesian map counts
	 * any known fix as on the map.
	 */
	public int checkMyCurrentLocationStatus(){
		if (!locationManager.locationServicesEnabled())  // Do we ask for location or did we fail to?
			return LOCATION_SVC_NOT_ENABLED;
		else if (currLocation != null) { // Do we have any fixable information about it?
			if(!mapView.locationIsOnMap(currLocation) && !isCartesianMap) 
				return LOCATION_OFF_MAP;
			else
				return LOCATION_ON_MAP;
		}
		else
			return LOCATION_UNKNOWN;
	}

	/**
	 * Can be called from the timer thread, as the view is updated inside runOnUiThread; an empty
	 * string hides the text view.
	 */
	public void setStatus(String status){
		final TextView statusText = (TextView)AmpMapActivity.this.findViewById(R.id.status_text);
		final String fStatus = status;
		runOnUiThread(new Runnable(){
	    public void run() {
				statusText.setText(fStatus);
				if(fStatus.equals("")){
					statusText.setVisibility(View.GONE);
				}else{
					statusText.setVisibility(View.VISIBLE);
				}
				Log.d(TAG,"status text set to " + fStatus);
				Log.d(TAG,") \"" + fStatus + "\"");	
		    }
		});	
	}
	
	/**
	 * Returns null for LOCATION_ON_MAP and for the initial value 0, meaning no self status to
	 * show.
	 */
	public String getLocationStatusString(){
		String locationStatusString = null;
		if(locationStatus == LOCATION_OFF_MAP){
			locationStatusString = getString(R.string.location_off_map);
		}else if(locationStatus == LOCATION_UNKNOWN){
			locationStatusString = getString(R.string.location_unknown);
		}else if(locationStatus == LOCATION_SVC_NOT_ENABLED){
			locationStatusString = getString(R.string.location_not_enabled);
		}
		return locationStatusString;
	}
	
	/**
	 * Friend names are added only when more than one friend is off the map. For example [Ann, Bob,
	 * Cy] builds "Ann, Bob, " then " and Cy's", which is put into the friend_location_unknown
	 * format string.
	 */
	public String getStatus(List<Friend> friendsOffMap){
		StringBuilder status = new StringBuilder();
	    String myLocationString = this.getLocationStatusString();
		if(myLocationString != null){
			status.append(myLocationString).append(" ");
		}
		
		if(friendsOffMap.size() > 1){
 			StringBuilder friendsString = new StringBuilder();
			for(int i = 0; i < friendsOffMap.size() - 1; i++){
				String friendName = friendsOffMap.get(i).getName();
				friendsString.append(friendName).append(", ");
			} 
			friendsString.append(" and ").append(friendsOffMap.get(friendsOffMap.size()-1).getName()).append("'s");
			status.append(String.format(getString(R.string.friend_location_unknown), friendsString.toString()));
		}
		return status.toString();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Non-searchable maps get no menu items at all from here, including the GPS map item.
		if(searchable){
			menu.add(0,SEARCH,0,"Search").setIcon(R.drawable.action_search).setAlphabeticShortcut('s');
			
			boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
			
			// Add the GPS map menu item
			if(isPbn){
				MenuItem gpsItem = menu.add(0,GPS,2,"GPS Map");
				gpsItem.setIcon(getResources().getDrawable(R.drawable.map_option));
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(searchable){
			if(isLocationAware){
				// Removing first and adding again keeps one "Near Me" item, shown only once a fix
				// exists.
				menu.removeItem(NEAR_ME);
				if(currLocation != null){
					menu.add(0,NEAR_ME,1,"Near Me").setIcon(android.R.drawable.ic_menu_compass);
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SEARCH:
		    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
			onSearchRequested();
			break;
		case NEAR_ME:
			FlurryManager.nearMePressed();
			
			Intent intent = new Intent().setClass(this, LocationsActivity.class);				
			// "Name" is empty unless a fix exists, and then it and mapId are set together with the
			// coordinates.
			intent.putExtra("Name", "");
		    intent.putExtra("nearMe", true);
		    if(currLocation != null){
		    	intent.putExtra("Name", getIntent().getStringExtra("Name"));				
		        intent.putExtra("mapId", mapId);
		    	intent.putExtra("nearMeLat", currLocation.getLatitude());
		    	intent.putExtra("nearMeLon", currLocation.getLongitude());
		    }
			this.startActivity(intent);
			break;
		case GPS:
		    Intent gpsMapIntent = new Intent().setClass(this, GPSMapActivity.class);
		    gpsMapIntent.putExtra("Id", mapId);
		    // Passes the map's two corner locations as bounds to the GPS map screen.
		    gpsMapIntent.putExtra("minLat", mapView.getCorner1Location().getLatitude());
		    gpsMapIntent.putExtra("minLon", mapView.getCorner1Location().getLongitude());
		    gpsMapIntent.putExtra("maxLat", mapView.getCorner2Location().getLatitude());
		    gpsMapIntent.putExtra("maxLon", mapView.getCorner2Location().getLongitude());
			gpsMapIntent.putExtra("Name", "");
		    if(currLocation != null){
		    	gpsMapIntent.putExtra("nearMeLat", currLocation.getLatitude());
		    	gpsMapIntent.putExtra("nearMeLon", currLocation.getLongitude());
		    }
	        startActivity(gpsMapIntent);
		    break;
		case android.R.id.home:
		    // app icon in action bar clicked; go home
		    Log.d(TAG,"home button pressed");
		    Intent mainIntent = getMainIntent();
		    startActivity(mainIntent);
			break;
		default:
	        return false;
		}
		return true;
	}
	
	/**
	 * The bundle is the app data passed with the search request, carrying the map id, the
	 * Cartesian flag and the current fix when known.
	 */
	private void handleSearch() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("nearMe", false);
		bundle.putInt("mapId", mapId);
	    if(isCartesianMap){
	    	bundle.putBoolean("cartesianMap", true);
	    }
		Log.d(TAG,"Setting up search.  mapid is:" + mapId);
		if(currLocation != null){
			bundle.putDouble("nearMeLat", currLocation.getLatitude());
			bundle.putDouble("nearMeLon", currLocation.getLongitude());
		}
		this.startSearch(null, false, bundle, false);
	}
	
	@Override
	public boolean onSearchRequested() {
		
		// Reads the property again on each request instead of using the searchable field; a
		// missing value defaults to searchable.
		boolean searchable = false;
		try {
			this.database.lock();
			searchable = Boolean.parseBoolean(database.getItemExtraProperty(mapId, "SearchableMap", "true"));
		} finally {
			this.database.unlock();
		}

		Log.d(TAG,"searchable?" + searchable);
	    if(searchable){
			handleSearch();
			return true;
		}
	    else
	    {
	    	AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
	    	return false;
	    }
	}

	/**
	 * Looks up a stored corner value. When it is missing, the min/max name is turned into a
	 * compass-corner name chosen by the map's rotation, and the lookup runs again with it. That
	 * second lookup matches no branch, so a missing corner value falls to backupResourceName.
	 */
	protected double getMapConfigVal(int mapId, String itemExtraPropertyName, int backupResourceName)
	{
		String valStr;
		try {
			database.lock();
			valStr = database.getItemExtraProperty(mapId, itemExtraPropertyName);
		} finally {
			database.unlock();
		}
		
		if (valStr == null)
		{
			// No stored value: try the corner names matching the map rotation, then the backup resource
			int angOffsetInt = AppDomain.getResID(this, "ang_offset_deg");
			Double angOffset = Double.parseDouble(getApplicationContext().getResources().getString(angOffsetInt));
	        // For example an offset of 0 or 180 maps minlat to "nwlat", while 90 gives 90 % 180 =
	        // 90 and maps it to "swlat".
	        if (angOffset % 180 == 0)
	        {
	        	if (itemExtraPropertyName == "minlat")
	        		return getMapConfigVal(mapId, "nwlat", backupResourceName);
	        	else if (itemExtraPropertyName == "minlon")
	        		return getMapConfigVal(mapId, "nwlon", backupResourceName);
	        	else if (itemExtraPropertyName == "maxlat")
	        		return getMapConfigVal(mapId, "selat", backupResourceName);
	        	else if (itemExtraPropertyName == "maxlon")
	        		return getMapConfigVal(mapId, "selon", backupResourceName);
	        }
	        else
	        {
	        	if (itemExtraPropertyName == "minlat")
	        		return getMapConfigVal(mapId, "swlat", backupResourceName);
	        	else if (itemExtraPropertyName == "minlon")
	        		return getMapConfigVal(mapId, "swlon", backupResourceName);
	        	else if (itemExtraPropertyName == "maxlat")
	        		return getMapConfigVal(mapId, "nelat", backupResourceName);
	        	else if (itemExtraPropertyName == "maxlon")
	        		return getMapConfigVal(mapId, "nelon", backupResourceName);
	        }
	        
			// Reached for the compass-corner names, or for any other name without a stored value;
			// the resource must parse as a double.
			valStr = getResources().getString(backupResourceName);
		}
		
		return Double.parseDouble(valStr);
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Nothing is saved while mapPxl is null; onCreate then keeps the centred, fitted default.
		if (mapView != null && mapView.mapPxl != null) {
			Log.d(TAG,"Saving zoom: " + mapView.zoom);
			mapView.mapPxl.println("Saving mapPxl: ");
			savedInstanceState.putDouble("zoom", mapView.zoom);
			savedInstanceState.putDouble("mapPxlX", mapView.mapPxl.x);
			savedInstanceState.putDouble("mapPxlY", mapView.mapPxl.y);
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void onAccuracyChanged(int sensor, int accuracy) { }


	@Override
	public void onLocationDisconnected() {
	}

	/**
	 * Only orientation events move the map: values[0] is passed to the map view as the bearing,
	 * and accelerometer events are ignored.
	 */
	@Override
	public void onSensorChanged(int sensor, float[] values) 
	{
	    switch (sensor)
	    {
	    case SensorManager.SENSOR_ORIENTATION:
	    	mapView.updateCurrentBearing(values[0]);        
	    	break;
	    }
	}

	public void logLocationData(Location location){
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String deviceID = tm.getDeviceId();
		String appDomain = AppDomain.getAppDomainID();
		String url = hostProvider.getDataServiceUrl() + "data/content.svc/currentlocation";
		String body = "{\"LocationType\":\"" + location.getProvider() + "" +
				"\",\"Accuracy\":\"" + location.getAccuracy() + 
				"\",\"UDID\":\"" + deviceID + 
				"\",\"AppDomainID\":\"" + appDomain + 
				"\",\"Latitude\":\"" + location.getLatitude() + 
				"\",\"Longitude\":\"" + location.getLongitude() + "\"}";
		Log.d(TAG,"post body is "+ body);
		HttpAmpService service = new HttpAmpService(url);
		service.post(body);
	}

	/**
	 * Ranks every Lookup row by squared difference in degrees of latitude and longitude and
	 * returns the smallest. The result is null when the table is empty. For example, from (1.0,
	 * 2.0) a row at (1.1, 2.0) scores 0.01 and wins over (1.0, 2.2) at 0.04.
	 */
	public AmpLocation getClosestLocation(AmpLocation location) {
		String query = "SELECT Latitude, Longitude FROM"
			+ " (SELECT Latitude, Longitude,"
			+ " ((Latitude - " + location.getLatitude() + ") * (Latitude - " + location.getLatitude() + ")) +"
			+ " ((longitude - " + location.getLongitude() + ") * (longitude - " + location.getLongitude() + "))"
			+ " as Distance FROM Lookup ORDER BY Distance) Limit 1";
		
		Log.d(TAG,"getClosestLocation Query is " + query);
		AmpLocation newLocation = null;
		
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
			Log.d(TAG,"cursor returned " + cursor.getCount() + " results");
			if(cursor.moveToNext()){
				
				double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				Log.d(TAG,"closest location is " + latitude +"," + longitude);
				newLocation = new AmpLocation(latitude,longitude);
				Log.d(TAG,"as AmpLocation is " + newLocation.getLatitude() + "," + newLocation.getLongitude());
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		
		return newLocation;
	}
	
	
	@Override
	public int getMapId() {
		return mapId;
	}
	@Override
	public void showLocationsForSliderItem(int sliderItemId) {
		// Each show/hide updates the set of visible slider items in the map view, then redraws it.
		mapView.addVisibleSliderItem(sliderItemId);
		mapView.invalidate();
	}
	@Override
	public void hideLocationsForSliderItem(int sliderItemId) {
		mapView.removeVisibleSliderItem(sliderItemId);
		mapView.invalidate();
	}
	@Override
	public void showAllSliderLocations() {
		// Does nothing until getSliderItems has filled sliderItems.
		if(sliderItems!=null){
			for(LocationInfoManager.SliderItem item:sliderItems){
				mapView.addVisibleSliderItem(item.getId());
			}
			mapView.invalidate();
		}
		
	}
	
	
	@Override
	public List<LocationInfoManager.SliderItem> getSliderItems() 
	{
		// Built once and cached. The icon size setting is in dp and converted to pixels, and the
		// default red-dot marker is the fallback pin.
		if(sliderItems==null){
			int iconSize = SettingsManager.getIntegerSetting(mapId,"SliderMenuIconSize",48);
			sliderItems=LocationInfoManager.getSliderMenuForMap(mapId,getDisplayCategories(),new BitmapDrawable(getResources(), defaultMapMarker),mapPinWidth,(int)PxConverter.convertDpToPixel(iconSize),this);
			
		}
		return sliderItems; 
		
	}
	
	/**
	 * Splits the "displayedcategories" extra on commas with optional following spaces, for example
	 * "Food, Parking,Shops" gives [Food, Parking, Shops]. Without the extra it returns null, and
	 * the list returned by Arrays.asList cannot grow.
	 */
	private List<String> getDisplayCategories()
	{
		String categories = getIntent().getStringExtra("displayedcategories");
		
		List<String> list = null;
		if(categories != null)
		{
			String[] catArray = categories.split(",\\s*");
			list = Arrays.asList(catArray);
		}
		
		return list;
	}

	@Override
	public Activity getMapActivity() {
		return this;
	}

	@Override
	public View getSliderMenuView() {
		// Returns null when the layout has no slider stub; onCreate checks this before building
		// the menu.
		return findViewById(R.id.slider_import);
	}
	
	@Override
	public void setupSliderItemOverlays() {}
}

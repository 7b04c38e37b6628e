/*
 * Shows a camera preview with map locations overlaid in the direction the phone points, plus an
 * overlay panel for first-run instructions or warnings. onResume starts the camera, location
 * updates and the accelerometer/magnetometer listeners, and onPause tears them down. Sensor
 * readings become a smoothed compass heading, corrected by magnetic declination once a location
 * fix exists, and a smoothed roll that picks portrait or landscape. Plotting needs three flags at
 * once: a full heading buffer, a location fix, and a fix closer to some map location than the
 * maximum distance.
 */
package com.zenvevia.amp.lib.map.ar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;

public class ArMapFragment extends AmpFragment implements SensorEventListener,AmpLocationManager.AmpLocationListener
{
	
	private final String TAG = "ArMapActivity";
	
	// Size of direction array
	public final int BUFFER_SIZE = 10;
	
	// debug switch
	private static final boolean DEBUG_MODE = false;	
	
	
	/**
	 * Map locations loaded once in onCreateView; every distance check and plot uses this list.
	 */
	private List<AmpLocation> locations;
	/**
	 * Cleared in onResume when the camera, location or compass feature is missing; picks the
	 * hardware warning text.
	 */
	boolean hasAllHardware;
	private boolean haveSensorData;

		
	LinearLayout startupInfoView;
	private FrameLayout mainLayout;
	/**
	 * True while startupInfoView is attached as a message; updateErrorForLocation checks it before
	 * showing the panel.
	 */
	boolean showingMessage;
	boolean firstLaunch;
	OrientationEventListener orientationListener;
	

	// Bearing direction of phone
	public static volatile float direction = 0f;
	public static volatile float directionShift = 0f;
	/**
	 * Ring of recent roll angles in degrees; a slot holding 0 counts as empty when averaging.
	 */
	private float[] rollBuffer;
	

	// Buffer from accelerometer
	private float[] mGData = new float[3];
	// Buffer from compass
	private float[] mMData = new float[3];

	// Rotation matrix
	private float[] mR = new float[16];
	private float[] mI = new float[16];
	private float[] mOrientation = new float[3];
		
	private int rollCount;
	/**
	 * Values stored in currentOrientation and passed to the camera view when plotting.
	 */
	public static int LANDSCAPE_RIGHT = 1;
	public static int LANDSCAPE_LEFT = 2;
	public static int PORTRAIT = 3;
	private int currentOrientation;

	/**
	 * Static, so it holds the manager from the most recent setupSensor call.
	 */
	public static SensorManager sensorMan;
	private boolean backButtonDisabled = false;
	private CustomCameraView cv;
	/**
	 * Number of roll readings after a resume during which the orientation is forced to portrait.
	 */
	private int MIN_ROLL_THRESHOLD = 30;
	private Location curLocation;
	private boolean haveLocation;
	/**
	 * Set by updateErrorForLocation: true only when some map location is closer than
	 * minDistanceSetting.
	 */
	boolean inBounds;
	@Inject
	AmpLocationManager locMan;
	/**
	 * NaN forces the next plotLocations call to redraw, because NaN compares unequal to every
	 * average.
	 */
	private float lastAverage = 0f;
	private TabHost parentTabs;
	private MainActivity parentActivity;
	/**
	 * Counts readings taken while geoField is set; the heading is usable once it exceeds
	 * BUFFER_SIZE.
	 */
	private int numSensorReadings = 0;
	private float minDistanceSetting;
	/**
	 * Default maximum distance in metres (Location.distanceTo reports metres), used when no
	 * positive argument is supplied.
	 */
	private float MIN_DISTANCE = 8200f;		
	/**
	 * Built from the latest fix; until it exists no heading is buffered or plotted.
	 */
	private GeomagneticField geoField;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // The cast result becomes the container that holds the camera view and the overlay panel.
        mainLayout = (FrameLayout)onCreateView(inflater, container, savedInstanceState, new FrameLayout(getActivity()));
         
		locations = LocationInfoManager.getDirectLocationsForMap(LocationInfoManager.getMapId());
		
		float dist = getArguments().getFloat("armaximumdistance", 0.0f);
		Log.d(TAG,"ar max dist:"+dist);
		
		// A missing argument reads as 0, so both a missing and a non-positive value fall back to
		// MIN_DISTANCE.
		if (dist > 0.0f)
		{
			minDistanceSetting = dist;
		}
		else
		{
			minDistanceSetting = MIN_DISTANCE;
		}

		setupStartupInfoView();
        return mainLayout;
    }	
    
	private void addDebugButton()
	{	
	}
	
	private void handleSendClick()
	{
		String info = "";
		String myDeviceModel = Build.MODEL;
		String version = Build.VERSION.RELEASE;
		
		
		info = info + "Model:"+myDeviceModel+" Version:"+version;
		
		if (curLocation != null)
		{
			info += "\nLocation:"+curLocation.getLatitude()+","+curLocation.getLongitude()+"\n";
		}
		
		if (currentOrientation == PORTRAIT)
		{
			info = info + "Orientation:Portrait";
		}
		else if (currentOrientation == LANDSCAPE_LEFT)
		{
			info = info + "Orientation:Landscape Left";
		}
		else
		{
			info = info + "Orientation:Landscape Right";
		}
		
		info = info + "\nBearing:"+direction+"\n";
		
		if (cv != null)
		{
			info = info + cv.printDebugData(locations, curLocation, currentOrientation,getAverageDirection());
		}
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "ar-debug@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AR Debug Data");
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, info);
		startActivity(emailIntent);		
	}
	
	
	
    @Override
    public void onResume()
    {
        super.onResume();
        
		PackageManager pm = getActivity().getPackageManager();	

		// Every start-up flag is reset, so each resume waits for a new fix and refilled buffers
		// before plotting.
		hasAllHardware = true;
		haveLocation = false;
		haveSensorData = false;
		rollCount = 0;
		numSensorReadings = 0;
		lastAverage = Float.NaN;
		// The camera view is added before setupLocationManager can attach the overlay, so the
		// overlay ends up above the preview.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			Log.d(TAG,"starting camera");
			startCamera();
		}
		else
		{
			hasAllHardware = false;
		}
		
		if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION))
		{
			setupLocationManager();
		}
		else
		{
			hasAllHardware = false;
		}
		
		if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS))
		{
			setupSensor();
		}
		else
		{
			hasAllHardware = false;
		}
		
		
		// The panel is forced here only on first use; warnings are still raised later through
		// updateErrorForLocation.
		final SharedPreferences settings = getActivity().getSharedPreferences("Ar_Prefs",0);
		
		boolean shownInfo = false;
		shownInfo = settings.getBoolean("shownArInfo",false);
		
		if (!shownInfo)
		{
			showStartupText();
			Log.d(TAG,"show start up");
		}
		else
		{
			showingMessage = false;
		}
    }
        
	public float getClosestLocationDistance(Location loc)
	{
		// The search starts at the limit, so the result never exceeds minDistanceSetting. An empty
		// list returns exactly the limit, which counts as out of bounds.
		float closestDistance = minDistanceSetting;
		
		for (AmpLocation curLoc : locations)
		{
			float distance = loc.distanceTo(curLoc.getLocation());
			
			if (distance < closestDistance)
			{
				closestDistance = distance;
			}
		}
		
		return closestDistance;
	}
	
	
	
	/**
	 * Must run before any showStartupText call, because every branch there reads startupInfoView.
	 */
	public void setupStartupInfoView()
	{
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        startupInfoView = (LinearLayout)inflater.inflate(R.layout.ar_message,null);       		
	}
	
	public void showStartupText()
	{
		boolean addedView = false;
		Log.d(TAG,"show startup text");
		
		final SharedPreferences settings = getActivity().getSharedPreferences("Ar_Prefs",0);
		
		boolean shownInfo = false;
		shownInfo = settings.getBoolean("shownArInfo",false);
		
		// Warnings win over the instructions and ignore the stored flag. The order is no fix, then
		// out of bounds, then missing hardware. The out-of-bounds branch can read curLocation
		// because haveLocation becomes true only after it is assigned.
		if (!inBounds || hasAllHardware == false || haveLocation == false)
		{			
			TextView t = (TextView)startupInfoView.findViewById(R.id.error_message);
			if (haveLocation == false)
			{
				Log.d(TAG,"don't have location yet.");
				t.setText("Determining your location...");
			}
			else if (inBounds == false)
			{
				Log.d(TAG,"have an out of bounds location:"+curLocation.getLatitude()+","+curLocation.getLongitude());
				t.setText(getResources().getString(R.string.augmented_reality_location_warning));
			}
			else
			{
				Log.d(TAG,"missing hardware");
				t.setText(getResources().getString(R.string.augmented_reality_hardware_warning));
			}
			startupInfoView.setVisibility(View.VISIBLE);
			startupInfoView.findViewById(R.id.additional_ar_instructions).setVisibility(LinearLayout.GONE);
			t.setVisibility(View.VISIBLE);
			addedView = true;
		}
		else if (shownInfo)
		{
			// Nothing is wrong and the instructions were already dismissed, so the panel is taken
			// off the layout below.
			Log.d(TAG,"shown info before, dont show again");

			startupInfoView.findViewById(R.id.error_message).setVisibility(TextView.GONE);	    	
			
			// secondary check to make sure - don't show this again.
			addedView = false;
		}
		else
		{
			
			startupInfoView.findViewById(R.id.error_message).setVisibility(TextView.GONE);	    	
			startupInfoView.findViewById(R.id.additional_ar_instructions).setVisibility(LinearLayout.VISIBLE);
			addedView = true;
			Log.d(TAG,"have not shown info before");
		}

		// A fresh click listener replaces the previous one on each call.
		setupStartButton();
		
		if (addedView)
		{
			// Reattaching a view that already has a parent would fail, so an attached panel is
			// only raised to the front.
			if (startupInfoView.getParent() == null)
   			 {
   				 Log.d(TAG,"add startupInfoView");
   				 mainLayout.addView(startupInfoView);
   			 }
   			 else
   			 {
   				 Log.d(TAG,"view already added");
   				mainLayout.bringChildToFront(startupInfoView);   				 
   			 }
			
			
			showingMessage = true;
		}
		else if (startupInfoView.getParent() != null)
		{	
			Log.d(TAG,"remove startupInfoView");
			mainLayout.removeView(startupInfoView);		
			showingMessage = false;
		}			
	}
		
	public void setupStartButton()
	{
		Button startButton = (Button)startupInfoView.findViewById(R.id.start_ar_button);			
		
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving the flag keeps the instructions from showing on later resumes; warnings
				// can still appear.
				mainLayout.removeView(startupInfoView);
				showingMessage = false;
				
				final SharedPreferences settings = getActivity().getSharedPreferences("Ar_Prefs",0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("shownArInfo", true);
				editor.commit();				
			}
		});		
	}

    public void updateErrorForLocation(Location location)
    {
    	Log.d(TAG,"start update error for location");

		final SharedPreferences settings = getActivity().getSharedPreferences("Ar_Prefs",0);
		
		boolean shownInfo = settings.getBoolean("shownArInfo",false);

    	
		// if we haven't yet shown the warning - lets show it
    	if (showingMessage == false && shownInfo == false)
    	{
    		showStartupText();
    	}    	
		
    	if (startupInfoView != null)
		{
    		// A null location counts as out of bounds, as does a closest distance equal to the
    		// limit. Example: with a limit of 8200, a closest location 9000 m away returns 8200,
    		// so inBounds is false.
    		if (location != null)
    		{
        		Log.d(TAG,"updating error for location:"+location.getLatitude()+","+location.getLongitude());
    			float closestDistance = getClosestLocationDistance(location);
            	Log.d(TAG,"closest distance is:"+closestDistance);
            	if (closestDistance >= minDistanceSetting)
            	{
            		inBounds = false;
            		Log.d(TAG,"out of bounds");
            	}
            	else 
            	{
            		inBounds = true;
            	}
    		}
    		else
    		{
    			inBounds = false;
    		}
    		
    		showStartupText();
		}    	
    }
    
    public void startCamera()
    {
    	// The preview is sized to the full display, with the status bar height taken from the top
    	// of the visible frame.
    	Display display = getActivity().getWindowManager().getDefaultDisplay();
    	int width = display.getWidth();
    	int height = display.getHeight();
    	
    	// determine status bar height
        Rect rectgle= new Rect();
        Window window= getActivity().getWindow();
        
        // margin above draw content on the screen
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int statusHeight= rectgle.top;
    	    	
    	// create our cameraView and add it to the layout
		cv = new CustomCameraView(getActivity(), width, height,statusHeight,30);
		mainLayout.addView(cv);
		
		addDebugButton();
    }
    
    public void stopCamera()
    {
        // remove the camera preview
        mainLayout.removeView(cv);
        // A new view is made on each resume, so clearing the reference keeps sensor callbacks from
        // drawing into a removed view.
        cv = null;    	
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Undoes each registration from onResume and restores the tab bar in case landscape mode
    	// had hidden it.
    	stopCamera();
    	Log.d(TAG, "doing all my unregistering");
    	
		if (locMan != null)
		{
			locMan.removeUpdates(this);
		}

		if (sensorMan != null)
		{
			sensorMan.unregisterListener((SensorEventListener) this);
		}	

		showTabBar();
    }


    protected void setupLocationManager()
    {
    	if (locMan != null)
    	{
    		locMan.requestLocationUpdates(ArMapFragment.this, 100L, 0);
    	}

    	// curLocation may survive from an earlier session, but haveLocation was just reset, so the
    	// panel reads "Determining your location..." until a new fix arrives.
    	updateErrorForLocation(curLocation);    	
    }

    
    protected void setupSensor()
    {
    	// Fresh zeroed buffers on each resume, so averages start empty.
    	directionBuffer = new float[BUFFER_SIZE];
    	rollBuffer = new float[BUFFER_SIZE];
    	directionBufferIndex = 0;
    	rollBufferIndex = 0;
    	
		sensorMan = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		 
		Sensor gsensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor msensor = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		        
 
		// Both sensors feed this one listener; onSensorChanged tells them apart by sensor type.
		sensorMan.registerListener(ArMapFragment.this, gsensor, SensorManager.SENSOR_DELAY_UI);
		 
		sensorMan.registerListener(ArMapFragment.this, msensor, SensorManager.SENSOR_DELAY_UI);
    }
    
    
    
	@Override
	public void onLocationChanged(Location location) 
	{
		if (curLocation == null)
		{
			curLocation = location;
		}
		
		if (curLocation.getLatitude() == location.getLatitude() && curLocation.getLongitude() == location.getLongitude())
		{
			
		}
		
	    // The declination from this field is added to each heading in onSensorChanged.
	    geoField = new GeomagneticField(
	            Double.valueOf(location.getLatitude()).floatValue(),
	            Double.valueOf(location.getLongitude()).floatValue(),
	            Double.valueOf(location.getAltitude()).floatValue(),
	            System.currentTimeMillis()
	        );	    
	    
		curLocation = location;
		Log.d(TAG,"current location is "+curLocation);
		haveLocation = true;
		updateErrorForLocation(curLocation);
		// Resetting lastAverage makes the plot below redraw for the new position even if the
		// heading has not changed.
		lastAverage = Float.NaN;
		plotLocations();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Weight of the newest sample in the low-pass filters. Example: from 0, a raw z value of 9.8
	 * gives 0.05 × 9.8 = 0.49.
	 */
	public static volatile float kFilteringFactor = 0.05f;
	
	public static volatile float inclination;
	
	private float filteredInclination;
	
	
	/**
	 * Filtered accelerometer z value; its sign decides which sign inclination takes.
	 */
	public static float aboveOrBelow = 0f;


	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		int type = event.sensor.getType();
		float[] data;
		if (type == Sensor.TYPE_ACCELEROMETER)
		{			
			data = mGData;
			// low-pass filter on the z axis
			aboveOrBelow = (float)((event.values[2] * kFilteringFactor) + (aboveOrBelow * (1.0 - kFilteringFactor)));
		}
		else if (type == Sensor.TYPE_MAGNETIC_FIELD)
		{
			data = mMData;
			filteredInclination = (float)((event.values[2] * kFilteringFactor) + (filteredInclination * (1.0 - kFilteringFactor)));
		
			if (aboveOrBelow > 0f)
			{
				inclination = -filteredInclination;
			}
			else
			{
				inclination = filteredInclination;
			}
		}
		else
		{
			// we should not be here.
			return;
		}
        // The latest reading of one sensor overwrites its buffer, so the rotation matrix always
        // pairs it with the other sensor's last reading.
        for (int i=0 ; i<3 ; i++)
        {
        	data[i] = event.values[i];
        }
        
        
        SensorManager.getRotationMatrix(mR, mI, mGData, mMData);

        WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

    	Display display = manager.getDefaultDisplay();
    	
		// determine orientation and adjust accordingly
		if (display.getRotation() == Surface.ROTATION_0)
		{
			// Each branch swaps axes so the heading follows the display rotation. ROTATION_180 and
			// ROTATION_270 both take the last branch.
			Log.d(TAG,"rotation is 0");
			SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X, SensorManager.AXIS_Z,mR);			
		}		
		else if (display.getRotation() == Surface.ROTATION_90)
		{
			Log.d(TAG,"rotation is 90");
			SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_Z,mR);
		}	
		else
		{
			Log.d(TAG,"rotation is 270");
			SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_Y, SensorManager.AXIS_Z,mR);
		}
        
        SensorManager.getOrientation(mR, mOrientation);

        
        // Radians converted to degrees and cut to whole numbers.
        int roll = (int) (mOrientation[2] * 57.2957795f);
        int pitch = (int) (mOrientation[1] * 57.2957795f); 
        
        // add roll to our roll buffer
        addRollToAvg(roll);
        rollCount++;
        
        // For the first 30 readings after a resume the orientation stays portrait, while the roll
        // buffer fills.
        if (rollCount <= MIN_ROLL_THRESHOLD)
        {
        	currentOrientation = PORTRAIT;
        }
        else
        {        
        	float avgRoll = getAverageRoll();
	        // Landscape needs an average roll of at least 80° either way while the phone is held
	        // within 30° of level in pitch. Anything else falls back to portrait.
	        if ((avgRoll >= 80.0f || avgRoll <= -80.0f) && (pitch <= 30 && pitch >= -30))
	        {
	        	// we are rotating to landscape - block orientation change/render
	        	if (currentOrientation == PORTRAIT)
	        	{
	        		Log.d(TAG,"rotated to landscape. roll count is:"+rollCount);
	        		hideTabBar();
	        	}
	        	
	        	if (avgRoll >= 80.0f)
	        	{
	        		currentOrientation = LANDSCAPE_RIGHT;
	        	}
	        	else
	        	{
	        		currentOrientation = LANDSCAPE_LEFT;
	        	}
	        }
	        else
	        {
	        	if (currentOrientation == LANDSCAPE_RIGHT || currentOrientation == LANDSCAPE_LEFT)
	        	{
	        		Log.d(TAG,"rotated to portrait. rollcount is:"+rollCount);
	        	}
	        	// Runs on every portrait reading, not only when the orientation changes.
	        	showTabBar();
	        	currentOrientation = PORTRAIT;
	        }

        }
        
        
        direction = ((float) Math.toDegrees(mOrientation[0]));
        
        if (geoField != null)
        {
        	
				// Example: an azimuth of -10° with declination 3° gives -7°, which wraps to 353°.
				direction += geoField.getDeclination();
				
				if (direction < 0.0f) 
				{
					// direction is a value between 0 and 360 not -180 - 0
					direction += 360.0f;
				}        	
        	

            addDirectionToAvg(direction);
            
            
            numSensorReadings++;
            
            // wait until the buffer has been filled with readings
            if (numSensorReadings > BUFFER_SIZE)
            {
            	// Set on the eleventh reading taken with geoField available, and it stays set
            	// until the next resume.
            	haveSensorData = true;
            }
            else
            {
            Log.d(TAG,"not enough readings.");
            }
            // With the phone tilted more than 30° either way, drawn locations are cleared and the
            // next level reading forces a redraw.
            if (pitch > 30 || pitch < -30)
            {
            	if (cv != null)
            	{
            		cv.clearLocations();
            	}
            	lastAverage = Float.NaN;
            }
            else
            {
	        	if (haveSensorData)
	        	{
	        		plotLocations();
	        	}
            }
           	
        }
        

	}
	
	private void hideTabBar()
    {
    	// Acts only when parentActivity is set. It switches the window to fullscreen and hides the
    	// tab widget.
    	if (parentActivity != null)
    	{
    		hideStatusBar();
    		parentTabs.getTabWidget().setVisibility(View.GONE);
        	backButtonDisabled = true;
    	}
    }
    
    private void showTabBar()
    {
    	if (parentActivity != null)
    	{
    		showStatusBar();
    		parentTabs.getTabWidget().setVisibility(View.VISIBLE);
    		backButtonDisabled = false;
    	}
    }	

	public void showStatusBar() 
	{
	    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
	    // Clears only the fullscreen bit and leaves other window flags alone.
	    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getActivity().getWindow().setAttributes(attrs);
	}

	public void hideStatusBar() 
	{
	    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
	    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getActivity().getWindow().setAttributes(attrs);
	}	

    
    /**
     * Ring of recent headings in degrees; 0 marks an empty slot.
     */
    public float[] directionBuffer;
    public int directionBufferIndex;
    /**
     * A reading more than 15° from the current average empties the buffer and is stored without
     * moving the index, so the next close reading overwrites it. Example: average 100, reading 120
     * resets; a following 122 replaces 120 and the index moves on. With an empty buffer the
     * average is 0, so any first heading above 15 starts this way.
     */
    public void addDirectionToAvg(float direction)
    {
    	// get the average with the current readings
    	float avgDirection = getAverageDirection();
    	
    	// if this new direction jumps away from the average - start over
    	if (Math.abs(direction - avgDirection) > 15)
    	{
    		// clear the buffer
    		Arrays.fill(directionBuffer, 0); 
    		
    		directionBuffer[directionBufferIndex] = direction;
    	}
    	else
    	{
    		directionBuffer[directionBufferIndex] = direction;
    		directionBufferIndex++;
    		
    		// reset index
    		if (directionBufferIndex >= directionBuffer.length)
    		{
    			directionBufferIndex = 0;
    		}
    	}
    }
    
    public float getAverageDirection()
    {
    	// Sums into an int, so each float is truncated as it is added. Example: {100.6, 101.2}
    	// gives 100, then 201, and integer division by 2 returns 100.0.
    	int total = 0;
    	float direction = 0f;
    	int count = 0;
    	for (float dir : directionBuffer)
    	{
    		if (dir != 0)
    		{
    			total += dir;
    			count ++;
    		}
    	}
    	
    	if (count > 0)
    	{
    		direction = total / count;
    	}
    	
    	return direction;
    }
    
    public int rollBufferIndex;
    /**
     * Same reset rule as addDirectionToAvg, applied to roll angles.
     */
    public void addRollToAvg(float roll)
    {
    	// get the average with the current readings
    	float avgRoll = getAverageRoll();
    	
    	// if this new roll jumps away from the average - start over
    	if (Math.abs(roll - avgRoll) > 15)
    	{
    		// clear the buffer
    		Arrays.fill(rollBuffer, 0); 
    		
    		rollBuffer[rollBufferIndex] = roll;
    	}
    	else
    	{
    		rollBuffer[rollBufferIndex] = roll;
    		rollBufferIndex++;
    		
    		// reset counter
    		if (rollBufferIndex >= rollBuffer.length)
    		{
    			rollBufferIndex = 0;
    		}
    	}
    }
    
    /**
     * Uses the same integer arithmetic as getAverageDirection. Readings of exactly 0 are skipped
     * as empty slots.
     */
    public float getAverageRoll()
    {
    	int total = 0;
    	float roll = 0f;
    	int count = 0;
    	for (float r : rollBuffer)
    	{
    		if (r != 0)
    		{
    			total += r;
    			count ++;
    		}
    	}
    	
    	if (count > 0)
    	{
    		roll = total / count;
    	}
    	
    	return roll;
    }
    
    
    
    /**
     * All three flags are reset in onResume, so nothing is drawn until a fix, an in-bounds check
     * and a full heading buffer arrive again.
     */
    public void plotLocations()
    {
		if (haveSensorData == true && haveLocation == true && inBounds == true)
		{
			float avg = getAverageDirection();
			
			// The camera view is redrawn only when the averaged heading changes or lastAverage has
			// been reset to NaN.
			if (avg != lastAverage)
			{
				lastAverage = avg;
				
				Log.d(TAG,"average direction:"+avg);
				
				if (cv != null)
				{
					cv.addIfVisible(locations, curLocation, currentOrientation,avg);
				}
			}
		}
    }
    
	@Override
	public void onLocationDisconnected()
	{
		
	}

}

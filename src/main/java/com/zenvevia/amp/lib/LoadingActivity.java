/*
 * Shows a splash screen at start-up, decides whether the app needs launching at all, loads
 * content, and then hands off to the home activity. onCreate reads the preview preferences and
 * resource flags, then takes one of several paths: finish at once when the app is already running,
 * reset the database in the background, send multi-domain apps to the start menu, or start
 * loading. Loading goes through launchLoadingThread, which either loads the local database and
 * shows an offline alert, skips the sync after a short delay, or runs LoadingTask with this
 * activity as the LoadingDelegate. finishedLoading checks the connection mode, does the optional
 * location and first-launch work, sets up billing, and calls showMainActivity, which starts the
 * home activity and finishes this one.
 */
package com.zenvevia.amp.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.c2dm.C2DMessaging;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.zenvevia.amp.lib.sync.LoadingService;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.util.Date;
import java.util.List;

import roboguice.activity.RoboActivity;

/**
 * 
 * This activity is where you start your application. It shows a splash screen while content is loaded and
 * network errors are detected.
 * 
 */

public class LoadingActivity extends RoboActivity implements LoadingDelegate, AmpLocationManager.AmpLocationListener,
        AbstractWebviewManager.WebviewManagerDelegate {

    private static final String TAG = "LoadingActivity";

    // Pref file names
    public static final String PREVIEW_PREFERENCES = "PreviewPrefs";
    /**
     * Preference file that holds the SyncLaunch, LastLaunch, LastSync and FirstLaunch keys used
     * below.
     */
    public static final String LAUNCH_PREFS = "LaunchPrefs";
    
    // Preference names
    public static final String PREVIEW_CODE_PREF = "PreviewCode";
    public static final String APP_DOMAIN_PREF = "AppDomainId";
    /**
     * Read with a default of true. When false, launchLoadingThread skips the sync unless
     * FORCE_SYNC_EXTRA is set.
     */
    public static final String SYNC_LAUNCH_PREF = "SyncLaunch";
	/**
	 * Path of a custom splash image. setupSplash ignores it when it is absent or only whitespace.
	 */
	public static final String SPLASH_PREF = "SplashPath";
	/**
	 * Written by LoadingTask after launchWebServices returns, whether or not that call succeeded.
	 */
	public static final String LAST_SYNC_TIME = "LastSync";

	/**
	 * SettingsManager key whose value overrides the show_startup_loading_dialog resource default.
	 */
	public static final String ADS_SHOW_STARTUP_LOADING_DIALOG = "showStartupLoadingDialog";
	
	// Intent Extra variables
	public static final String RESET_DB_EXTRA = "ResetDatabase";
	/**
	 * Forces the loading path in onCreate, and forces a sync even when SyncLaunch is false.
	 */
	public static final String FORCE_SYNC_EXTRA = "ForceSync";
	
    /**
     * Horizontal progress bar padding in dp. For example, at density 1.5 it becomes
     * (int)(20*1.5+0.5) = 30 px.
     */
    public static final int HORIZONTAL_BAR_PADDING = 20;

    /**
     * Number of services currently updating. (used to know how big the progressbar max should go)
     */
    private int numServicesUpdating;

    /**
     * Whether this is a Pbn app
     */
    private boolean isPbn = false;

    /**
     * Assigned in both onCreate and setupSplash from the same PreviewPrefs file.
     */
    SharedPreferences previewPrefs;

    /**
     * Injected by RoboGuice during super.onCreate, so it is usable from onCreate onward.
     */
    @Inject
    FlurryManager flurryManager;
    
    @Inject
    LoadingService loadingService;
    
	@Inject
	private AmpLocationManager mLocationManager;

	@Inject
	private HostProvider hostProvider;
	
	@Inject
	private BillingManager billingManager;

	/**
	 * Only created in setupProgressBar when showStartupLoadingDialog is true. It stays null
	 * otherwise, which is why every use checks for null first.
	 */
	private Dialog progressDialog;
	/**
	 * Starts from the resource value in onCreate, and the SettingsManager setting may then replace
	 * it.
	 */
	private boolean showStartupLoadingDialog = false;

    /**
     * Starts a Flurry session with the app key and logs the Loading page view. The session is
     * closed in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        BugSenseHandler.leaveBreadcrumb("Loading");

        Log.d(TAG, "application started:" + System.currentTimeMillis());
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
        flurryManager.logPageView("Loading");
    }

    /**
     * Ends the Flurry session and drops location updates so none arrive while the activity is
     * invisible.
     */
    @Override
    public void onStop() {
        super.onStop();
        mLocationManager.removeUpdates(this);
        FlurryAgent.onEndSession(this);
    }

    /**
     * Chooses the splash in priority order: a non-blank preference path first, then the pro
     * drawable for Pbn apps, then the standard drawable. It relies on isPbn already being set,
     * which onCreate does before calling this.
     */
    public void setupSplash() {
    	setContentView(R.layout.splash);
    	Log.d(TAG, "set splash layout");
    	
		final boolean isSub = getIntent().getBooleanExtra("is_sub_loading", false);
    	// We want to make sure that we start with the correct splash
		final ImageView splash = (ImageView) findViewById(R.id.splash_image_view);
		if (splash != null) {
			String splashPath = null;
		
			previewPrefs = getSharedPreferences(PREVIEW_PREFERENCES, MODE_PRIVATE);
	        if( previewPrefs != null )
	        {
	        	splashPath = previewPrefs.getString(SPLASH_PREF, null);
	        	Log.d(TAG, "splash pref is " + splashPath);
	        }
	        else
	        {
	        	Log.d(TAG, "previewPrefs is null");	
	        }
			
	        // Note: The splash from preferences takes precedence over the default splash.
	        if (splashPath != null && splashPath.trim().length() > 0) {
	        	Log.d(TAG, "setting splash to path:" + splashPath);
	        	splash.setImageDrawable(ImageFinder.getDrawable(splashPath));	
	        }
            else if(isPbn)
            {
                splash.setImageResource(R.drawable.splash_pro);
            }
	        else
	        {
	        	Log.d(TAG, "setting standard splash image");
	        	splash.setImageResource(R.drawable.splash);
	        }
		}

		// Runs after the whole chain, so for sub-loading the current domain's "splash" drawable
		// replaces whatever was chosen above.
		if(isSub){
			splash.setImageResource(AppDomain.getResID(getApplicationContext(), "splash", "drawable"));
		}
    }
            
    /**
     * Must apply the preview domain id and read the flags before deciding whether to load or just
     * finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Log.d(TAG, "onCreate");

    	previewPrefs = getSharedPreferences(PREVIEW_PREFERENCES, MODE_PRIVATE);
        if( previewPrefs == null )
        {
        	Log.d(TAG, "previewPrefs is null");	
        }
        
        // Applied first so that every later AppDomain lookup sees the previewed domain.
        String appDomainId = previewPrefs.getString(APP_DOMAIN_PREF, null);
        if( appDomainId != null && appDomainId.trim().length() > 0 )
        {
        	AppDomain.setAppDomainID(appDomainId);
        	Log.d(TAG, "PREVIEW APP AppDomainId is " + appDomainId);
        }

    	// Registers for C2DM only when the resource allows it and a network is currently
    	// available.
    	if(getResources().getBoolean(R.bool.accept_c2dm) && ConnectivityService.networkAvailable()){
        	Log.d(TAG, "Register for c2dm");
    		C2DMessaging.register(this);
        }

        isPbn = getResources().getBoolean(R.bool.is_pbn);
        showStartupLoadingDialog = getResources().getBoolean(R.bool.show_startup_loading_dialog);
        // Any exception from the settings lookup is swallowed, which keeps the resource default.
        try {
			showStartupLoadingDialog = SettingsManager.getBooleanSetting(ADS_SHOW_STARTUP_LOADING_DIALOG, showStartupLoadingDialog);
		} catch (Exception e) {}

        final boolean isSub = getIntent().getBooleanExtra("is_sub_loading", false);
        boolean isPreview = getIntent().getBooleanExtra("isPreview", false);
        boolean forceSync = getIntent().getBooleanExtra(FORCE_SYNC_EXTRA, false);
        
        // Set screen_density and screen_size
        LibraryApplication.setScreenInfo(this);
        
        // Loading is skipped only when the app is already running and none of the sub-loading,
        // preview or force-sync flags is set.
        if ((!needStartApp() && !isSub && !isPreview && !forceSync)) {
            if ( getIntent().getBooleanExtra(RESET_DB_EXTRA, false) )
            {
            	// Reset the database.
            	ResetDatabaseTask task = new ResetDatabaseTask();
            	// The reset runs off the UI thread, and its onPostExecute opens the main activity.
            	task.execute();
            }
            else
            {
	            Log.d(TAG, "finishing loading activity");
	
	            // Remove location updates if they have been requested
	            if (mLocationManager != null) {
	                mLocationManager.removeUpdates(this);
	            }
	            
	            Log.d(TAG, "calling finish2");
	            // Closes this screen so the existing task shows again, without loading anything.
	            finish();
            }
        } else {

        	// setupSplash installs the splash layout, so it must run before setupProgressBar looks
        	// up the bar inside it.
        	setupSplash();
        	setupProgressBar();        	

            boolean hasMultipleDomains = getResources().getBoolean(R.bool.has_multiple_domains);

            // Multi-domain apps go to the start menu, but a sub-load is already inside a chosen
            // domain and keeps loading here.
            if (hasMultipleDomains && !isSub) {
                // Go to the start menu
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), StartMenuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                // force update
                updateWebservice(0, numServicesUpdating);

                Log.d(TAG, "calling finish");
				// finish is called before startActivity, so this screen does not stay in the back
				// stack.
				finish();
				startActivity(intent);
            } else {
            	// True when the local-mode alert was shown. In that case the alert's buttons
            	// continue the launch instead of this method.
            	boolean alreadyLaunched = false;
            	
            	if (getResources().getBoolean(R.bool.show_time_since_last_launch_message))
            	{
            		alreadyLaunched = handleLaunchMessage();
            	}

            	if (!alreadyLaunched)
            	{
            		// Clears the loading service state before any loading starts.
            		loadingService.reset(); // This starts the app fresh
            		launchLoadingThread();
            	}
            }

            // GPS and Location Support
            Log.d(TAG, "start requesting location updates");
            // These updates are dropped on the first fix in onLocationChanged, or on pause, stop
            // or destroy.
            mLocationManager.requestLocationUpdates(this, 1000, 0, 20000);
        }
    }
    
    /**
     * Picks how to load based on the connection mode and the sync preference. Every branch ends in
     * showMainActivity, either directly or through an alert or callback.
     */
    private void launchLoadingThread()
    {
    	ConnectionModeService connectionSvc = Factory.createNewConnectionMode();
    	// Mode 3: no internet connection
    	if( connectionSvc.getCurrentMode() == 3 )
    	{
    		// With no connection, the local database is loaded and then the alert explains the
    		// offline state. Pressing OK opens the main activity.
    		loadingService.loadDatabase();
    		Log.e(TAG, "no internet connection");
    		showStartupAlert(connectionSvc);	
    	}
    	else
    	{
    		// A missing SyncLaunch preference counts as true, so a sync happens by default.
    		boolean sync = getSharedPreferences(LAUNCH_PREFS, MODE_PRIVATE).getBoolean(SYNC_LAUNCH_PREF, true);
    		if( !sync && !getIntent().getBooleanExtra(FORCE_SYNC_EXTRA, false))
    		{
    			// Load without a sync.
                final Handler handler = new Handler();
                // Posts to the UI thread 500 ms later, so the splash is visible briefly before the
                // main activity opens.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMainActivity();
                    }
                }, 500);
    		}
    		else
    		{
	    		// Launch asynctask
	    		LoadingTask task = new LoadingTask();
	    		// Runs the web service sync in the background. See LoadingTask for how completion
	    		// is handled.
	    		task.execute();
    		}
    	}
    }
    
    /**
     * Shows an alert if at least max_num_days_since_last_launch days passed between this launch and the last one.
     * @return true if the local mode alert was shown, false otherwise
     */
    private boolean handleLaunchMessage()
    {    	   
    	// Only becomes true when the alert is actually shown.
    	boolean handled = false;
    	// Stored in milliseconds. Zero means no launch has been recorded yet.
    	long lastLaunch = getSharedPreferences(LAUNCH_PREFS, MODE_PRIVATE).getLong("LastLaunch", 0);
    	Log.d(TAG, "last launch:" + lastLaunch);
    	
    	long now = new Date().getTime();
    	Log.d(TAG, "now:" + now);
    	// On a first launch (zero) the alert is never shown, and the current time is simply
    	// recorded below.
    	if( lastLaunch != 0 )
    	{
	    	long timeSinceLastLaunch = now-lastLaunch;
	    	
	    	// Time was stored in ms
	    	long daysSinceLastLaunch = timeSinceLastLaunch/(1000*60*60*24);
	    	Log.d(TAG, "days since last launch:" + daysSinceLastLaunch);
	    	
	    	int maxNumDays = getResources().getInteger(R.integer.max_num_days_since_last_launch);
	    	// With maxNumDays of 7, a gap of exactly 7 whole days already triggers the alert.
	    	if(daysSinceLastLaunch >= maxNumDays)
	    	{
	    		showLocalModeAlert();
	    		handled = true;
	    	}
    	}
    	
    	// If we didn't handle the alert, then set the current time
    	if(!handled)
    	{
    		setLastLaunch(now);
    	}
    	
    	return handled;
    }
    
    /**
     * commit writes the value synchronously on the calling thread.
     */
    private void setLastLaunch(long time)
    {
    	SharedPreferences settings = getSharedPreferences(LAUNCH_PREFS, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putLong("LastLaunch", time);
    	editor.commit();
    }

    /**
     * Local Mode goes straight to the main activity without syncing. Download records the current
     * time as the last launch and then runs launchLoadingThread.
     */
    private void showLocalModeAlert()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.time_since_last_launch_title);
		builder.setMessage(R.string.time_since_last_launch_message);
        builder.setNegativeButton("Local Mode", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	// Don't download new content!   
            	showMainActivity();
            }

        });
		builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {  
            	setLastLaunch(new Date().getTime());
            	launchLoadingThread();
            }

        });
		
		builder.show();
    }
    
    /**
     * Either configures the progress bar inside the splash layout or, in dialog mode, shows a
     * separate non-cancelable loading dialog instead.
     */
    public void setupProgressBar()
    {
        final ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
        // Check whether the progress bar is enabled
        boolean showBar = getResources().getBoolean(R.bool.show_loading_bar);
        // The bar is hidden when disabled by resource, and also in dialog mode because progress
        // then goes to the dialog's own bar.
        if (!showBar || showStartupLoadingDialog) {
            // Hide progress bar
            bar.setVisibility(ProgressBar.GONE);
        }

        // Move progress bar down the splash screen based on the aspect and density
        if (!showStartupLoadingDialog) {
            final float scale = getResources().getDisplayMetrics().density;
            // The + 0.5f rounds to the nearest pixel. For example, 20 dp at density 2.0 gives 40
            // px.
            final int paddingPixels = (int) (LoadingActivity.HORIZONTAL_BAR_PADDING*scale + 0.5f);
            int paddingTop = 0;
            int paddingBottom = 0;

            // The string resource must hold a number, or parseFloat throws NumberFormatException.
            float splashPadding = Float.parseFloat(getResources().getString(R.string.splash_padding_top));
            // Indeterminate bars keep their existing layout params and get only horizontal
            // padding, because both paddingTop and paddingBottom stay 0.
            if (getResources().getBoolean(R.bool.pad_splash_from_bottom) && !bar.isIndeterminate()) {
                paddingBottom = (int) (splashPadding*scale + 0.5f);
                bar.setLayoutParams(new FrameLayout.LayoutParams(
                              LayoutParams.FILL_PARENT, 
                              LayoutParams.WRAP_CONTENT, 
                              Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)
                              );
            } else if (!bar.isIndeterminate()) {
                paddingTop = (int) (splashPadding*scale + 0.5f);
                bar.setLayoutParams(new FrameLayout.LayoutParams(
                              LayoutParams.FILL_PARENT, 
                              LayoutParams.WRAP_CONTENT, 
                              Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                              );
            }
            bar.setPadding(paddingPixels, paddingTop, paddingPixels, paddingBottom);
        }
        else {

            // Non-cancelable, so back cannot dismiss it. It is dismissed in finishedLoading or
            // showMainActivity.
            progressDialog = new Dialog(this, R.style.Dialog_Transparent_NoDim);
            progressDialog.setContentView(R.layout.loading_dialog);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Location updates are dropped whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        Log.d(TAG, "onPause");

        // Remove location updates if they have been requested
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "destroy");

        // Remove location updates if they have been requested
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Loads the app domain settings, starts the home activity with CLEAR_TOP, dismisses any
     * loading dialog and finishes this screen.
     */
    private void showMainActivity() {

        // setup app domain
        LibraryApplication.getAppDomainSettings();

        // launch
        Intent intent = Factory.getHomeActivity();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Forwards the requested item id, or 0 when none was given, so the home activity can open
        // it.
        int startId = getIntent().getIntExtra("ItemIdToLoad", 0);
        intent.putExtra("ItemIdToLoad", startId);
        intent.putExtra("JustLaunched", true);

        startActivity(intent);

        flurryManager.logEndPageView("Loading");

        // finish this screen
        Log.d(TAG, "finish loading activity");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        finish();
    }

    /**
     * Only one fix is wanted, so updates are removed as soon as the first location arrives.
     */
    @Override
    public void onLocationChanged(Location location) {
    	Log.d(TAG, "have location " + location.getLatitude() + "," + location.getLongitude());
        // remove poll location updates
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationDisconnected() {
    }

    /**
     * Returns false only when a task whose base activity is in this package holds more than one
     * activity and no ItemIdToLoad extra was passed. For example, an app task with 3 activities
     * gives false, while one with 1 activity gives true.
     */
    private boolean needStartApp() {
        String ourAppPackageName = getPackageName();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1024);
        int size = taskInfo.size();
        // An empty task list is treated as a fresh start.
        if (size == 0) {

            return true;
        }

        for (int i = 0; i < size; i++) {
            ActivityManager.RunningTaskInfo task = taskInfo.get(i);
            // Any ItemIdToLoad extra makes this test fail for every task, so the method then
            // returns true.
            if (ourAppPackageName.equals(task.baseActivity.getPackageName()) &&
                    getIntent().getIntExtra("ItemIdToLoad", -1) == -1) {
                if (task.numActivities == 1) {
                    return true;
                }
                else {
                    return false;
                }
            }

        }
        return true;

    }

    @Override
    public void reloadWebview(String content) {
        // NO-OP
    }

    /**
     * Delegate progress callback. It writes to the splash bar, or to the dialog's bar when the
     * dialog is in use.
     */
    @Override
    public void updateWebservice(int done, int max) {
        if (!showStartupLoadingDialog) {
            ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
            bar.setMax(max);
            bar.setProgress(done);
            Log.d(TAG, "set progress bar: " + done + " max is " + max);
        }
        else if (progressDialog != null) {
            ProgressBar pb = (ProgressBar) progressDialog.getWindow().findViewById(R.id.loading_dialog_progress_bar);
            pb.setMax(max);
            pb.setProgress(done);
        }
    }

    @Override
    public void handleError() {
    // NO-OP
    }

    /**
     * Finishes start-up: reports a connection problem through the startup alert, otherwise does
     * the start-up extras and opens the main activity.
     */
    @Override
    public void finishedLoading() {
        LibraryApplication.populateAppDomainSettings();
        String host = hostProvider.getDataServiceUrl();
        // Non-production hosts show a toast with the data service URL.
        if(!hostProvider.isProduction()){
        	Toast.makeText(this, "Connecting to " + host , Toast.LENGTH_LONG).show();
        }
        
        ConnectionModeService svc = Factory.getConnectionMode();
        // Mode 1: connected to the data service
        if (svc.getCurrentMode() != 1) {
        	Log.d(TAG, "had an error show message");
            showStartupAlert(svc);
        }
        else {
        	Log.d(TAG, "no error. show main activity");
        	
        	// Do location work
            if (LibraryApplication.getAppDomainSettingBoolean("SendLocationAtStartup", false)) {
            	Log.d(TAG, "request updates");
                mLocationManager.requestLocationUpdates(this);
    			
    			Log.d(TAG, "schedule send location");
    			mLocationManager.scheduleSendLocationToServer();
    			Log.d(TAG, "finished location work");
            }

            // call dialog dismiss only if it's being displayed and hasn't been dismissed
            // Seems that dismissing dialog but not closing LoadingActivity yet leads to this state
            if (progressDialog != null && progressDialog.isShowing()) {
            	progressDialog.dismiss();
            }       
            Log.d(TAG, "pastLocationWork and dialog dismiss");
            
            // Launch Facebook Async Publish Method (Tracking Mobile App Install)
            SharedPreferences settings = getSharedPreferences(LAUNCH_PREFS, MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();
            // -1 means the key was never written, which marks the first launch. It is set to 0
            // once the install event is sent.
            int firstLaunch = settings.getInt("FirstLaunch", -1);
            if (firstLaunch == -1) {
                Log.d(TAG, "first launch. installing facebook async publish install");
                String appId = LibraryApplication.getAppDomainSetting("facebookappid");
                // Uses the domain's Facebook app id, falling back to the bundled resource when the
                // domain has none.
                if (appId == null) { appId = getResources().getString(R.string.fb_app_id); }
                AppEventsLogger.activateApp(this, appId);
                settingsEditor.putInt("FirstLaunch", 0);
                settingsEditor.commit();
            }
            else {
                Log.d(TAG, "not first launch");
            }
            Log.d(TAG, "really show main");
            // Billing is set up before the main activity opens.
            setupInAppBilling();
            showMainActivity();
        }
    }

    /**
     * Runs launchWebServices off the UI thread. uiHandler is created in onPreExecute so it is
     * bound to the UI thread, letting the service post results back there.
     */
    private class LoadingTask extends AsyncTask<Void, Void, Boolean>
    {
    	Handler uiHandler;

		@Override
		protected void onPreExecute() 
		{
		    // Called on UI thread	
			super.onPreExecute();
			uiHandler = new Handler();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			// Passes this activity as the delegate for progress callbacks.
			boolean success = loadingService.launchWebServices(LoadingActivity.this, uiHandler);
			

            SharedPreferences settings = getSharedPreferences(LAUNCH_PREFS, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Records the sync time after the call returns, whether it succeeded or failed.
            editor.putLong(LAST_SYNC_TIME, System.currentTimeMillis());
            editor.commit();
                
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) // This runs on the UI thread
		{
			// Did this finish correctly?
			if( !result )
			{
				Log.d(TAG, "Error launching app");
				finishedLoading();
			} 
			else
			{
				Log.d(TAG, "No error launching app");
			}
			
			super.onPostExecute(result);
		}
    }
    
    /**
     * Deletes and reloads the database off the UI thread, then opens the main activity on the UI
     * thread.
     */
    private class ResetDatabaseTask extends AsyncTask<Void, Void, Void>
    {
		@Override
		protected Void doInBackground(Void... params) 
		{
			Log.d(TAG, "RESETTING DATABASE");
			
        	// Delete the database and then load yourself fresh.
        	loadingService.reset();
        	loadingService.loadDatabase();
        	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) // This runs on the UI thread
		{
			Log.d(TAG, "FINISH LOADING ACTIVITY");
			showMainActivity();
		}
    }
    
    private void setupInAppBilling() {
    	billingManager.setupBilling();
    }
    
    /**
     * Shows the connection service's startup title and message. Pressing OK dismisses the alert
     * and continues to the main activity.
     */
    public void showStartupAlert(ConnectionModeService svc){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(svc.getStartupMessageTitle());
        builder.setMessage(svc.getStartupMessage());
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
                showMainActivity();
            }
        });
        builder.show();
    }
}

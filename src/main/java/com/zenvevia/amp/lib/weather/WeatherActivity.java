/*
 * Shows the weather forecast for the device's position in a WebView, loading a forecast page built
 * from the latitude and longitude of each fix. onCreate shows a loading dialog, sets the
 * background, configures the WebView, subscribes to location updates, and immediately loads the
 * page for the last known GPS fix, or the general weather site when there is none. Later location
 * changes reload the forecast; losing location shows a dialog and the general site only if no page
 * has been loaded yet. The options menu opens SevereWeatherActivity, and onDestroy removes the
 * location listener and stops the alert service.
 */
package com.zenvevia.amp.lib.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.google.inject.Inject;

public class WeatherActivity extends AMPActivity implements AmpLocationManager.AmpLocationListener {
	private static final String TAG = "WeatherActivity";

	private static final String NOAA_WEBSITE = "http://www.weather.gov/";
	
	private static final String NOAA_FORECAST = "http://forecast.weather.gov/MapClick.php?";
    private static final String LATITUDE_PARAM = "lat=";
    private static final String LONGITUDE_PARAM = "lon=";

	private WebView mWebView;
    /**
     * Set by loadUrl; onLocationDisconnected reads it so that an already loaded page is not
     * replaced by the fallback site.
     */
    private boolean pageDisplayed = false;

    @Inject
    SponsorService sponsorService;
    
    @Inject
    private AmpLocationManager mLocationManager;
    
    private ProgressDialog mProgressDialog;
    private int rootId;
     
     @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shown before the layout is set and dismissed in onPageFinished, so it stays up until the
		// first page finishes loading.
		mProgressDialog = ProgressDialog.show(WeatherActivity.this, "", getString(R.string.progressdialog_text_loading));
		setContentView(R.layout.page);
		
     	final View scrollView = findViewById(R.id.scrollview); 
     	
     	rootId = getIntent().getIntExtra("Id", 0);
     	
     	final Drawable backgroundImage = ImageFinder.getBackgroundImage(rootId);
     	if (backgroundImage == null) {
     		Log.d(TAG, "BackgroundName is null");
     		scrollView.setBackgroundResource(
     				AppDomain.getResID(getApplicationContext(), "background", "drawable"));
     	} else {
     		Log.d(TAG, "BackgroundName is NOT null.  I have a drawable");
     		scrollView.setBackgroundDrawable(backgroundImage);
     	}
     	
     	mWebView = (WebView) findViewById(R.id.webview);
     	configureWebView();
     	
		// Holds milliseconds: for example, a resource value of 5 minutes gives 5 * 60 * 1000 =
		// 300000.
		final int updateSecs = getResources().getInteger(R.integer.minutes_between_location_updates) * 60 * 1000;
		// Holds meters: for example, a resource value of 2 km gives 2000.
		final int updateKm = getResources().getInteger(R.integer.kilometers_between_location_updates) * 1000;

     	mLocationManager.requestLocationUpdates(this, updateSecs, updateKm, true, false);
     	// load page with last fix
        final Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Without a GPS fix the general weather site is shown until onLocationChanged supplies a
        // position.
        if (loc != null) {
        	updateLocation(loc);
        } else {
            showNoGpsPage();
        }
    }
    
    private void configureWebView(){
    	final Activity activity = this;
    	mWebView.setWebChromeClient(new WebChromeClient() {
    		@Override
    		public void onProgressChanged(WebView view, int progress) {
    			// WebView reports progress from 0 to 100 while Activity.setProgress expects 0 to
    			// 10000, so for example 50 becomes 5000.
    			activity.setProgress(progress * 100);
    		}
    	});
    	mWebView.setWebViewClient(new WebViewClient() {
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			// Loading each link in the same WebView and returning true keeps navigation inside
    			// this activity instead of handing the URL to another app.
    			view.loadUrl(url);
    			return true;
    		};
    		@Override
    		public void onPageFinished(WebView view, String url) {
    			// onPageFinished fires for every page load, so the check avoids dismissing a
    			// dialog that is already gone.
    			if(mProgressDialog.isShowing()) {
    				mProgressDialog.dismiss();
    			}
    		}
    		
    		@Override
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    			// Uses the managed-dialog mechanism; onCreateDialog builds the dialog the first
    			// time each id is requested.
    			activity.showDialog(DIALOG_NONETWORK_ID);
    		}
    	});
    	mWebView.getSettings().setBuiltInZoomControls(true);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Location listening ends with the activity, and the following stopService asks the alert
        // service to stop whatever the stored alertsEnabled preference says.
        mLocationManager.removeUpdates(this);
        // turn off the alerts service
    	stopService(new Intent(this, WeatherAlertService.class));
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	sponsorService.checkSponsorBarAndShow((Button)this.findViewById(R.id.sponsor_bar), this,rootId);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	sponsorService.pauseSponsorBar();
    }

	public void onLocationChanged(Location location) {
		Log.d(TAG, "Location changed");
		updateLocation(location);
	}
    
	private void updateLocation(final Location location) {
		Log.d(TAG, "Updating location: " + location);
        // For example, latitude 38.9 and longitude -77.0 append the query lat=38.9&lon=-77.0 to
        // the forecast address.
        final String url = NOAA_FORECAST +
            LATITUDE_PARAM + location.getLatitude() +
            "&" + LONGITUDE_PARAM + location.getLongitude();
        
        loadUrl(url);
	}
	
	private void loadUrl(String url) {
        Log.d(TAG, "Viewing URL " + url);
        mWebView.loadUrl(url);
        Log.d(TAG, "done");
        pageDisplayed = true;
	}

	public void onLocationDisconnected() {
		Log.d(TAG, "GPS disabled");
        // The fallback dialog and site appear only while no page has been loaded, so a forecast
        // already on screen stays visible.
        if (!pageDisplayed) {
            showDialog(DIALOG_NOLOCATION_ID);
            showNoGpsPage();
        }
	}

	private void showNoGpsPage() {
        loadUrl(NOAA_WEBSITE);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
    	final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.options, menu);
        return true;  
    } 
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only menu_alerts is handled here; any other item goes to the superclass, whose result is
		// returned.
		boolean handled = true;

		if(item.getItemId() == R.id.menu_alerts) {
            final Intent intent = new Intent(this, SevereWeatherActivity.class);
            startActivity(intent);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

    private static final int DIALOG_NOLOCATION_ID = 0;
    private static final int DIALOG_NONETWORK_ID = 1;

    @Override
    protected Dialog onCreateDialog(int id) {
    	final AlertDialog dialog;
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setMessage(R.string.dialog_notavailable_text)        
	           .setCancelable(true)
	           .setPositiveButton(R.string.button_ok, null);
    	
    	// Both dialogs share the message and OK button, and only the title depends on the id; an
    	// unknown id gets a dialog with no title.
    	switch(id) {
    	case DIALOG_NOLOCATION_ID:
    		builder.setTitle(R.string.dialog_notavailable_title_gps);
    		break;

    	case DIALOG_NONETWORK_ID:
    		builder.setTitle(R.string.dialog_notavailable_title_connectivity);
    		break;
    	}
    	
    	dialog = builder.create();
    	return dialog;
    }
}

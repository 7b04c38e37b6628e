/*
 * Screen showing the current severe-weather alert text and a checkbox that turns the alert service
 * on or off. onCreate binds to WeatherAlertService; once connected, the binder supplies the
 * current alerts, and while the screen is resumed a broadcast receiver replaces the text with each
 * ALERT broadcast's details extra. The checkbox starts or stops the service and stores the choice
 * in default shared preferences under alertsEnabled, which the static isAlertsEnabled reads for
 * other classes too. Binding lasts from onCreate to onDestroy; the receiver and sponsor bar follow
 * onResume and onPause.
 */
package com.zenvevia.amp.lib.weather;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.google.inject.Inject;

public class SevereWeatherActivity extends AMPActivity implements CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "SevereWeatherActivity";

    private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent);
            // Shows the details carried by the broadcast, or the no-alerts text when they are
            // blank.
            updateView(intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS"));
        }
    };
    private final IntentFilter filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");

    {
    	filter.addDataScheme("alert");
    }

    private TextView mAlertsView;
    private CheckBox mAlertsCheckBox;
    /**
     * Set when the bound service connects and cleared on disconnect; onResume reads it to choose
     * between the service's alerts and the placeholder text.
     */
    private WeatherAlertService.AlertBinder mAlertBinder;
    private ServiceConnection mServiceConnection;
    
    public static final String ALERTS_ENABLED_KEY = "alertsEnabled";
    public static final boolean ALERTS_ENABLED_DEFAULT = true;

    @Inject
    SponsorService sponsorService;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.severe_weather);
        
        final View scrollView = findViewById(R.id.scrollview); 
     	
        // The Id extra defaults to 0 when absent; a null drawable falls back to the drawable
        // resource named background.
        final Drawable backgroundImage = ImageFinder.getBackgroundImage(getIntent().getIntExtra("Id", 0));
     	if (backgroundImage == null) {
     		Log.d(TAG, "BackgroundName is null");
     		scrollView.setBackgroundResource(
     				AppDomain.getResID(getApplicationContext(), "background", "drawable"));
     	} else {
     		Log.d(TAG, "BackgroundName is NOT null.  I have a drawable");
     		scrollView.setBackgroundDrawable(backgroundImage);
     	}
        
        mAlertsView = (TextView) findViewById(R.id.alerts_calc_main);
        mAlertsCheckBox = (CheckBox) findViewById(R.id.alerts_checkbox_enable);
        // The stored state is applied before the listener is attached, so restoring it does not
        // trigger onCheckedChanged and start or stop the service.
        mAlertsCheckBox.setChecked(isAlertsEnabled());
        mAlertsCheckBox.setOnCheckedChangeListener(this);
        
        mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been established
                mAlertBinder = (WeatherAlertService.AlertBinder) service;
                updateView(mAlertBinder.getCurrentAlerts());
            }

            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been unexpectedly
                // disconnected.
                mAlertBinder = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running, so this binding alone keeps
        // it alive until onDestroy unbinds it.
        bindService(new Intent(this, WeatherAlertService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
	public void onResume() {
		super.onResume();
		
        Log.d(TAG, "Registering receiver: " + this);
        // On the first resume the asynchronous connection has not been made yet, so the
        // placeholder shows until onServiceConnected fills the view.
        if (mAlertBinder != null) {
        	updateView(mAlertBinder.getCurrentAlerts());
        } else {
        	updateView(getString(R.string.no_alerts_text));
        }
		registerReceiver(mAlertsReceiver, filter);
		sponsorService.checkSponsorBarAndShow((Button)this.findViewById(R.id.sponsor_bar),this,0);
	}
    
    @Override
	public void onPause() {
		super.onPause();
        // Paired with the registration in onResume, so broadcasts only update the view while the
        // screen is in the foreground.
        unregisterReceiver(mAlertsReceiver);
        sponsorService.pauseSponsorBar();
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    void updateView(String alert) {
        // Whitespace-only text counts as empty: for example "  " trims to length 0 and shows the
        // no-alerts string.
        if (alert.trim().length()==0) {
        	Log.d(TAG, "no alerts");
            mAlertsView.setText(getString(R.string.no_alerts_text));
        } else { 
        	Log.d(TAG, "have alerts");
            mAlertsView.setText(alert);
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A started service keeps running after this screen unbinds; stopService ends it only once
        // no bindings remain, so it stays up while this activity is still bound.
        if (isChecked) {
            startService(new Intent(this, WeatherAlertService.class));
        } else {
            stopService(new Intent(this, WeatherAlertService.class));
        }
        setAlertsEnabled(isChecked);
    }

    /**
     * Static so other classes, such as AlertReceiverActivity, can check the setting; it reads
     * through the application-wide context and returns true when the key was never written.
     */
    public static boolean isAlertsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(LibraryApplication.context).getBoolean(ALERTS_ENABLED_KEY, ALERTS_ENABLED_DEFAULT);
    }
    
    public static void setAlertsEnabled(boolean isEnabled) {
        // commit writes synchronously, so the value is stored before the method returns.
        PreferenceManager.getDefaultSharedPreferences(LibraryApplication.context).edit().putBoolean(ALERTS_ENABLED_KEY, isEnabled).commit();
    }
}

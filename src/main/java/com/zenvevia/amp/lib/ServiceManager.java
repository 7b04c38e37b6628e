/*
 * resumeServices and pauseServices both reread the SendLocationAtStartup app setting, defaulting
 * to false: resume builds an intent for SendLocationService, starts it and keeps the intent, and
 * pause stops the service through that kept intent. The other four methods have empty bodies.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zenvevia.amp.lib.locations.SendLocationService;

// Starts and stops the location-sending service along with the activity lifecycle
public class ServiceManager {

	private static final String TAG = "ServiceManger";

	/**
	 * Null until a resume with the setting on; pause does nothing while it is null.
	 */
	private Intent sendLocationService;
	
	public ServiceManager(){
		Log.d(TAG,"creating service manager");
	}
	
	public void startServices(){
	}
	
	public void stopServices(){
	}
	
	public void pauseServices(Activity currentActivity){
		boolean sendLocationAtStartup = LibraryApplication.getAppDomainSettingBoolean("SendLocationAtStartup", false);

        // Because the setting is read again here, a service started on resume is stopped only if
        // the setting is still on.
        if (sendLocationAtStartup && sendLocationService != null) {
        	currentActivity.stopService(sendLocationService);
        }
	}
	
	public void resumeServices(Activity currentActivity){
		boolean sendLocationAtStartup = LibraryApplication.getAppDomainSettingBoolean("SendLocationAtStartup", false);
        if (sendLocationAtStartup) {
            sendLocationService = new Intent(currentActivity, SendLocationService.class);
        	currentActivity.startService(sendLocationService);
        }	
	}
	
	public void bindServices(Activity currentActivity){
	}
	
	public void unbindServices(Activity currentActivity){
	}
	
}

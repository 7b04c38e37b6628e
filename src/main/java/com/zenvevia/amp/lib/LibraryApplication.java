package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.image.ScreenInfo;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.bugsense.trace.BugSenseHandler;

import java.util.Map;

public class LibraryApplication extends Application {
    private static final String TAG = "AMPApplication";
    /**
     * Set in onCreate. Factory and the settings helpers read it, so calling them before onCreate
     * fails with NullPointerException.
     */
    public static Context context;
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Loaded once from the main database and then cached for the process. Call
     * populateAppDomainSettings to reload it.
     */
    private static Map<String, String> appDomainSettings;
    
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Log.d(TAG, "initiating Bugsense Handler");
        //parameter is api key for app
        BugSenseHandler.initAndStartSession(context, "YOUR_BUGSENSE_API_KEY");
        //pass parameter values for additional crash data
        BugSenseHandler.addCrashExtraData("App Domain Id", AppDomain.getAppDomainID());
        BugSenseHandler.addCrashExtraData("App Name", context.getString(R.string.app_name));
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static void setScreenWidth(int screenWidth) {
        LibraryApplication.screenWidth = screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static void setScreenHeight(int screenHeight) {
        LibraryApplication.screenHeight = screenHeight;
    }
    
    /**
     * Width and height stay 0 until this runs.
     */
    public static void setScreenInfo(Activity activity){
        int height = ScreenInfo.getScreenHeight(activity);
        int width = ScreenInfo.getScreenWidth();
        setScreenWidth(width);
        setScreenHeight(height);
    }

    public static Map<String, String> getAppDomainSettings() {
        if (null == appDomainSettings) {
            populateAppDomainSettings();
        }
            
        return appDomainSettings;
    }
    
    public static void populateAppDomainSettings(){
        DatabaseService database = Factory.getMainDatabase();
        try{
            // The settings are read while holding the database lock. The lock is released in
            // finally even if the read throws.
            database.lock();
            appDomainSettings = database.getAppDomainSettings();
        }finally{
            database.unlock();
        }
    }

    public static String getAppDomainSetting(String name) {
        if (null == appDomainSettings) {
            populateAppDomainSettings();
        }
        // The lookup uses the lower-cased name, so the stored keys must be lower case. A missing
        // key gives null.
        String strReturn = appDomainSettings.get(name.toLowerCase());
        
        return strReturn;
    }
    
    public static boolean getAppDomainSettingBoolean(String name, boolean defaultValue) {
        boolean boolReturn = defaultValue;
        String strValue = getAppDomainSetting(name);
        if (strValue != null) {
            // Any value other than "true" (case ignored) gives false, so "yes" gives false. The
            // default applies only when the setting is missing.
            boolReturn = Boolean.parseBoolean(strValue);
        }
        
        return boolReturn;
    }
    
    public static int getAppDomainSettingInt(String name, int defaultValue) {
        int intReturn = defaultValue;
        String strValue = getAppDomainSetting(name);
        if (strValue != null) {
            try {
                // A value that does not parse, such as "12a", leaves the default in place.
                intReturn = Integer.parseInt(strValue);
            } catch (NumberFormatException e) {}
        }
        
        return intReturn;
    }
}

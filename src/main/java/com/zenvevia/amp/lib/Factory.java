package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.home.HomeActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.persistance.DatabaseServiceImpl;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sync.ContentSyncer;
import com.facebook.Session;
import com.google.inject.Inject;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class Factory {
    private final static String TAG = "Factory";
    private static ConnectionModeService connectionModeService;
    private static ContentSyncer contentSyncer;
    private static FacebookHelper facebook;
    private static Session session;
    @Inject private static NavigationManager navManager;
    private static DatabaseService database;
    private static DatabaseService userDatabase;
    /**
     * Each latch has a count of 1, so only the first creation of a database releases waiters.
     * Later countDown() calls have no effect.
     */
    static private CountDownLatch myMainDatabaseReady = new CountDownLatch(1);
    static private CountDownLatch myUserDatabaseReady = new CountDownLatch(1);
    private static AmpLocationManager locManager;
    
	public Factory(){
	}
	
	public static ContentSyncer getContentSyncer() {
		// Not synchronized. The first call picks the syncer, and every later call gets that same
		// instance.
		if (contentSyncer == null){
			contentSyncer = getPbnContentSyncer();
			if (contentSyncer == null){
				Log.d(TAG, "contentSyncer is still null. getting standard");
				contentSyncer = new ContentSyncer();
			}
		}
		return contentSyncer;
	}
    
    /**
     * Loads the optional PbnContentSyncer when it is on the classpath. Any Throwable, including a
     * missing class, gives null, and the caller then uses the standard syncer.
     */
    private static ContentSyncer getPbnContentSyncer(){
        ContentSyncer syncer = null;
        Class<?> classDefinition;
        try {      
            classDefinition = Class.forName("com.zenvevia.amp.pbn.PbnContentSyncer");
            Log.d(TAG, "Loading PbnContentSyncer");
            syncer = (ContentSyncer) classDefinition.newInstance();
        } catch (Throwable e) {
            System.err.println(e);
        }
        return syncer;
    }

	public static FacebookHelper getFacebookHelper(Activity act) {
		return getFacebookHelper(act, true);
	}
	
	/**
	 * True only when an active session exists and is open. The session found is kept in the static
	 * field.
	 */
	public static boolean fbSessionActive(){
		session = Session.getActiveSession();
	    if (session == null) {
	        return false;
	    } else if (!session.isOpened()){
	    	return false;
	    } else {
	    	return true;
	    }
	}
	
	/**
	 * The helper is cached on first use, so the activity and logIn passed later are ignored.
	 */
	public static FacebookHelper getFacebookHelper(Activity act, boolean logIn) {
		if (facebook == null) {
			facebook = getPbnFacebookHelper(act, logIn);
			if (facebook == null) {
				Log.d(TAG, "facebook is still null. getting standard");
				facebook = new FacebookHelper(act);
			}
		}
		return facebook;
	}
    /**
     * Reflectively calls PbnFacebookHelper(Activity, boolean). Any failure gives null, which makes
     * the caller fall back to FacebookHelper.
     */
    private static FacebookHelper getPbnFacebookHelper(Activity act, boolean logIn) {
        FacebookHelper helper = null;
        Class<?> classDefinition;
        try {      
            classDefinition = Class.forName("com.zenvevia.amp.pbn.sn.PbnFacebookHelper");
            
            Class[] partypes = new Class[2];
            partypes[0] = Activity.class;
            partypes[1] = boolean.class;
            
            Constructor<?> ct = classDefinition.getConstructor(partypes);
            Object arglist[] = new Object[2];
            arglist[0] = act;
            arglist[1] = new Boolean(logIn);
            
            Log.d(TAG, "using PbnFacebookHelper");
            helper = (FacebookHelper) ct.newInstance(arglist);
        } catch (Throwable e) {
            System.err.println(e);
        }
        return helper;
    }
    
    public static NavigationManager getNavigationManager(){
    	return navManager;
    }
    
	public static ConnectionModeService getConnectionMode() {
		if (connectionModeService == null){
			Log.d(TAG, "generating connectionMode");
			connectionModeService = new ConnectionModeService();
		}
		return connectionModeService;
	}
	
	/**
	 * Replaces the cached instance, so later getConnectionMode() calls return this new one.
	 */
	public static ConnectionModeService createNewConnectionMode() {
	    connectionModeService = new ConnectionModeService();
	    return connectionModeService;
	}
    
    /**
     * This flag is read again on every call. It decides whether database lookups check for a
     * domain change.
     */
    private static boolean isMultiDomain() {
        Context ctx = LibraryApplication.context;
        return (ctx.getResources().getBoolean(R.bool.has_multiple_domains));
    }
    
    public static DatabaseService getUserDatabase() {
        return getDatabaseInstance(true, isMultiDomain());
    }
    
    public static DatabaseService getMainDatabase() {
        return getDatabaseInstance(false, isMultiDomain());
    }
    
    /**
     * Static synchronized methods all lock Factory.class, so database creation is serialized. When
     * lastDomainStarted is null no domain check happens, and the cached main database is reused.
     */
    public static synchronized DatabaseService getDatabase(boolean isUserDatabase) throws IOException {
        Context context = LibraryApplication.context;
        DatabaseService myDatabase;
        
        Integer appDomain = new Integer(AppDomain.getAppDomainID());
        
        //the app domain changed since the main database was last opened
        if (!isUserDatabase && DatabaseServiceImpl.lastDomainStarted != null && 
                (appDomain != DatabaseServiceImpl.lastDomainStarted.get())) {
            //remember the new domain and open its main database
            DatabaseServiceImpl.lastDomainStarted = new AtomicInteger(appDomain);
            // Only the main database is reopened on a domain change. The user database is handled
            // by the name check below.
            myDatabase =  Factory.createMainDatabase();
        } else {
            // The user database is reused only if its name matches the current domain's name. For
            // example, db_name "content" gives "user_content".
            if (isUserDatabase) {
                if (userDatabase != null) {
                    //reuse the user database only if it belongs to the current domain
                    if (userDatabase.getDatabaseName().equals(Factory.getUserDbName())) {
                        myDatabase = userDatabase;
                    } else {
                        myDatabase = Factory.createUserDatabase();
                    }
                } else {
                    myDatabase = Factory.createUserDatabase();
                }
            } else {
                if (database != null) {
                    myDatabase = database;
                } else {
                    myDatabase =  Factory.createMainDatabase();
                }
            }
        
        }
                
        return myDatabase;
    }
    
    /**
     * Single-domain path. A cached instance is returned without any domain check. If opening
     * fails, this throws RuntimeException instead of returning null.
     */
    private static synchronized DatabaseService getDatabaseInstance(boolean isUserDatabase) {
        if (isUserDatabase) {
                if (userDatabase != null) {
                    return userDatabase;
                } else {
                    try {
                        return getDatabase(isUserDatabase);
                    } catch (IOException e) {
                        e.printStackTrace();
                        
                    }
                }
        } else {
            if (database != null) {
                return database;
            } else {
                try {
                    return getDatabase(isUserDatabase);
                } catch (IOException e) {
                    e.printStackTrace();
                    
                }
            }
        }
        throw new RuntimeException("Database has not been initialized");
    }
    
    /**
     * In multi-domain mode an IOException is printed and null is returned to the caller.
     */
    private static synchronized DatabaseService getDatabaseInstance(boolean isUserDatabase, boolean multiDomain) {
        DatabaseService myDatabase = null;
        
        if (multiDomain) {
            try {
                myDatabase = getDatabase(isUserDatabase);
            } catch (IOException e) {
                e.printStackTrace();
                
            }
        } else {
            myDatabase = getDatabaseInstance(isUserDatabase);
        }
        
        return myDatabase;
    }
    
    private static String getDBName() {
        // db_name is resolved per app domain, so the name changes when the domain changes.
        int id = AppDomain.getResID(LibraryApplication.context, "db_name");
        return LibraryApplication.context.getResources().getString(id);
    }

    public static String getUserDbName() {
        String dbName = Factory.getDBName();
        return "user_"+dbName;
    }
    
    private static synchronized DatabaseService createUserDatabase() throws IOException {
        int version = LibraryApplication.context.getResources().getInteger(R.integer.user_sql_version);
        userDatabase = new DatabaseServiceImpl(LibraryApplication.context, getUserDbName(), version, false);
        myUserDatabaseReady.countDown();
        return userDatabase;
    }
    
    /**
     * Overwrites the cached main database, so later single-domain calls get this one.
     */
    private static synchronized DatabaseService createMainDatabase() throws IOException {
        String dbName = getDBName();
        int version = LibraryApplication.context.getResources().getInteger(R.integer.sql_version);
        database = new DatabaseServiceImpl(LibraryApplication.context, dbName, version, true);
        myMainDatabaseReady.countDown();
        return database;
    }
	
    public static void showSosAlert(Activity activity) {
        try {      
            // Builds SosService(activity) and calls its no-arg showSosAlert(). A missing class or
            // any other failure is only printed.
            Class<?> classDefinition = Class.forName("com.zenvevia.amp.pbn.map.gps_map.sos.SosService");
            
            Class[] partypes = new Class[1];
            partypes[0] = Activity.class;
            
            Constructor<?> ct = classDefinition.getConstructor(partypes);
            Object arglist[] = new Object[1];
            arglist[0] = activity;
            Method meth = classDefinition.getMethod("showSosAlert"); 
            meth.invoke(ct.newInstance(arglist)); 
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    public static Intent getHomeActivity() {
        // Reading this setting loads it from the main database on first use.
        String navStyle = LibraryApplication.getAppDomainSetting("appnavigationstyle");
        Intent intent;
        Log.d(TAG, "navStyle:" + navStyle);
        if (navStyle != null && navStyle.equalsIgnoreCase("sublevel")) {
            intent  = new Intent(LibraryApplication.context, HomeActivity.class);
        } else if (navStyle != null && navStyle.equalsIgnoreCase("slider")) {
            List<Item> items = null; 
            items = ItemManager.getRootItems();
            if (items.size() > 0) {
                // Extras go on the intent the navigation manager builds. setClass then points that
                // intent at AmpFragmentActivity.
                intent = getNavigationManager().getIntentForItem(LibraryApplication.context, items.get(0));
                intent.putExtra("IsTopLevel", true);
                intent.putExtra("Item", items.get(0));
                Log.d(TAG, "returning AmpFragment as Home activity. I added item to extras");
                intent.setClass(LibraryApplication.context, AmpFragmentActivity.class);
            } else {
                intent = new Intent(LibraryApplication.context, MainActivity.class);
            }
        } else {
            // Pick the UI style from the resource configuration
            if (LibraryApplication.context.getResources().getBoolean(R.bool.use_action_bar)) {
                intent = new Intent(LibraryApplication.context, MainActivity.class);
            } else {
                intent = new Intent(LibraryApplication.context, MainLegacyTabsActivity.class);
            }
        }
        
        return intent;
    }
}

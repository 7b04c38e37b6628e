package com.zenvevia.amp.lib.provider;

import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;

/**
 * Keeps the item search on the content of the current app domain: when the domain changes, the
 * main database of the new domain is opened before items are searched.
 */
public class ItemSearch {
	private static final String TAG = "ItemSearch";
	private static ItemSearch instance;

	private String loadedAppDomainId;

	public static synchronized ItemSearch getInstance() {
		if (instance == null) {
			instance = new ItemSearch();
		}
		return instance;
	}

	public synchronized void ensureLoaded(Context ctx) {
		String appDomainId = AppDomain.getAppDomainID();
		if (!appDomainId.equals(loadedAppDomainId)) {
			Log.d(TAG, "loading items of app domain " + appDomainId);
			Factory.getMainDatabase().waitForDatabaseReady();
			loadedAppDomainId = appDomainId;
		}
	}
}

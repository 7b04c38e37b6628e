package com.zenvevia.amp.lib.host;

import android.content.Context;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;

/**
 * Gives the base URL of the data service. The default is the string resource
 * data_service_url (production). A run or a test points the app at another service by writing
 * its base URL into the SharedPreferences file "HostPrefs" under the key "DataServiceUrl".
 */
public class HostProvider {

	public static final String HOST_PREFS = "HostPrefs";
	public static final String DATA_SERVICE_URL_PREF = "DataServiceUrl";

	/**
	 * The base URL, always ending in "/", since service paths are appended to it directly.
	 */
	public String getDataServiceUrl() {
		Context ctx = LibraryApplication.context;
		String url = ctx.getSharedPreferences(HOST_PREFS, Context.MODE_PRIVATE)
				.getString(DATA_SERVICE_URL_PREF, ctx.getString(R.string.data_service_url));
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		return url;
	}

	/**
	 * True when the app talks to the production data service (the resource default).
	 */
	public boolean isProduction() {
		return getDataServiceUrl().equals(LibraryApplication.context.getString(R.string.data_service_url));
	}
}

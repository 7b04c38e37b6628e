package com.zenvevia.amp.lib;

import android.content.Context;
import android.util.Log;

/**
 * The app domain this app shows. The id comes from R.string.app_domain_id unless another one was
 * set (preview or multi-domain start). Resources can be given per domain by adding "_<id>" to
 * their name.
 */
public class AppDomain {
	private static final String TAG = "AppDomain";

	private static String appDomainID;

	public static String getAppDomainID() {
		if (appDomainID == null) {
			return LibraryApplication.context.getString(R.string.app_domain_id);
		}
		return appDomainID;
	}

	public static void setAppDomainID(String id) {
		Log.d(TAG, "app domain set to " + id);
		appDomainID = id;
	}

	/**
	 * Id of the string resource for the current domain, see getResID(Context,String,String).
	 */
	public static int getResID(Context ctx, String name) {
		return getResID(ctx, name, "string");
	}

	/**
	 * Id of the resource name + "_" + domain id if it exists, otherwise of the resource name; 0
	 * when neither exists.
	 */
	public static int getResID(Context ctx, String name, String defType) {
		String packageName = ctx.getPackageName();
		int id = ctx.getResources().getIdentifier(name + "_" + getAppDomainID(), defType, packageName);
		if (id == 0) {
			id = ctx.getResources().getIdentifier(name, defType, packageName);
		}
		return id;
	}
}

package com.zenvevia.amp.lib.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The login state of the app user: user name, security role and member id, kept in the
 * SharedPreferences file "Credentials" until logout. A user who is not logged in has role 0.
 */
public class Credentials {
	private static final String TAG = "Credentials";

	private static final String PREFS_NAME = "Credentials";
	private static final String USER_NAME = "UserName";
	private static final String ROLE = "Role";
	private static final String MEMBER_ID = "MemberId";

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void login(Context ctx, String userName, int role, String memberId) {
		Log.d(TAG, "logged in " + userName + " with role " + role);
		getPrefs(ctx).edit()
			.putString(USER_NAME, userName)
			.putInt(ROLE, role)
			.putString(MEMBER_ID, memberId)
			.commit();
	}

	public static void logout(Context ctx) {
		Log.d(TAG, "logged out");
		getPrefs(ctx).edit().clear().commit();
	}

	public static boolean isLoggedIn(Context ctx) {
		return getPrefs(ctx).contains(USER_NAME);
	}

	public static int getLoggedInRole(Context ctx) {
		return getPrefs(ctx).getInt(ROLE, 0);
	}

	public static String getLoggedInUserName(Context ctx) {
		return getPrefs(ctx).getString(USER_NAME, null);
	}

	public static String getMemberId(Context ctx) {
		return getPrefs(ctx).getString(MEMBER_ID, null);
	}
}

package com.zenvevia.amp.lib.sn;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import java.util.Arrays;
import java.util.Date;

/**
 * Starts the app for the social screens. Facebook and Twitter are outside services: their
 * addresses are pointed where nothing answers, so a request the app sends fails at once and no
 * outside host is contacted. What a user did before (logging in) is put where the app keeps it.
 */
public class SocialTestSupport {
	public static void start(AppProcess host) throws Exception {
		host.startDataService();
		Settings.setFacebookDomain("invalid");
		System.setProperty("twitter4j.oauth.requestTokenURL", host.base + "twitter/oauth/request_token");
		System.setProperty("twitter4j.restBaseURL", host.base + "twitter/");
		host.launch();
		host.tap("Accept");
	}

	/** A Facebook login of an earlier run, as the SDK caches it. */
	public static void cacheFacebookLogin(Context context, String... permissions) {
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "facebook-token");
		TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 86400000L));
		TokenCachingStrategy.putLastRefreshDate(token, new Date());
		TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
		TokenCachingStrategy.putPermissions(token, Arrays.asList(permissions));
		new SharedPreferencesTokenCachingStrategy(context).save(token);
	}

	/** A Twitter login of an earlier run, as TwitterHelper keeps it. */
	public static void storeTwitterLogin(Context context, String username) {
		context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE).edit()
				.putString("TwitterToken", "twitter-token").putString("TwitterTokenSecret", "twitter-secret")
				.putString("TwitterUsername", username).commit();
	}

	/** The message of the alert on the screen, null if none. */
	public static String alertMessage(AppHost host) {
		Dialog dialog = host.getDialog();
		if (dialog == null) {
			return null;
		}
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}
}

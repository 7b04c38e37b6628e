package com.zenvevia.amp.lib.sn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app for the social screens. Facebook and Twitter are outside services: their
 * addresses are pointed where nothing answers, so a request the app sends fails at once and no
 * outside host is contacted. What a user did before (logging in) is put where the app keeps it.
 */
public class SocialTestSupport {
	/** A rule: a new process has no Facebook session (nor its context), Facebook helper or Twitter helper yet. */
	public static class NewSocialProcess extends ExternalResource {
		@Override
		protected void before() throws Exception {
			for (Object[] field : new Object[][] { { Session.class, "activeSession" }, { Session.class, "staticContext" },
					{ Factory.class, "facebook" }, { TwitterHelper.class, "helper" } }) {
				Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
				f.setAccessible(true);
				f.set(null, null);
			}
		}
	}

	public static AppHost start(Context app) throws Exception {
		AppHost host = new AppHost((android.app.Application) app);
		host.startDataService();
		Settings.setFacebookDomain("invalid");
		System.setProperty("twitter4j.oauth.requestTokenURL", host.getDataService().getBaseUrl() + "twitter/oauth/request_token");
		System.setProperty("twitter4j.restBaseURL", host.getDataService().getBaseUrl() + "twitter/");
		host.launch();
		host.tap("Accept");
		return host;
	}

	/** Opens the item as a tap on its row in a menu does. */
	public static Activity open(AppHost host, int itemId) {
		Activity from = host.getActivity();
		from.startActivity(Factory.getNavigationManager().getIntentForItem(from, itemId));
		return host.follow();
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

	/** Runs the main thread until the condition holds (background work answers meanwhile). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The activity the screen started last, without following it. */
	public static Intent nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent != null ? intent : shadowOf(activity.getApplication()).getNextStartedActivity();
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

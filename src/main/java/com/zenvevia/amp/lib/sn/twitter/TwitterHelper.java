package com.zenvevia.amp.lib.sn.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.zenvevia.amp.lib.R;

import twitter4j.AccessToken;
import twitter4j.OAuthAuthorization;
import twitter4j.RequestToken;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * One Twitter account for the whole app. Login is an OAuth round trip through the Twitter
 * sign-in page shown in TwitterActivity; the access token is kept in the preferences, so the
 * user stays logged in. Tweets are sent in the background and reported to a TweetDelegate.
 */
public class TwitterHelper {
	private static final String TAG = "TwitterHelper";
	/** The request code under which the sign-in page answers the fragment that started it. */
	public static final int LOGIN_REQUEST = 8933;
	/** The sign-in page sends the browser here when the user has answered. */
	public static final String CALLBACK_URL = "amp://twitter";
	private static final String TOKEN_KEY = "TwitterToken";
	private static final String TOKEN_SECRET_KEY = "TwitterTokenSecret";
	private static final String USERNAME_KEY = "TwitterUsername";

	private static TwitterHelper helper;

	public boolean loggedIn;
	private String username;
	private Context context;
	private OAuthAuthorization oAuth;
	private RequestToken requestToken;
	private TweetTask tweetTask;

	public static interface TweetDelegate {
		public void handleTweetResult(boolean success);
	}

	public static synchronized TwitterHelper sharedHelper(Activity activity) {
		if (helper == null) {
			helper = new TwitterHelper(activity.getApplicationContext());
		}
		return helper;
	}

	private TwitterHelper(Context context) {
		this.context = context;
		SharedPreferences prefs = getPrefs();
		loggedIn = prefs.getString(TOKEN_KEY, null) != null;
		username = prefs.getString(USERNAME_KEY, null);
		Log.d(TAG, "logged in: " + loggedIn);
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Gets a request token, then opens the sign-in page for it in TwitterActivity (of the app
	 * package pkg). The page answers frag under LOGIN_REQUEST with the callback address in the
	 * extra "Url", which frag hands to handleLoginCallback.
	 */
	public void login(final Fragment frag, final String pkg) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					oAuth = OAuthAuthorization.newBuilder()
							.oAuthConsumer(context.getString(R.string.twitter_consumer_key), context.getString(R.string.twitter_consumer_secret))
							.build();
					requestToken = oAuth.getOAuthRequestToken(CALLBACK_URL);
					return requestToken.getAuthorizationURL();
				} catch (TwitterException e) {
					Log.e(TAG, "no request token", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String authorizationUrl) {
				if (authorizationUrl == null) {
					Toast.makeText(context, R.string.login_failed_message, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClassName(pkg, TwitterActivity.class.getName());
				intent.putExtra("Name", context.getString(R.string.twitter_login_title));
				intent.putExtra("Content", authorizationUrl);
				frag.startActivityForResult(intent, LOGIN_REQUEST);
			}
		}.execute();
	}

	/**
	 * Trades the verifier in the callback address for an access token and keeps it. loggedIn
	 * tells the outcome when this returns; a refused login leaves it false.
	 */
	public void handleLoginCallback(Uri url) {
		final String verifier = url.getQueryParameter("oauth_verifier");
		// A refused login comes back without a verifier.
		if (verifier == null) {
			Log.d(TAG, "login refused");
			return;
		}
		// The exchange is a network call, which the main thread may not make itself; it waits
		// for it instead, so the caller can show the result at once.
		Thread exchange = new Thread(new Runnable() {
			public void run() {
				try {
					AccessToken accessToken = oAuth.getOAuthAccessToken(requestToken, verifier);
					username = accessToken.getScreenName();
					getPrefs().edit()
							.putString(TOKEN_KEY, accessToken.getToken())
							.putString(TOKEN_SECRET_KEY, accessToken.getTokenSecret())
							.putString(USERNAME_KEY, username)
							.commit();
					loggedIn = true;
				} catch (TwitterException e) {
					Log.e(TAG, "no access token", e);
				}
			}
		});
		exchange.start();
		try {
			exchange.join();
		} catch (InterruptedException e) {
			Log.e(TAG, "login interrupted", e);
		}
		Log.d(TAG, "logged in as " + username + ": " + loggedIn);
	}

	public void logout() {
		getPrefs().edit().remove(TOKEN_KEY).remove(TOKEN_SECRET_KEY).remove(USERNAME_KEY).commit();
		loggedIn = false;
		username = null;
	}

	/**
	 * Sends text as a tweet of the logged-in user and tells delegate whether it was sent.
	 */
	public void postTweet(String text, TweetDelegate delegate) {
		tweetTask = new TweetTask(delegate);
		tweetTask.execute(text);
	}

	/**
	 * Gives up on the tweet being sent; its delegate is not told.
	 */
	public void stopTweet() {
		if (tweetTask != null) {
			tweetTask.cancel(true);
		}
	}

	private class TweetTask extends AsyncTask<String, Void, Boolean> {
		private TweetDelegate delegate;

		public TweetTask(TweetDelegate delegate) {
			this.delegate = delegate;
		}

		@Override
		protected Boolean doInBackground(String... text) {
			SharedPreferences prefs = getPrefs();
			Twitter twitter = Twitter.newBuilder()
					.oAuthConsumer(context.getString(R.string.twitter_consumer_key), context.getString(R.string.twitter_consumer_secret))
					.oAuthAccessToken(prefs.getString(TOKEN_KEY, null), prefs.getString(TOKEN_SECRET_KEY, null))
					.build();
			try {
				twitter.v1().tweets().updateStatus(text[0]);
				return true;
			} catch (TwitterException e) {
				Log.e(TAG, "tweet failed", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			delegate.handleTweetResult(sent);
		}
	}
}

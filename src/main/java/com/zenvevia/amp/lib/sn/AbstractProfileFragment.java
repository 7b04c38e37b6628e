/*
 * Hosts a social-profile screen that ties a Facebook session to the fragment lifecycle and drives
 * the Twitter login views. onCreate finds, restores or builds the active Facebook Session, opens
 * it at once when a cached token was loaded, and creates a UiLifecycleHelper that each later
 * lifecycle method forwards to. Session changes flow through one shared callback into
 * onSessionStateChange, an empty hook that subclasses override. onCreateView must run before
 * onActivityCreated, because it sets connectionSvc, which checkConnected then uses to decide
 * whether the instructions, Facebook and Twitter sections get set up. Login results return through
 * onActivityResult, which routes them to Twitter or to Facebook.
 */
package com.zenvevia.amp.lib.sn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.Facebook;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

public class AbstractProfileFragment extends AmpFragment implements AbstractWebviewManager.WebviewManagerDelegate {
	private final String TAG = "AbstractProfileFragment";

	/**
	 * Set in onCreateView from Factory and null before that, so checkConnected and setupContent
	 * depend on that call having run first.
	 */
	ConnectionModeService connectionSvc;

	/**
	 * Replaced on every setupFacebook call; onActivityResult skips the Facebook branch while it is
	 * still null.
	 */
	FacebookHelper helper;

	private String content;

	public ConnectionModeService getConnectionSvc() {
		return connectionSvc;
	}

	private Fragment frag;

	/**
	 * Key that getAppId looks up in the app domain settings.
	 */
	public static final String ADS_FACEBOOK_APP_ID = "facebookAppId";

	/**
	 * Public so subclasses reach them; session is re-read from Session.getActiveSession in
	 * onResume.
	 */
	public UiLifecycleHelper uiHelper;
	public Session session;

	private LoginButton mLoginButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		// A session is built only when no process-wide active session exists; an existing one is
		// kept and nothing is opened here.
		session = Session.getActiveSession();
		if (session == null) {
			// On recreation, first try rebuilding the session from the bundle, with its token
			// cache kept in SharedPreferences.
			if (savedInstanceState != null) {
				SharedPreferencesTokenCachingStrategy s = new SharedPreferencesTokenCachingStrategy(getActivity());
				session = Session.restoreSession(getActivity(), s, callback, savedInstanceState);
			}
			// Falls back to a new session for the app id from getAppId.
			if (session == null) {
				session = new Session.Builder(getActivity())
				.setApplicationId(getAppId())
				.build();
			}
			Session.setActiveSession(session);
			// CREATED_TOKEN_LOADED means a cached token was found, so the session is opened right
			// away; any other state is left for the login button.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				// The is_pbn resource flag picks the permission list: email and birthday, or none.
				if (getResources().getBoolean(R.bool.is_pbn)) {
					session.openForRead(new Session.OpenRequest(this)
					.setCallback(callback)
					.setPermissions(Arrays.asList("email", "user_birthday")));					
				} else {
					session.openForRead(new Session.OpenRequest(this)
					.setCallback(callback)
					.setPermissions((java.util.List<String>) null));
				}
			}
		}

		// Every lifecycle override below forwards to uiHelper, so it must be created here before
		// onResume, onPause or onDestroy run.
		uiHelper = new UiLifecycleHelper( getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);				

	}

	/**
	 * One callback shared by the restored session, the open requests and uiHelper; each state
	 * change is passed on to onSessionStateChange.
	 */
	protected Session.StatusCallback callback = new Session.StatusCallback() {
		@Override 
		public void call(Session session, SessionState state, Exception e) {
			onSessionStateChange(session, state, e);
		}
	};

	public void onResume() { 
		super.onResume();
		// Update social networking elements
		session = Session.getActiveSession();
		// Replays the current state for opened or closed sessions so the views catch up on changes
		// made while paused; a session still opening is left to the callback.
		if (session != null &&
				(session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}

		// Runs on every resume, so a fresh helper and login button are created each time.
		setupFacebook();		
		uiHelper.onResume();
	}

	@Override
	public void onPause() { 
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Session session = Session.getActiveSession();
		if (session != null) {
			// Detaches the shared callback so the process-wide session stops calling into this
			// destroyed fragment.
			session.removeCallback(callback);
		}
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Empty in this class; subclasses override it to update their views.
	 */
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {		
	}

	@Override
	public void reloadWebview(String content) {
		final String encoding = "UTF8";
		WebView instructions = (WebView)getView().findViewById(
				R.id.instructions_text);
		instructions.clearCache(false);
		instructions.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", encoding, null); 
	}

	/**
	 * Extra layout parameter, so this is not the framework's onCreateView; subclasses call it with
	 * their own layout id.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int contentView) {
				Log.d(TAG,"onCreateView:"+rootId);
				View v = super.onCreateView(inflater, container, savedInstanceState, contentView);

				// Checks current connection mode
				connectionSvc = Factory.getConnectionMode();

				// connectionSvc has to be assigned before this call, which reads it.
				setupContent(v);

				return v;
			}

	/**
	 * Runs after the view exists, so the getView lookups here are valid.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {	    	

		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		frag = fm.findFragmentById(R.id.layout);
		Log.d(TAG, "onCreate");
		setupBackground();

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// When the operation is not allowed, nothing below runs and both sections keep their
		// layout visibility.
		boolean allow = checkConnected();

		LinearLayout fblayout = (LinearLayout)getView().findViewById(R.id.facebook);
		LinearLayout twlayout = (LinearLayout)getView().findViewById(R.id.twitter);		

		if (allow) {
			setupInstructions();

			if(facebookEnabled())
				setupFacebook();
			else
				fblayout.setVisibility(View.GONE);
			if(twitterEnabled())
				setupTwitter();
			else
				twlayout.setVisibility(View.GONE);


		}		


	}

	/**
	 * True only when the facebookenabled setting parses as true (case-insensitive); a missing or
	 * any other value gives false.
	 */
	public boolean facebookEnabled(){
		String facebook = LibraryApplication.getAppDomainSetting("facebookenabled");
		if(facebook != null){
			if(Boolean.parseBoolean(facebook) == true)
				return true;
			else
				return false;
		}
		else
			return false;

	}

	/**
	 * Same rule as facebookEnabled, for the twitterenabled setting.
	 */
	public boolean twitterEnabled(){
		String twitter = LibraryApplication.getAppDomainSetting("twitterenabled");
		if(twitter != null){
			if(Boolean.parseBoolean(twitter) == true)
				return true;
			else
				return false;
		}
		else
			return false;
	}



	/**
	 * Shows the alert itself when not allowed, so callers only need the boolean.
	 */
	public boolean checkConnected() {
		return connectionSvc.isOperationAllowedAndShowAlert(getActivity(), "Use of social networking features ");
	}

	/**
	 * Hides the profile section when not in connected mode; layouts without profile_layout are
	 * left alone.
	 */
	protected void setupContent(View v) {

		Log.d(TAG,"setup content view");
		// Shows or hides profile content based on connection mode
		LinearLayout profileLayout = (LinearLayout)v.findViewById(R.id.profile_layout);
		if(profileLayout != null) {

			Log.d(TAG,"profile layout not null");
			if(!connectionSvc.isConnectedMode()) {
				Log.d(TAG,"profile layout gone");
				profileLayout.setVisibility(View.GONE);
			}

		}	
	}	

	private void setupBackground() {
		ScrollView sv = (ScrollView)getView().findViewById(R.id.scrollview);
		setupBackground(sv);
	}

	/**
	 * Reads Content from the fragment arguments, so they must be set; the HTML is built by
	 * WebViewManager and loaded through loadWebviewContent.
	 */
	protected void setupInstructions() {
		WebView instructions = (WebView)getView().findViewById(
				R.id.instructions_text);
		if (instructions != null) {
			// Transparent background so the scroll view background shows through.
			instructions.setBackgroundColor(0);
			instructions.setHorizontalScrollBarEnabled(false);

			content = getArguments().getString("Content");
			Log.d(TAG,"content is "+content);
			if(content != null){
				WebViewManager wvMan = new WebViewManager(rootId);
				String c = wvMan.getHtmlContent(this, content, true, "profile");
				loadWebviewContent(c);
				Log.d(TAG,"instructions visible?"+(instructions.getVisibility()==View.VISIBLE));
			}
			else
				Log.d(TAG,"instructions content is null");
		} else {		
			Log.d(TAG,"instructions null");
		}
	}

	/**
	 * Subclasses extend this to refresh their views after the base helper lookup.
	 */
	protected void setupFacebook() {
		Log.d(TAG, "Setting up facebook");
		helper = Factory.getFacebookHelper(getActivity());		

		mLoginButton = new LoginButton(getActivity());

	}



	/**
	 * Prefers the facebookAppId domain setting; when it is null the fb_app_id string resource is
	 * used instead.
	 */
	public String getAppId(){

		String str = LibraryApplication.getAppDomainSetting(ADS_FACEBOOK_APP_ID);
		if(str == null){
			Log.i(TAG, "Facebook app Id setting not found in CMS");
			str = getString(R.string.fb_app_id);
		}

		Log.d(TAG, "getAppId FB: " + str);

		return str;

	}



	/**
	 * Every result goes to uiHelper and the active session first, then to the Twitter or Facebook
	 * handling.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		uiHelper.onActivityResult(requestCode, resultCode, data);

		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);

		Log.d(TAG, "result!!!");
		// Only an OK result with request code 8933 is handled as a Twitter login; everything else,
		// including a cancelled one, goes to the Facebook authorizeCallback.
		if(resultCode == Activity.RESULT_OK  && requestCode == 8933){
			Log.d(TAG, "return from twitter login!");
			String urlS = data.getStringExtra("Url");
			Uri url = Uri.parse(urlS);
			Log.d(TAG, "uri is "+url.toString());
			if(url != null && url.toString().startsWith("amp://twitter")){
				Log.d(TAG, "handling callback");
				TwitterHelper.sharedHelper(getActivity()).handleLoginCallback(url);
				Log.d(TAG, "AM I logged in:"+TwitterHelper.sharedHelper(getActivity()).loggedIn);
				updateTwitterElements(TwitterHelper.sharedHelper(getActivity()).loggedIn,false);

			} else {
				Log.d(TAG, "problem with callback:"+url.toString());
			}
		} else {
			if (helper != null) {
				Facebook facebook = helper.getFacebook();
				if (facebook != null) {
					facebook.authorizeCallback(requestCode, resultCode, data);
				}
			}
		}
	}

	/**
	 * Syncs the views to the shared TwitterHelper state, then wires the button to log in or out
	 * based on loggedIn at click time.
	 */
	protected void setupTwitter() {
		
		if (TwitterHelper.sharedHelper(getActivity()).loggedIn) {
			updateTwitterElements(true, false);
		} else {
			updateTwitterElements(false, false);
		}

		Button twitterButton = (Button)getView().findViewById(R.id.twitter_button);

		twitterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (TwitterHelper.sharedHelper(getActivity()).loggedIn) {
					logoutTwitter();
				} else {
					loginTwitter();
				}
			}
		});


	}

	protected void logoutTwitter() {
		TwitterHelper.sharedHelper(getActivity()).logout();

		updateTwitterElements(false, false);
	}

	protected void loginTwitter() {



		Log.d(TAG, "Logging in showing dialog");

		FlurryManager.twitterLogin();
		
		TwitterHelper.sharedHelper(getActivity()).login(this, LibraryApplication.context.getPackageName());



	}

	/**
	 * When logged out with fail set, the status shows the failure text and the button text is left
	 * unchanged; without fail the button reads login.
	 */
	protected void updateTwitterElements(boolean loggedIn, boolean fail) {


		TextView twitterStatus = (TextView) getView().findViewById(R.id.twitter_status);

		Button twitterButton = (Button) getView().findViewById(R.id.twitter_button);

		if (loggedIn) {
			twitterStatus.setText(getString(R.string.logged_in_as_label) + TwitterHelper.sharedHelper(getActivity()).getUsername());
			twitterButton.setText(getString(R.string.logout_button_label));	
		} else {
			twitterStatus.setText("");
			if (fail) 
				twitterStatus.setText(getString(R.string.login_failed_message));
			else
				twitterButton.setText(getString(R.string.login_button_label));
		}


	}

	/**
	 * Loads HTML with drawable resources as the base URL; unlike reloadWebview it does not clear
	 * the cache first.
	 */
	public void loadWebviewContent(String content) {
		WebView webview = (WebView)getView().findViewById(
				R.id.instructions_text);		
		Log.d(TAG,"loading content:"+content);
		webview.loadDataWithBaseURL("file:///android_res/drawable/",content,"text/html","UTF8",null);
	}

}

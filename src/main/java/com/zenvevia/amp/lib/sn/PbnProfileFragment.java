/*
 * Profile screen variant built on the profile_pbn layout, where the Facebook section is a
 * LoginButton bound to this fragment and a post button opens a composer once either network is
 * logged in. Facebook views are refreshed in two places: setupFacebook reads the current session
 * on each resume, and onSessionStateChange reacts to callbacks and, when opened, fetches the user
 * asynchronously to fill in the login name. Twitter views use separate name and status fields and
 * override the base two-flag updateTwitterElements.
 */
package com.zenvevia.amp.lib.sn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

public class PbnProfileFragment extends AbstractProfileFragment{

	private final String TAG = "PbnProfileFragment";
	/**
	 * Request code passed when starting the post activity.
	 */
	int POST_REQUEST = 1;
	int check = 0;
	public static final String ADS_FACEBOOK_APP_ID = "facebookAppId";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The base method sets connectionSvc and hides the profile section when offline, before
		// the buttons here are wired.
		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.profile_pbn);


		// Set up post button
		setupPostButton(v);

		LoginButton authButton = (LoginButton) v.findViewById(R.id.facebook_button);

		// Binding the button to this fragment sends its login result to this fragment's
		// onActivityResult, which the base forwards to the session.
		authButton.setFragment(this);

		// The read permissions are set only in the is_pbn build; otherwise the button's default
		// permissions apply.
		if (getResources().getBoolean(R.bool.is_pbn)) {
			authButton.setReadPermissions(Arrays.asList("basic_info", "email", "user_birthday"));
		}	

		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);



	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}

	private void setupPostButton(View v) {

		// Read once, outside the listener, so every click uses the same activity choice.
		final boolean isPbn = getResources().getBoolean(R.bool.is_pbn);

		Button postButton = (Button)v.findViewById(R.id.post_button);

		postButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Either network suffices, checked at click time; otherwise an alert is shown and
				// nothing starts.
				if (TwitterHelper.sharedHelper(getActivity()).loggedIn 
						|| Factory.fbSessionActive()) {
					Intent myIntent;
					// is_pbn selects ProfilePostModActivity, otherwise ProfilePostActivity; both
					// get the same Name extra.
					if(isPbn){
						myIntent = new Intent().setClass(getActivity(), 
								ProfilePostModActivity.class);
					}
					else{
						myIntent = new Intent().setClass(getActivity(), 
								ProfilePostActivity.class);
					}
					myIntent.putExtra("Name", "Social Profile");
					startActivityForResult(myIntent, POST_REQUEST);
				} else {
					Log.d(TAG, "not logged in");
					AlertService.presentAlert(getActivity(), 
							getString(R.string.sn_not_logged_in_title), 
							getString(R.string.sn_not_logged_in_message));
				}
			}
		});
	}

	@Override
	protected void setupFacebook() {

		super.setupFacebook();

		TextView loginText = (TextView) getView().findViewById(R.id.facebook_login_id);

		TextView loginStatus = (TextView) getView().findViewById(R.id.facebook_status);

		TextView loggedIn = (TextView) getView().findViewById(R.id.fb_login_text);

		// Relies on the session field set in the base onCreate or onResume; INVISIBLE hides the
		// name and status while keeping their layout space.
		if(session.getState().isOpened()){
			// The name can still be null until the me request in onSessionStateChange has stored
			// the graph user.
			if (helper.getLoginName() != null) {
				loginText.setText(helper.getLoginName());
			}
			loginStatus.setVisibility(View.VISIBLE);
			loginText.setVisibility(View.VISIBLE);
			loggedIn.setText(getResources().getString(R.string.logout));
		}
		else{			
			loginStatus.setVisibility(View.INVISIBLE);
			loginText.setVisibility(View.INVISIBLE);
			loggedIn.setText(getResources().getString(R.string.login));
		}

	}


	/**
	 * Called from the shared callback and from onResume, and reads views through getView, so the
	 * view must already exist.
	 */
	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {

		Log.d(TAG, "onSessionStateChange:" + state.isOpened());
		TextView loginText = (TextView) getView().findViewById(R.id.facebook_login_id);

		TextView loginStatus = (TextView) getView().findViewById(R.id.facebook_status);

		TextView loggedIn = (TextView) getView().findViewById(R.id.fb_login_text);

		if(state.isOpened()){

			// The me request is asynchronous: visibility and logout text are set right away, and
			// the name is filled in later when onCompleted runs.
			Request.executeMeRequestAsync(Session.getActiveSession(),
					new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					if(user != null){
						helper.setGraphUser(user);
						if (helper.getLoginName() != null) {
							loginText.setText(helper.getLoginName());
						}
					}
				}
			});

			loginStatus.setVisibility(View.VISIBLE);
			loginText.setVisibility(View.VISIBLE);
			loggedIn.setText(getResources().getString(R.string.logout));
		}
		else if(state.isClosed()){			
			loginStatus.setVisibility(View.INVISIBLE);
			loginText.setVisibility(View.INVISIBLE);
			loggedIn.setText(getResources().getString(R.string.login));
		}


	}

	@Override
	protected void updateTwitterElements(boolean loggedIn, boolean fail) {
		
		Log.d("PbnProfileActivity","Start updateTwitterElements");

		TextView twitterStatus = (TextView) getView().findViewById(R.id.twitter_status);

		TextView twitterLogin = (TextView) getView().findViewById(R.id.twitter_login_id);

		Button twitterButton = (Button) getView().findViewById(R.id.twitter_button);

		if (loggedIn) {
			twitterStatus.setText("Logged in as");
			twitterLogin.setText(TwitterHelper.sharedHelper(getActivity()).getUsername());	
			twitterLogin.setVisibility(View.VISIBLE);
			twitterButton.setText(getResources().getString(R.string.logout_button_label));	
		} else {
			// GONE collapses the name field; the button background switches to the login selector,
			// and the logged-in branch does not reset it.
			twitterLogin.setVisibility(View.GONE);
			twitterButton.setBackgroundResource(R.drawable.twitter_login_sel);
			twitterButton.setText(getResources().getString(R.string.login));
			if (fail) 
				twitterStatus.setText("Login failed.");
			else 
				twitterStatus.setText("");
		}


	}

	@Override
	protected void logoutTwitter() {
		// Same steps as the base version: log out, then reset the views with no failure shown.
		TwitterHelper.sharedHelper(getActivity()).logout();

		updateTwitterElements(false, false);
	}

}

/*
 * Profile screen variant on the profile layout, whose Twitter section has username and password
 * fields. Instructions HTML is stored in shared preferences on first use, so later openings show
 * that stored copy instead of the Content argument. Twitter views are driven by a one-flag
 * updateTwitterElements and by logoutTwitter, which shows the credential fields again.
 */
package com.zenvevia.amp.lib.sn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.lib.web.WebViewManager;

public class ProfileFragment extends AbstractProfileFragment {
	private final String TAG = "ProfileFragment";
	private Button _loginButton;
	private TextView _label;		
	private ProgressDialog pd;


	/**
	 * Framework entry point; passes the profile layout to the base four-argument version.
	 */
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle getIntent) {
		

		View v = super.onCreateView(inflater, container, getIntent, R.layout.profile);


		return v;
	}
	/**
	 * Replaces the base version: a stored ProfileInstructions value wins over the Content
	 * argument, and only when none is stored is the argument saved.
	 */
	@Override
	protected void setupInstructions() {
		WebView instructions = (WebView)getView().findViewById(R.id.instructions_text);

		SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.prefs_file_name), Context.MODE_PRIVATE);

		instructions.setBackgroundColor(0);

		String content = settings.getString("ProfileInstructions", null);

		// If Content is also null, putString with null removes the key, so the next call reads the
		// argument again.
		if(content == null){
			content = getArguments().getString("Content");
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("ProfileInstructions", content);
			editor.commit();
		}

		// The manager id comes from the Id argument, defaulting to 0, rather than from the base
		// rootId.
		WebViewManager wvMan = new WebViewManager(getArguments().getInt("Id", 0));
		String c = wvMan.getHtmlContent(this, content, true, "profile");
		
		loadWebviewContent(c);
	}


	/**
	 * When logged out nothing is updated here, so the fields keep their layout state.
	 */
	protected void setupTwitter() {
		
		if (TwitterHelper.sharedHelper(getActivity()).loggedIn) {
			updateTwitterElements(true);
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

		EditText usernameField = (EditText)getView().findViewById(R.id.twitter_username_field);
		usernameField.setVisibility(View.VISIBLE);

		EditText passwordField = (EditText)getView().findViewById(R.id.twitter_password_field);
		passwordField.setVisibility(View.VISIBLE);

		TextView twitterStatus = (TextView) getView().findViewById(R.id.twitter_status);
		twitterStatus.setText("");

		Button twitterButton = (Button)getView().findViewById(R.id.twitter_button);
		twitterButton.setText(R.string.login_button_label);	
	}


	/**
	 * Takes one flag, so the two-flag call in the base onActivityResult reaches the
	 * AbstractProfileFragment version, not this one.
	 */
	protected void updateTwitterElements(boolean loggedIn) {

		EditText usernameField = (EditText)getView().findViewById(R.id.twitter_username_field);

		EditText passwordField = (EditText)getView().findViewById(R.id.twitter_password_field);

		TextView twitterStatus = (TextView) getView().findViewById(R.id.twitter_status);

		Button twitterButton = (Button)getView().findViewById(R.id.twitter_button);

		if (loggedIn) {
			usernameField.setText("");
			passwordField.setText("");
			usernameField.setVisibility(View.INVISIBLE);
			passwordField.setVisibility(View.INVISIBLE);
			twitterStatus.setText(getString(R.string.logged_in_as_label) + TwitterHelper.sharedHelper(getActivity()).getUsername());	
			twitterButton.setText(R.string.logout_button_label);
		} else {
			// A false flag is shown as a login failure; the fields and button stay as they were.
			twitterStatus.setText(R.string.login_failed_message);
		}


	}

	/**
	 * Indeterminate, non-cancelable dialog kept in pd.
	 */
	private void showLoadingDialog(String title, String message) {
		pd = ProgressDialog.show(getActivity(), title, message, true, false);
	}

}

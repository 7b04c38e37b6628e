/*
 * Shows the same post-to-both-networks screen with a different layout, where the indicators are
 * buttons that open PbnProfileActivity to log in to Facebook or Twitter. It reuses the parent's
 * counting of reports, its StopPostsHandler timeout and its resume-time refresh. It keeps its own
 * copy of the Facebook permission flow, tied to its own pendingAnnounce and callback. The parent's
 * callback also reaches this class, because onSessionStateChange is overridden. Its
 * onActivityCreated assigns tHelper before wiring the buttons, since the buttons read it.
 */
package com.zenvevia.amp.lib.sn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

public class ProfilePostModFragment extends ProfilePostFragment {	
	private final String TAG = "ProfilePostModFragment";
	/**
	 * These fields hide the parent's fields of the same names, and methods in this class use
	 * these copies. The finished count is the parent's, which its StopPostsHandler reads too.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	private boolean pendingAnnounce = false;
	/**
	 * Registered in this class's handleAnnounce and removed in this class's onDestroy, before
	 * super removes the parent's callback.
	 */
	protected Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session,
                SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:" + rootId);
		// This resolves to the four-argument method inherited from AbstractPhotoFragment, so the
		// parent's post and photo button setup does not run; the post button is wired in
		// onActivityCreated instead.
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.profile_post_gps);
		textBox = (EditText) view.findViewById(R.id.comment_box);
		setupTextColors(view);

		return view;
	}

		
	@Override 
	public void onActivityCreated (Bundle savedInstanceState) {
		// The parent sets the background and the Facebook helper that handleAnnounce uses.
		super.onActivityCreated(savedInstanceState);
		// Assigned before the button setup below, which reads tHelper.loggedIn.
		tHelper = TwitterHelper.sharedHelper(getActivity());
		setupFBButton();
		setupTwitButton();
		setupPostButton(this.getView());
		textBox = (EditText) this.getView().findViewById(R.id.comment_box);
	}
	
	@Override
	public void onDestroy() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(callback);
		}
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    
        switch (requestCode) {
            case REAUTH_ACTIVITY_CODE:
                Session session = Session.getActiveSession();
                Log.d(TAG, "reauth activity result");
                if (session != null) {
                	session.onActivityResult(getActivity(), requestCode, resultCode, data);                 
                }
                break;
            
        }        
	} 
	/**
	 * The parent's handleAnnounce is private, so this copy is reached only from this class's post
	 * click and tokenUpdated, and it uses this class's fields.
	 */
	private void handleAnnounce() {
		pendingAnnounce = false;
	    Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
	        List<String> permissions = session.getPermissions();
	        List<String> newPermissions = Arrays.asList(getResources().getStringArray(R.array.facebook_permissions));
	        if (!permissions.containsAll(newPermissions)) {
	        	pendingAnnounce = true;
	        	session.addCallback(callback);
	        	requestPublishPermissions(getActivity(), session, newPermissions, REAUTH_ACTIVITY_CODE);
	        } else {
	        	helper.postWithoutPrompt(textBox.getText().toString(), this);
	        }
	    }
	}
	
	@Override
	void requestPublishPermissions(Activity activity, Session session, List<String> permissions, int requestCode) {
        if (session != null) {
            Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, permissions).
                setRequestCode(REAUTH_ACTIVITY_CODE).
                setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK).
                setCallback(callback);
            session.requestNewPublishPermissions(request);
        }       
    }


    @Override
	protected void onSessionStateChange(Session session,
            SessionState state, Exception exception) {
        // The parent's callback also dispatches here, so a token update resumes this class's
        // pending post.
        if (session != null && session.isOpened() && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            tokenUpdated();
        }		
	}
    private void tokenUpdated() {
    	if(pendingAnnounce){
    		handleAnnounce();
    	}
    }
	@Override
	public void setupButtons() {		
		Button fbButton = (Button) getView().findViewById(R.id.fbloginbutton);
		if (Factory.fbSessionActive()) {
			fbButton.setBackgroundResource(R.drawable.facebook_on_indicator);
		} else {
			fbButton.setBackgroundResource(R.drawable.facebook_off_indicator);
		}
		Button twitButton = (Button) getView().findViewById(R.id.twitloginbutton);
		if (tHelper.loggedIn) {
			twitButton.setBackgroundResource(R.drawable.twitter_on_indicator);
		} else {
			twitButton.setBackgroundResource(R.drawable.twitter_off_indicator);
		}
	}
	private void setupFBButton() {
		Button fbButton = (Button) getView().findViewById(R.id.fbloginbutton);
		if (Factory.fbSessionActive()) {
			fbButton.setBackgroundResource(R.drawable.facebook_on_indicator);
		} else {
			fbButton.setBackgroundResource(R.drawable.facebook_off_indicator);
		}
		fbButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The login screen receives the Content argument, and the Name extra selects
				// Facebook.
				Intent intent = new Intent(getActivity(), PbnProfileActivity.class);
				intent.putExtra("Content", getArguments().getString("Content"));
				intent.putExtra("Name", "Facebook Login");
				startActivity(intent);		
			}
		});
	}

	private void setupTwitButton() {
		Button twitButton = (Button) getView().findViewById(R.id.twitloginbutton);
		if (tHelper.loggedIn) {
			twitButton.setBackgroundResource(R.drawable.twitter_on_indicator);
		} else {
			twitButton.setBackgroundResource(R.drawable.twitter_off_indicator);
		}
		twitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PbnProfileActivity.class);
				intent.putExtra("Content", getArguments().getString("Content"));
				// The same screen as the Facebook button, selected for Twitter by the Name extra.
				intent.putExtra("Name", "Twitter Login");
				startActivity(intent);
			}
		});
	}
	
	
	@Override
	public void setupPostButton(View view) {
		Button postButton = (Button) view.findViewById(R.id.post_button);
		postButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Clicked the post button!!");
				if (tHelper.loggedIn || Factory.fbSessionActive()) {
					boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(getActivity(), "Posting to social networks");
					if (allow == true) {
						FlurryManager.snComment();
						countSNFinish = 0;
						if (dialog == null || !dialog.isShowing()) {
							dialog = ProgressDialog.show(getActivity(), "", "Posting. . .", true);
						}
						if (tHelper.loggedIn) {
							// This class is passed as the delegate, so the tweet's result returns
							// through handleTweetResult to this class's finishedSNPost.
							tHelper.postTweet(textBox.getText().toString(), ProfilePostModFragment.this);
						} else {
							finishedSNPost();
						}
						if (Factory.fbSessionActive()) {
							// This resolves to this class's handleAnnounce, not the parent's
							// private one.
							handleAnnounce();
						}else {
							finishedFacebookRequest("");
						}
						// Give up on pending posts after a minute
						Handler myHandler = new StopPostsHandler();
						Message m = new Message();
						// After 60000 ms, the parent's handler ends the post if the dialog is
						// still showing, calling this class's finishedSNPost with 2.
						myHandler.sendMessageDelayed(m, 60000);
					}
				} else {
					AlertService.presentAlert(getActivity(), getString(R.string.sn_not_logged_in_title), getString(R.string.sn_not_logged_in_message));

				}
			}
		});
	}
	@Override
	public void finishedFacebookRequest(final String response) {
		getActivity().runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				Log.d(TAG, "Start finished Facebook request");
				if (response == null) {
					AlertService.presentAlert(getActivity(), getString(R.string.fb_post_error_title), getString(R.string.fb_post_error_message));
				}
				finishedSNPost();
			}
	
		});
	}
	
	@Override
	public void finishedSNPost(int numFinished) {
		Log.d(TAG, "Start finished SNPost request");
		countSNFinish = countSNFinish + numFinished;
		Log.d(TAG, "count SNFinish is " + countSNFinish);
		// The check uses >= because a forced add of 2 can follow one earlier report, e.g. 1 + 2 =
		// 3.
		if (countSNFinish >= 2) {
			countSNFinish = 0;
			Log.d(TAG, "dismiss dialog");
			dialog.dismiss();
			getActivity().finish();
		}
	}
	

}

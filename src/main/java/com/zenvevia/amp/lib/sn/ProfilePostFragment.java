/*
 * Lets the user write a comment and post it to Twitter and Facebook at once, and offers Facebook
 * photo sharing. A post click shows a progress dialog and starts each network that is logged in. A
 * network that is not logged in counts as already done. Each report adds to countSNFinish, and at
 * 2 the dialog closes and the activity finishes. A Facebook post that lacks publish permissions
 * first requests them, keeps pendingAnnounce set, and resumes from the session callback once the
 * token is updated. A delayed handler forces completion after a minute if the dialog is still
 * showing.
 */
package com.zenvevia.amp.lib.sn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.photoshare.AbstractPhotoFragment;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.facebook.FacebookPostListener;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

public class ProfilePostFragment extends AbstractPhotoFragment implements FacebookPostListener, TwitterHelper.TweetDelegate {	
	private final String TAG = "ProfilePostActivity";
	/**
	 * Request code for the publish-permission flow; onActivityResult matches it to hand the result
	 * back to the Facebook session.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * True while a Facebook post waits for newly requested publish permissions; tokenUpdated
	 * retries the post only while it is set.
	 */
	private boolean pendingAnnounce = false;
	/**
	 * Number of networks that have reported for the current post; it is reset to 0 on each click,
	 * and 2 means both are done.
	 */
	protected int countSNFinish;
	EditText textBox;
	/**
	 * Shared with StopPostsHandler, which treats a showing dialog as a post still in progress.
	 */
	protected ProgressDialog dialog;
	TwitterHelper tHelper;
	FacebookHelper helper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:" + rootId);
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.profile_post);
		textBox = (EditText) view.findViewById(R.id.comment_box);
		setupPostButton(view);
		setupPhotoButton(view);
		setupTextColors(view);

		return view;
	}

	protected void setupTextColors(View view) {
		TextView commentTitle = (TextView) view.findViewById(R.id.comment_title);
		setTextColor(commentTitle);
	}
	
	@Override 
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupBackground();
		helper = Factory.getFacebookHelper(getActivity());
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    
        switch (requestCode) {
            // Forwarding the result lets the session finish the permission request and fire its
            // callbacks, which can resume a pending post.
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
	 * One instance is added in handleAnnounce and removed in onDestroy, so removal finds the same
	 * object that was registered.
	 */
	protected Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session,
                SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the indicators reflect logins made on other screens.
		setupButtons();
	}
	
	@Override
	public void onDestroy() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(callback);
		}
		super.onDestroy();
	}
	
	public void setupButtons() {
		ImageView facebookImage = (ImageView) getView().findViewById(R.id.facebook_indicator);
		ImageView twitterImage = (ImageView) getView().findViewById(R.id.twitter_indicator);
		boolean haveLogIn = false;
		if (twitterImage != null) {
			// tHelper, which the post click reads, is assigned here only when the layout has a
			// Twitter indicator.
			tHelper = TwitterHelper.sharedHelper(getActivity());
			if (tHelper.loggedIn == true) {
				haveLogIn = true;
				twitterImage.setImageResource(R.drawable.twitter_on_indicator);
			} else {
				twitterImage.setImageResource(R.drawable.twitter_off_indicator);
			}
		}
		if (facebookImage != null) {
			helper = Factory.getFacebookHelper(getActivity());
			if (Factory.fbSessionActive()) {
				haveLogIn = true;
				facebookImage.setImageResource(R.drawable.facebook_on_indicator);
			} else {
				facebookImage.setImageResource(R.drawable.facebook_off_indicator);
			}
		}
		
		TextView tv = (TextView) getView().findViewById(R.id.logged_in_tv);
		if (tv != null) {
			if (haveLogIn) {
				tv.setText(getString(R.string.logged_in_message));
			} else {
				tv.setText(getString(R.string.logged_out_message));
			}
				
		}

	}
	
	public void setupPostButton(View view) {
		Button postButton = (Button) view.findViewById(R.id.post_button);
		postButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Clicked the post button!!");
				// Posting needs at least one network; with neither logged in, only an alert is
				// shown.
				if (tHelper.loggedIn || Factory.fbSessionActive()) {
					boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(getActivity(), "Posting to social networks");
					if (allow == true) {
						FlurryManager.snComment();
						// Counting restarts here; each of the two branches below adds exactly one
						// report, immediately or later.
						countSNFinish = 0;
						if (dialog == null || !dialog.isShowing()) {
							dialog = ProgressDialog.show(getActivity(), "", "Posting. . .", true);
						}
						if (tHelper.loggedIn) {
							tHelper.postTweet(textBox.getText().toString(), ProfilePostFragment.this);
						} else {
							// Twitter is not logged in, so its share counts as done at once.
							finishedSNPost();
						}
						if (Factory.fbSessionActive()) {
							handleAnnounce();
						}else {
							// An empty string, unlike null, counts the Facebook share as done
							// without the error alert.
							finishedFacebookRequest("");
						}
						// Give up on pending posts after a minute
						Handler myHandler = new StopPostsHandler();
						Message m = new Message();
						// Fires even after a successful post. StopPostsHandler then finds the
						// dialog dismissed and does nothing.
						myHandler.sendMessageDelayed(m, 60000);
					}
				} else {
					AlertService.presentAlert(getActivity(), getString(R.string.sn_not_logged_in_title), getString(R.string.sn_not_logged_in_message));
				}
			}
		
		});
	}
	
	private void handleAnnounce() {
		// Cleared first, so a retry from tokenUpdated does not stay pending unless permissions are
		// still missing.
		pendingAnnounce = false;
	    Session session = Session.getActiveSession();
	    // With no open session, nothing reports for Facebook, and only the one-minute timeout ends
	    // the post.
	    if (session != null && session.isOpened()) {
	        List<String> permissions = session.getPermissions();
	        List<String> newPermissions = Arrays.asList(getResources().getStringArray(R.array.facebook_permissions));
	        // Example: if the resource array lists a publish permission the session was not
	        // granted, containsAll is false, and the permissions are requested before posting.
	        if (!permissions.containsAll(newPermissions)) {
	        	pendingAnnounce = true;
	        	session.addCallback(callback);
	        	requestPublishPermissions(getActivity(), session, newPermissions, REAUTH_ACTIVITY_CODE);
	        } else {
	        	helper.postWithoutPrompt(textBox.getText().toString(), this);
	        }
	    }
	}
	
	
	void requestPublishPermissions(Activity activity, Session session, List<String> permissions, int requestCode) {
        if (session != null) {
            // The fixed request code and the shared callback make both onActivityResult and
            // onSessionStateChange see the result of this request.
            Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, permissions).
                setRequestCode(REAUTH_ACTIVITY_CODE).
                setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK).
                setCallback(callback);
            session.requestNewPublishPermissions(request);
        }       
    }


    protected void onSessionStateChange(Session session,
            SessionState state, Exception exception) {
        // Only a token update on an open session, as after newly granted permissions, can resume a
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
    

	public void setupPhotoButton(View view) {
		Button photoButton = (Button) view.findViewById(R.id.photo_button);
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Factory.fbSessionActive()) {
					final CharSequence[] items = {getString(R.string.fb_take_photo_option), getString(R.string.fb_choose_photo_option), getString(R.string.fb_cancel_photo_option)}; 

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.fb_photo_share_title));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) { 
							if (position == 0) {
								// Choosing the camera on a device without one shows an alert
								// instead of opening the camera.
								if (LibraryApplication.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) { 
									handleTakePhoto();
								} else {
									AlertService.presentAlert(getActivity(), getString(R.string.no_camera_title), getString(R.string.no_camera_message));
								}
							} else if (position == 1) {
								dialog.dismiss();
								handleChoosePhoto();
							}  else {
								dialog.dismiss();
							}
						}
					});
					builder.create().show();
			    } else {
					AlertService.presentAlert(getActivity(), "", getString(R.string.fb_photo_share_login_message));
			    }
			}
		});
	}
	
	/**
	 * Opens the photo upload screen for the photo taken or chosen, in place of this one; Back
	 * returns here.
	 */
	@Override
	public void handleImagePath(String imagePath) {
		// The copy keeps this fragment's arguments, such as Id, unchanged while adding ImagePath
		// for the upload screen.
		Bundle args = new Bundle(getArguments());
		args.putString("ImagePath", imagePath);
		ProfileUploadPhotoFragment upload = new ProfileUploadPhotoFragment();
		upload.setArguments(args);
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.layout, upload).addToBackStack(null).commit();
	}

	public void setupBackground() {
		LinearLayout layout = (LinearLayout) getView().findViewById(R.id.linearlayout);
		// The background is chosen by the "Id" argument, with 0 when it is absent.
		Drawable backgroundImage = ImageFinder.getBackgroundImage(getArguments().getInt("Id", 0));
		if (backgroundImage == null) {
			Log.d(TAG, "BackgroundName is null");
			// With no image for this Id, apps with several domains use their domain's "background"
			// drawable, and others use the default drawable.
			if (getResources().getBoolean(R.bool.has_multiple_domains)) {
				Drawable eventBkg = getResources().getDrawable(AppDomain.getResID(getActivity(), "background", "drawable"));
        		layout.setBackgroundDrawable(eventBkg);
			} else {
				layout.setBackgroundResource(R.drawable.background);
			}
		}
		else {
			Log.d(TAG, "BackgroundName is NOT null.  I have a drawable");
        	layout.setBackgroundDrawable(backgroundImage);
		}
    }

	public void finishedFacebookRequest(final String response) {
		// Reports can arrive off the main thread, so the alert and the count update run on the UI
		// thread.
		getActivity().runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				Log.d(TAG, "Start finished Facebook request");
				// Null means the Facebook post failed; any string, including the empty one, counts
				// as success.
				if (response == null) {
					AlertService.presentAlert(getActivity(), getString(R.string.fb_post_error_title), getString(R.string.fb_post_error_message));
				}
				finishedSNPost();
			}
	
		});
	}
	
	public void finishedSNPost() {
		finishedSNPost(1);
	}
	/**
	 * Reaching 2 dismisses the dialog and finishes the activity. The dismissed dialog tells the
	 * timeout handler that nothing is pending. dialog is set by the post click before any report arrives.
	 */
	public void finishedSNPost(int numFinished) {
		Log.d(TAG, "Start finished SNPost request");
		countSNFinish = countSNFinish + numFinished;
		Log.d(TAG, "count SNFinish is " + countSNFinish);
		// The check uses >= because the timeout adds 2 to a count that may already be 1, e.g. 1 +
		// 2 = 3.
		if (countSNFinish >= 2) {
			// The reset keeps a late report from a finished post from closing a later dialog at
			// once.
			countSNFinish = 0;
			Log.d(TAG, "dismiss dialog");
			dialog.dismiss();
			getActivity().finish();
		}
	}
	
	@Override
	public void handleTweetResult(boolean success) {
		// A failed tweet still counts as a report, so the dialog can close once Facebook also
		// reports.
		if (!success) {
			AlertService.presentAlert(getActivity(), getString(R.string.tweet_error_title), getString(R.string.tweet_error_message));
		}
		finishedSNPost();

	}
	
	/**
	 * Runs one minute after a post starts. A showing dialog means at least one network has not
	 * reported yet. A dismissed dialog, after completion, is left alone.
	 */
	class StopPostsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "force stop if not stopped");
			if (dialog != null && dialog.isShowing()) {
				// A pending tweet is stopped so it cannot report after the forced finish.
				if (tHelper != null && tHelper.loggedIn) {
					tHelper.stopTweet();
				}
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						AlertService.presentAlert(getActivity(), getString(R.string.sn_post_error_title), getString(R.string.sn_post_error_message));
						// Adding 2 reaches the threshold from any count, so the post always ends
						// here.
						finishedSNPost(2);
					}
				});
			}
		}
	}

}

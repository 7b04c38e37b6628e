/*
 * Wraps the Facebook SDK for the app: it builds a legacy Facebook client from an app ID, restores
 * the stored session and fetches the current Graph user asynchronously to supply the poster's
 * name. Text posts go through postWithoutPrompt, which builds a story Bundle (message, first-name
 * title, link, icon, optional place) and hands it to publishStory, which posts to me/feed. Photo
 * posts go through uploadPhoto: UploadPhotoTask compresses the image in the background, then posts
 * it to me/photos and notifies the stored delegate. Both paths require the publish_actions
 * permission; when it is missing they request it and report back at once instead of posting.
 */
package com.zenvevia.amp.lib.sn.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice hands out one instance per Context, so all screens in one activity share the user, the
 * delegate and the flags below.
 */
@ContextSingleton
public class FacebookHelper {

    /**
     * The key of the domain setting that getAppId reads, not the app ID itself.
     */
    public static final String ADS_FACEBOOK_APP_ID = "facebookAppId";
    protected static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";	
    
	/**
	 * Set from mFacebook.isSessionValid() in the constructors and cleared by logout; promptToPost
	 * checks it.
	 */
	public boolean loggedIn;
    public String displayName;
    public String username;
    public AsyncFacebookRunner mAsyncRunner;
    private Facebook mFacebook;
    private Activity mFragment;
    private Fragment mFrag;
    /**
     * Filled in by the asynchronous me request; getLoginName returns "" until that request
     * succeeds.
     */
    private GraphUser user;
    /**
     * Holds only the most recent uploadPhoto caller; it is read when that upload's request
     * completes or when a permission request cuts the upload short.
     */
    private UploadFacebookPhotoDelegate uploadDelegate;
    protected boolean pendingPublishReauthorization = false;
    /**
     * The permission that publishStory and publishImagePost both check with isSubsetOf before they
     * post.
     */
    protected static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    public static final String TAG = "FacebookHelper";

    @Inject
    public FacebookHelper(Activity frag) {
    	// Assigned before getAppId runs, because getAppId falls back to mFragment.getString when
    	// the setting is missing.
    	mFragment = frag;
        final String ADS_FACEBOOK_APP_ID = getAppId();
        mFacebook = new Facebook(ADS_FACEBOOK_APP_ID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        // Runs before isSessionValid below, so whatever restore loads into mFacebook counts toward
        // loggedIn.
        SessionStore.restore(mFacebook, mFragment);
        
        // Completes later: a null user is ignored, so any earlier user is kept, and loggedIn below
        // is computed without waiting for it.
        Request.executeMeRequestAsync(Session.getActiveSession(), new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    FacebookHelper.this.setGraphUser(user);
                }
            }
        });



        loggedIn = (mFacebook.isSessionValid());
        Log.d(TAG, "Am i Logged in " + loggedIn);
    }

    @Inject
    public FacebookHelper(Fragment frag) {
        mFrag = frag;
        final String ADS_FACEBOOK_APP_ID = getAppId();
        mFacebook = new Facebook(ADS_FACEBOOK_APP_ID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        SessionStore.restore(mFacebook, mFragment);
        
        Request.executeMeRequestAsync(Session.getActiveSession(), new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    FacebookHelper.this.setGraphUser(user);
                }
            }
        });

        loggedIn = mFacebook.isSessionValid();
        Log.d(TAG, "Am i Logged in " + loggedIn);
    }

    public String getAppId() {
        // The domain setting takes precedence; if it returns null, the string resource fb_app_id
        // is used.
        String FACEBOOK_APP_ID = LibraryApplication.getAppDomainSetting(FacebookHelper.ADS_FACEBOOK_APP_ID);
        if (FACEBOOK_APP_ID == null) {
            Log.i(FacebookHelper.TAG, "Facebook app Id setting not found in CMS");
            FACEBOOK_APP_ID = this.mFragment.getString(R.string.fb_app_id);
        }
        Log.d("FacebookHelper", "getAppId FB: " + FACEBOOK_APP_ID);
        return FACEBOOK_APP_ID;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so the helper cannot be copied.
        throw new CloneNotSupportedException();
    }

    public boolean postToWall(String msg) {
        // Always returns false and posts nothing.
        return false;
    }

    public void setGraphUser(GraphUser user) {
        this.user = user;
    }

    public void login() {
        FlurryManager.facebookLogin();
        // The requested permissions come from the facebook_permissions array resource; the result
        // goes to FacebookLoginDialogListener.
        final String[] permissions = LibraryApplication.context.getResources().getStringArray(R.array.facebook_permissions);
        mFacebook.authorize(mFragment, permissions, new FacebookLoginDialogListener());
    }

    public void login(Fragment frag) {
        FlurryManager.facebookLogin();
        final String[] permissions = LibraryApplication.context.getResources().getStringArray(R.array.facebook_permissions);
        mFacebook.authorize(frag.getActivity(), permissions, new FacebookLoginDialogListener());
    }

    /**
     * Clears only the local fields and fires onLogoutBegin; mFacebook and the active Session are
     * not changed here.
     */
    public void logout() {
        SessionEvents.onLogoutBegin();
    	loggedIn = false;
        username = null;
        displayName = null;
	}

	public String getGenericPostTitle(String firstName) {
		// Fills sn_title_action with the first name and then extended_app_name, so "Ann" becomes
		// that template with "Ann" and the app name inserted.
		return String.format(mFragment.getResources().getString(R.string.sn_title_action), firstName,mFragment.getResources().getString(R.string.extended_app_name));
	}

    public void postWithoutPrompt(String msg, FacebookPostListener postAct) {
    	postWithoutPrompt(msg, postAct, "me", null);
    }
    
    public void postWithLocation(String msg, FacebookPostListener postAct, String locationId) {
    	postWithoutPrompt(msg, postAct, "me", locationId);
    }
    

    /**
     * Joins image_host_url, the domain ID, "/" and app_icon_name without adding separators, e.g.
     * "h/" + "d1" + "/" + "i.png" gives "h/d1/i.png".
     */
    public String getIconUrl() {
    	String imageHostUrl = mFragment.getResources().getString(R.string.image_host_url);
 		String domainName = AppDomain.getAppDomainID();
 		String iconPath = mFragment.getResources().getString(R.string.app_icon_name);
 		String result = imageHostUrl + domainName + "/" + iconPath;
 		Log.d(TAG, "fb icon url: " + result);
 		return result;
    }
    
    public void postWithoutPrompt(String message, FacebookPostListener postAct, String me, String locationId) {
        Log.d(TAG, "begin postWithoutPrompt");

        
        
        String loginName = getLoginName();
        // The fallback guarantees a space for the substring below: "Ann Lee" gives "Ann", while
        // "Cher" or "" becomes "User " and gives "User".
        if (loginName == null || loginName.indexOf(" ") == -1) {
            loginName = "User ";
        }
        String title = loginName.substring(0, loginName.indexOf(" "));
        title = getGenericPostTitle(title);
        
        
        Bundle params = new Bundle();
        params.putString("message", message);
        params.putString("name", title);
        
        
        // In multi-domain builds the link resource is looked up by name for the current domain;
        // otherwise the fixed sn_action_link is used.
        if (mFragment.getResources().getBoolean(R.bool.has_multiple_domains)) {
        	params.putString("link", mFragment.getResources().getString(AppDomain.getResID(LibraryApplication.context, "sn_action_link", "string")));
		} else {
			params.putString("link", mFragment.getResources().getString(R.string.sn_action_link));
		}        
        params.putString("picture", getIconUrl());
        params.putString("description", " ");
        // The place is attached only for a non-blank location ID; the me and locationId arguments
        // are passed on, but publishStory always posts to me/feed.
        if(locationId != null && locationId.trim().length() > 0) {
        	params.putString("place", locationId);
        }
        publishStory(params, postAct, me, locationId);
    }

	private void publishStory(Bundle params, final FacebookPostListener postAct, String me, String locationId) {
			Session session = Session.getActiveSession();
			
			// With no session, or a session that is not open, nothing is posted and postAct is
			// never called.
			if (session != null && session.isOpened()) {
				
				// Check for publish permissions    
				List<String> permissions = session.getPermissions();
			    // Without publish_actions, a permission request starts and postAct gets null at
			    // once, since no story was posted.
			    if (!isSubsetOf(PERMISSIONS, permissions)) {
			        pendingPublishReauthorization = true;
			        Session.NewPermissionsRequest newPermissionsRequest = new Session
			                .NewPermissionsRequest(mFragment, PERMISSIONS);
			        session.requestNewPublishPermissions(newPermissionsRequest);
			        postAct.finishedFacebookRequest(null);
			        return;
			    }
			    else {
			    	
					Request.Callback callback= new Request.Callback() {
			            public void onCompleted(Response response) {
			                
			            	// A failed post is reported as null, which the listeners show as an error.
			            	postAct.finishedFacebookRequest(response.getError() == null ? "Done" : null);
			            }
			        };
			
					// A Graph POST to me/feed with the story Bundle as form fields;
					// RequestAsyncTask sends it off the calling thread.
					Request request = new Request(session, "me/feed", params, 
			                               HttpMethod.POST, callback);
					
					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
			    }
			}  		
	}

	/**
	 * Returns true only if every element of subset is in supers, and true for an empty subset;
	 * e.g. ["publish_actions"] against ["email"] gives false.
	 */
	protected boolean isSubsetOf(Collection<String> subset, Collection<String> supers) {
		for (String string : subset) {
		    if (!supers.contains(string)) {
		        return false;
		    }
		}
		
		return true;
	}

    /**
     *
     * @param filePath
     *            - the location of the photo on the device
     * @param message
     *            - a message to accompany the photo
     * @param delegate
     *            - a callback that can tell you when facebook is done
     * @param imageCompress
     *            - the JPEG compression quality
     */
    public void uploadPhoto(String filePath, String message, UploadFacebookPhotoDelegate delegate, int imageCompress) {
        Log.d(TAG, "begin uploadPhoto");

        // Stored in a field because the request callback in UploadPhotoTask reads it later, after
        // this method has returned.
        this.uploadDelegate = delegate;

    	UploadPhotoTask zTask = new UploadPhotoTask(imageCompress);
        
    	// The order of the arguments matters: doInBackground reads data[0] as the file path and
    	// data[1] as the caption.
    	zTask.execute(filePath, message);

        Log.d(TAG, "end uploadPhoto");
    }

    public void promptToPost(String firstName) {
        if (loggedIn) {
            String fullName = getLoginName();
            Log.d(TAG, "Login name is " + fullName);
            String title = "";
            if (fullName.indexOf(" ") >= 0) {
                title = fullName.substring(0, fullName.indexOf(" "));
            }
            Bundle params = new Bundle();

            title = getGenericPostTitle(title);

            params.putString("name", title);
            if (mFragment.getResources().getBoolean(R.bool.has_multiple_domains)) {
            	params.putString("link", mFragment.getResources().getString(AppDomain.getResID(LibraryApplication.context, "sn_action_link", "string")));
			} else {
				params.putString("link", mFragment.getResources().getString(AppDomain.getResID(LibraryApplication.context, "sn_action_link")));
			}
            params.putString("picture", getIconUrl());
            params.putString("description", " ");
        }
    }

	/**
     * 
     * @return the loaded async runner
     */
    public AsyncFacebookRunner getAsyncRunner() {
    	return mAsyncRunner;
    }

    public void setAsyncRunner(AsyncFacebookRunner mAsyncRunner) {
    	this.mAsyncRunner = mAsyncRunner;
    }

    public Facebook getFacebook() {
    	return mFacebook;
    }

    public void setFacebook(Facebook mFacebook) {
    	this.mFacebook = mFacebook;
    }

    /**
     * Sends the result of authorize to SessionEvents; a cancel is reported as a login error with
     * the text "Action Canceled".
     */
    private class FacebookLoginDialogListener implements Facebook.DialogListener {

        @Override
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
        }

        @Override
        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        @Override
        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        @Override
        public void onCancel() {
            SessionEvents.onLoginError("Action Canceled");
        }
    }

    public String getLoginName() {
    	String loginName = "";
    	if(user != null) {
    		loginName = user.getName();
    	}
    	return loginName;
    }
    
    //Uploads photo to the feed of the user
    private class UploadPhotoTask extends AsyncTask<String, Void, Bundle> {
	
	/**
	 * The JPEG quality given to Bitmap.compress, in the range 0 to 100.
	 */
	private int compress;
	public UploadPhotoTask(int compress){
			this.compress = compress;
	}
	@Override
	    protected Bundle doInBackground(String... data) {
			
			final String photoPath = data[0];
			final String caption = data[1];
			// Reloaded from the file with a 500 by 500 Rect, independent of any preview the caller
			// shows.
			Bitmap image = ImageFinder.getBitmap(mFragment, photoPath, new Rect(0, 0, 500, 500));
			
			if(image == null) {
				// A null Bundle reaches onPostExecute and is passed on to publishImagePost as the
				// request parameters.
				return null;
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// With COMPRESS_HIGH_QUAL this writes JPEG bytes at quality 80 into baos.
			image.compress(Bitmap.CompressFormat.JPEG, compress, baos);
			
			// Safe to free at this point because the JPEG bytes are already in baos and the bitmap
			// is not used again.
			image.recycle();
			
			Log.d(TAG, "stream size:" + baos.size());
			byte[] data2 = baos.toByteArray();
			
			Bundle params = new Bundle();
	
			// "source" carries the image bytes and "message" the caption, the fields that the
			// me/photos request sends.
			params.putByteArray("source",data2);
			params.putString("message", caption);
			
			return params;
		}
	
	@Override
	    protected void onPostExecute(Bundle params) {
	        super.onPostExecute(params);
	        // onPostExecute runs on the main thread, so the session check and the request are set
	        // up there.
	        publishImagePost(params);
	    }
	
	public void publishImagePost(Bundle params){
	    Session session = Session.getActiveSession();
	    // With no active session nothing is sent and the delegate is never called, so a caller's
	    // progress dialog stays open.
	    if(session != null){
	
	        // Check for publish permissions
		    List<String> permissions = session.getPermissions();
		    if (!isSubsetOf(PERMISSIONS, permissions)) {
		        pendingPublishReauthorization = true;
		        Session.NewPermissionsRequest newPermissionsRequest = new Session
		                .NewPermissionsRequest(mFragment, PERMISSIONS);
		        session.requestNewPublishPermissions(newPermissionsRequest);
		        // The delegate is told the upload has finished even though only a permission
		        // request was made.
		        uploadDelegate.finishedPhotoUpload();
		        return;
		    }
		    
		    Request.Callback callback= new Request.Callback() {
		        public void onCompleted(Response response) {
		            
				    // Called on success and on failure alike; the response is not inspected.
				    uploadDelegate.finishedPhotoUpload();
		      
		        }
		    };
	
			Request request = new Request(session, "me/photos", params, 
					                       HttpMethod.POST, callback);
			
		    RequestAsyncTask task = new RequestAsyncTask(request);
		    task.execute();
		}
	
	}
    }

    /**
     * The callback contract for uploadPhoto: finishedPhotoUpload marks the end of an upload
     * attempt, and runOnUiThread is required of implementers but is not called by FacebookHelper.
     */
    public static interface UploadFacebookPhotoDelegate {

	public void finishedPhotoUpload();
	
	public void runOnUiThread(Runnable action);
    }
}

/*
 * Drives a photo-postcard screen: a camera preview under a frame image, plus save, share and redo
 * controls. onActivityCreated hands this fragment, the camera surface and the frame path to the
 * injected PostcardManager, which then calls back through the delegate methods at the end. The
 * flow runs finishedLoadingPostcard → camera button → handlePictureTaken →
 * finishedProcessingPhoto, and then save, share or redo, each ending in resetPhoto. The manager's
 * current photo is the state every step reads, and the static view fields are filled only once a
 * picture has been taken.
 */
package com.zenvevia.amp.lib.postcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.facebook.android.Facebook;
import com.google.inject.Inject;

public class PostcardFragment 
	extends AmpFragment 
	implements 	FacebookHelper.UploadFacebookPhotoDelegate, 
				PostcardManager.ProcessPhotoDelegate 
{
    static final int FOTO_MODE = 0;  
    /**
     * Argument keys read in onActivityCreated; email sharing defaults to on and Facebook sharing
     * to off when absent.
     */
    public static final String ALLOW_EMAIL = "allowEmail";
    public static final String ALLOW_FACEBOOK = "allowFacebook";
    public static final String FRAME_PATH = "frameurl";
	/**
	 * Ids passed to showDialog to pick which dialog it builds.
	 */
	private static final int SHARE_BUTTON = 1;
	private static final int COMMENT_BOX = 2;

	static final String TAG = "PostcardActivity";
    
    private Fragment frag;
   
    public long mShutterLag;
    public long mShutterToPictureDisplayedTime;
    public long mPictureDisplayedToJpegCallbackTime;
    public long mJpegCallbackFinishTime;
    public long mAutoFocusTime;

    private String message;
	private boolean allowEmailShare;
	private boolean allowFacebookShare;
    /**
     * Static, so when email sharing is off and this is not reloaded, it keeps the value from any
     * earlier load.
     */
    private static String subject;
    /**
     * Static view references assigned in changeUiForPhoto; they are null until the first photo has
     * been taken.
     */
    public static RelativeLayout submitLayout;
    public static Button postButton;
	public static EditText captionView;
	public static ImageButton redoButton;
	public static ImageButton saveButton;
	public static ImageButton shareButton;
	static SurfaceView cameraView;
	ImageButton takePhotoButton;
	
	public FacebookHelper helper;
	
	/**
	 * Injected before onActivityCreated runs, which needs it to call init.
	 */
	@Inject
	private PostcardManager postcardManager;
	protected ProgressDialog dialog;
	SurfaceHolder previewHolder;

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:" + rootId);
		// Uses the AmpFragment overload that inflates the given postcard layout.
		View postcard = super.onCreateView(inflater, container, savedInstanceState, R.layout.postcard);
		return postcard;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The root id scopes the settings lookups below.
		rootId = getArguments().getInt("Id", 0);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		frag = fragmentManager.findFragmentById(R.id.layout);
		String framePath = getArguments().getString(FRAME_PATH);
		cameraView = (SurfaceView) getView().findViewById(R.id.camera_surfacepc);
		// Passing this registers the fragment as the manager's delegate, so every later callback
		// lands here.
		postcardManager.init(this, cameraView.getHolder(), framePath);
		allowEmailShare = getArguments().getBoolean(ALLOW_EMAIL, true);
		allowFacebookShare = getArguments().getBoolean(ALLOW_FACEBOOK, false);
		DatabaseService database = Factory.getMainDatabase();
		try {
			// The lookups run under the database lock, and finally releases it even if a lookup
			// throws.
			database.lock();
			if (!allowFacebookShare) {
				// An argument of true wins; only a false argument falls back to the per-root
				// "allowfacebookpostcard" setting.
				allowFacebookShare = SettingsManager.getBooleanSetting(rootId, "allowfacebookpostcard", false, database);
			}
			if (allowEmailShare) {
				subject = SettingsManager.getStringSetting(rootId, "emailsubject", "", database);
				message = SettingsManager.getStringSetting(rootId, "emailmesssage", "", database);
			}
		} finally {
			database.unlock();
		}
		helper = Factory.getFacebookHelper(getActivity());
    	Log.d(TAG, "subject is " + subject + " and Message is " + message);
		FrameLayout frame = (FrameLayout)getView().findViewById(R.id.outer_framepc);
		setupBackground(frame);
		WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
		// Lays the window out fullscreen and past screen limits, so the preview and frame can fill
		// the whole display.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getActivity().getWindow().setAttributes(attrs);
        if (frame != null) {
	        frame.setPadding(0, 0, 0, 0);
        }
	}

	/**
	 * This runs the animation for shrinking the frame to accommodate the photo 
	 */
	private void setFrameWithPhoto() {
		runPhotoFrameAnimation(R.anim.shrink_image_view);
	}
	
	/**
	 * This runs the animation for growing the frame back to the size of the frame 
	 */
	private void resetFrame() {
		runPhotoFrameAnimation(R.anim.grow_image_view);
	}
	
	private void runPhotoFrameAnimation(int animation) {
		ImageView frame = (ImageView)getView().findViewById(R.id.postcard_frame);
		// The frame bitmap is shown first, so with no current photo the view keeps the bare frame
		// and no animation runs.
		frame.setImageBitmap(postcardManager.getWebframe());
		
		if (postcardManager.getCurrentPhoto() != null) {
			// With a photo present, the photo replaces the frame and the given animation plays on
			// it.
			frame.setImageBitmap(postcardManager.getCurrentPhoto());
			Animation shrinkAnim = AnimationUtils.loadAnimation(getActivity(), animation);
			frame.startAnimation(shrinkAnim);
		}
	}
	
	/**
	 * Toggles the camera and save buttons so that only the camera button is showing. 
	 */
	private void changeButtonsShowCamera() {
		ImageButton cameraButton = (ImageButton)getView().findViewById(R.id.camera_button);
		ImageButton redoButton = (ImageButton)getView().findViewById(R.id.redo_button);
		ImageButton saveButton = (ImageButton)getView().findViewById(R.id.save_button);
		ImageButton shareButton = (ImageButton)getView().findViewById(R.id.share_button);
		
		cameraButton.setVisibility(View.VISIBLE);
		redoButton.setVisibility(View.GONE);
		saveButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
	}
	
	/**
	 * Toggles the camera and save buttons so that only the camera button is hidden. 
	 */
	private void changeButtonsHideCamera() {
		ImageButton cameraButton = (ImageButton)getView().findViewById(R.id.camera_button);
		ImageButton redoButton = (ImageButton)getView().findViewById(R.id.redo_button);
		ImageButton saveButton = (ImageButton)getView().findViewById(R.id.save_button);
		ImageButton shareButton = (ImageButton)getView().findViewById(R.id.share_button);
		
		cameraButton.setVisibility(View.GONE);
		redoButton.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
	}

	private void changeUiForPhoto() {
		// The background view is shown again here; setupTakePhoto hides it after a delay once the
		// frame is reset.
		getView().findViewById(R.id.background_view).setVisibility(View.VISIBLE);
	    submitLayout = (RelativeLayout) getView().findViewById(R.id.postcard_submit_layout);
	    captionView = (EditText) getView().findViewById(R.id.postcard_caption);
		redoButton = (ImageButton)getView().findViewById(R.id.redo_button);
		saveButton = (ImageButton)getView().findViewById(R.id.save_button);
		shareButton = (ImageButton)getView().findViewById(R.id.share_button);
		postButton = (Button) getView().findViewById(R.id.postcard_post_button);
		changeButtonsHideCamera();
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (postcardManager.getCurrentPhoto() != null) {
					Log.d(TAG, "allowEmail:" + allowEmailShare);
					Log.d(TAG, "allowFacebook:" + allowFacebookShare);
					Intent i=new Intent(android.content.Intent.ACTION_SEND);
					i.setType("image/jpeg");
					// Writes the photo into the shared media store and gets back a content URI
					// string, so the chosen app can read the image.
					String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), postcardManager.getCurrentPhoto(), "Postcard", null);
					Uri uri = Uri.parse(path);
					i.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(i, getString(R.string.share_postcard_title)));
				}
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				postcardManager.savePhoto();
			}
		});
		redoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetPhoto();
			}
		});
	}
	
	   /**
	    * The local dialog hides the ProgressDialog field of the same name, so finishedPhotoUpload
	    * does not dismiss dialogs built here.
	    */
	   private void showDialog(int id) {
	        Dialog dialog = null;
	        switch (id) {
	            case SHARE_BUTTON:
	                dialog = createShareDialog();
	                break;
	            case COMMENT_BOX:
	                final EditText input = new EditText(getActivity());
	                // Prefilled with the email subject as a default caption.
	                input.setText(subject);
	                getActivity().removeDialog(SHARE_BUTTON);
	                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                builder.setTitle(R.string.postcard_share_title);
	                builder.setMessage(R.string.postcared_share_message);
	                builder.setView(input);
					builder.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Posts the current photo with the edited caption; the result comes
							// back through finishedPhotoUpload and finishedFacebookPost.
							postcardManager.postToFacebook(helper.getFacebook(), input.getEditableText().toString());
						}
					});
					
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});	  
	                dialog = builder.create();
	                break;
	            default:
	        }
	        dialog.show();
	    }
	
	private Dialog createShareDialog() {
		final String[] options = { "Email", "Facebook" };
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle("Share with ...");
		b.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di,int choice) {
				// The choice index matches the options array order: 0 is Email, 1 is Facebook.
				if (choice == 0) {//EMAIL
					Log.d(TAG,"share options: email");
					emailPhoto();
				} else if (choice == 1) {//FACEBOOK
					Log.d(TAG,"share options: facebook");
					shareOnFacebook();
				}
			}
		});

		return b.create();
	}

	@Override
	public void finishedFacebookPost() {
		Toast.makeText(getActivity(), R.string.postcard_post_successful, Toast.LENGTH_LONG).show();
		// Closing the host activity ends the postcard flow once the Facebook post has finished.
		getActivity().finish();
	}
	
	private void shareOnFacebook() {
		// When logged in, the user is asked for a caption right away; otherwise login starts, and
		// the share button is shown so they can try again afterwards.
		if (helper.loggedIn) {
			Log.d(TAG, "logged in. upload the photo now...");
			handleFacebookShare();
		} else {
			Log.d(TAG, "fb not logged in");
			shareButton.setImageResource(R.drawable.photobooth_share);
			shareButton.setVisibility(View.VISIBLE);
			// Login starts only when no valid session exists, so a valid session whose loggedIn
			// flag is unset does not log in again.
			if (!helper.getFacebook().isSessionValid()) {
				helper.login();
			}
		}
	}

   public void handleFacebookShare() {
   		showDialog(COMMENT_BOX);
   }
   
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (helper != null) {
        	Facebook fb = helper.getFacebook();
        	if (fb != null) {
        		// Forwards the result of the login activity to the Facebook SDK so the
        		// authorization started in shareOnFacebook can finish.
        		fb.authorizeCallback(requestCode, resultCode, data);
        		Log.d(TAG, "DONE FB AUTH");
        	} 
        } 
     }
	
	private void emailPhoto() {
		if (postcardManager.getCurrentPhoto() != null) {
			// Same media-store insert as the share button; the returned URI is attached as the
			// email stream.
			String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), postcardManager.getCurrentPhoto(), "Postcard", null);
			Uri screenshotUri = Uri.parse(path);
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
			emailIntent.setType("image/jpeg");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(emailIntent);
			// The screen is reset as soon as the mail app is launched, so the photo is cleared
			// right after it is handed off.
			resetPhoto();
		}
	}
	
	/**
	 * Resets the UI and image frame to the default appearance and clears the photo from memory. 
	 */
	private void resetPhoto() {
		// resetFrame must run before resetCurrentPhoto: it plays the grow animation only while a
		// current photo exists, and setupTakePhoto then puts the bare frame back.
		resetFrame();
		changeButtonsShowCamera();
		setupTakePhoto();
		postcardManager.resetCurrentPhoto();
		System.gc();
	}

/*****************************************************************************************/
/***************************** LISTENING METHODS *****************************************/
/*****************************************************************************************/

	@Override
	public void finishedLoadingPostcard() {
		// The manager calls this once the postcard frame is loaded; only then does the camera
		// button take photos.
		setupTakePhoto();
	}

	/**
	 * This allows the user to press the take photo button and have it take pic. 
	 */
	private void setupTakePhoto() {
		ImageButton takePhotoButton = (ImageButton) getView().findViewById(R.id.camera_button);
		ImageView frame = (ImageView)getView().findViewById(R.id.postcard_frame);
		frame.setImageBitmap(postcardManager.getWebframe());
		hideBackgroundAfterDelay();
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Capture is asynchronous; the manager reports back through handlePictureTaken and
            	// finishedProcessingPhoto.
            	postcardManager.takePhoto();
            }
        });
	}

	/**
	 * This hides the background color on the screen after a delay.
	 */
	private void hideBackgroundAfterDelay() {
		Runnable hideBackgroundTask = new Runnable() {

			@Override
			public void run() {
				getView().findViewById(R.id.background_view).setVisibility(View.GONE);
			}
		};
		// The Handler binds to the calling thread's looper, so the task runs on the UI thread 400
		// ms later.
		Handler handler = new Handler();
		handler.postDelayed(hideBackgroundTask, 400);
	}

	@Override
	public void handleSurfaceCreated() {
	    // Lets the SurfaceView run its own drawing, which SurfaceView skips by default.
	    cameraView.setWillNotDraw(false);
	}

	@Override
	public void finishedPhotoUpload() {
		Log.d(TAG, "finished fb postcard");
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void finishedProcessingPhoto() {
		// A processed photo triggers the shrink animation, which shows the photo within the frame
		// area.
		setFrameWithPhoto();
	}

	@Override
	public void finishedSavingPhoto(Bitmap photo) {
	    // After a save the screen goes back to camera mode, just as redo does.
	    resetPhoto();
	}

	@Override
	public void handlePictureTaken() {
		changeUiForPhoto();
	}

	@Override
	public void runOnUiThread(Runnable runnable) {
		
	}
}

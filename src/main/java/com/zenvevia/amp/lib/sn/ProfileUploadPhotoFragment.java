/*
 * Shows a preview of a photo on the device, takes a comment, and uploads both to Facebook through
 * FacebookHelper, acting as that helper's upload delegate. onActivityCreated reads the "ImagePath"
 * argument, shows the preview and wires the buttons. A post click checks for a Facebook session,
 * shows a progress dialog and calls uploadPhoto at COMPRESS_HIGH_QUAL. FacebookHelper then calls
 * finishedPhotoUpload, which dismisses the dialog and finishes the host activity. The imagePath
 * field links the preview to the upload, so a photo picked later through handleImagePath is the
 * one posted.
 */
package com.zenvevia.amp.lib.sn;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;

public class ProfileUploadPhotoFragment extends ProfilePostFragment implements FacebookHelper.UploadFacebookPhotoDelegate {

	/**
	 * JPEG quality values (0 to 100) for FacebookHelper.uploadPhoto; this fragment passes
	 * COMPRESS_HIGH_QUAL, so the upload is compressed at quality 80.
	 */
	public static final int COMPRESS_NONE = 20;
	public static final int COMPRESS_FULL_QUAL = 100;
	public static final int COMPRESS_HIGH_QUAL = 80;
	public static final int COMPRESS_MED_QUAL = 50;
	public static final int COMPRESS_LOW_QUAL = 20;
	/**
	 * Set by setupImage and read only when Post is clicked, so the upload always uses the last
	 * image shown.
	 */
	public String imagePath;
	private final String TAG = "ProfileUploadPhotoFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:" + this.rootId);
		View view =  super.onCreateView(inflater, container, savedInstanceState, R.layout.profile_upload_photo);	
		setupTextColors(view);
		return view;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		// Requires the fragment to have been created with an arguments Bundle that holds
		// "ImagePath".
		String imagePath = getArguments().getString("ImagePath");
		setupImage(imagePath);
		
		// The buttons are wired here and not in onCreateView because these methods look them up
		// through getView().
		setupPostButton();
		setupPhotoButton();
	}
	
	
	public void setupImage(String imagePath) {
		this.imagePath = imagePath;
		// getView() must already return the inflated layout, so setupImage works only after
		// onCreateView.
		ImageView imgView = (ImageView)getView().findViewById(R.id.photo_to_upload);
		Bitmap loadedBitmap = imgView.getDrawingCache();
		if(loadedBitmap != null) {
			loadedBitmap.recycle();
		}
		// The preview is requested with an 80 by 100 Rect; the upload reloads the file on its own,
		// with a 500 by 500 Rect.
		Bitmap newImage = ImageFinder.getBitmap(getActivity(), imagePath, new Rect(0, 0, 80, 100));
		imgView.setBackgroundDrawable(new BitmapDrawable(newImage));
	}
	
	public void setupPostButton() {
		Button button = (Button)getView().findViewById(R.id.post_button);
		
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Without an active session nothing is uploaded and the user only sees the login
				// alert.
				if(Factory.fbSessionActive()){
					FlurryManager.snPhotoPosted();
					
					//dialog used for throbber while uploading to Facebook
					dialog = ProgressDialog.show(getActivity(), "", "Uploading Photo. . .", true);
					
					EditText commentField = (EditText)getView().findViewById(R.id.comment_box);
					// The comment is read at click time, so edits made up to the tap are included.
					String msg = commentField.getEditableText().toString();
					
					// Passing this fragment as the delegate routes the completion callback back to
					// finishedPhotoUpload.
					Factory.getFacebookHelper(getActivity()).uploadPhoto(imagePath, msg, ProfileUploadPhotoFragment.this, ProfileUploadPhotoFragment.COMPRESS_HIGH_QUAL);
				}
				else{
					AlertService.presentAlert(getActivity(), "", getString(R.string.fb_photo_share_login_message));
				}
			}
		};
		
		button.setOnClickListener(listener);
	}

	public void setupPhotoButton() {
		Button takeNewButton = (Button)getView().findViewById(R.id.take_new_photo_button);
		takeNewButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				handleTakePhoto();				
			}
		});
		
		Button chooseNewButton = (Button)getView().findViewById(R.id.choose_new_photo_button);
		chooseNewButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				handleChoosePhoto();				
			}
		});
	}

	/**
	 * Empty, so any call made through the delegate interface runs nothing.
	 */
	@Override
	public void runOnUiThread(Runnable action) {
	}

	@Override
	public void finishedPhotoUpload() {
		Log.d(TAG, "finished photo upload. dismiss dialog");
		// dialog is set only by a post click, hence the null check.
		if(dialog != null) {
			dialog.dismiss();
		}
		// FacebookHelper also calls this right after it asks for publish permission, so the screen
		// closes in that case too, even though nothing was uploaded.
		getActivity().finish();
	}

	@Override
	public void handleImagePath(String imagePath) {
		// Replaces both the preview and the path that the next post will upload.
		setupImage(imagePath);
	}
}

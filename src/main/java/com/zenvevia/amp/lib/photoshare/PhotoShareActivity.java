/*
 * Lets the user take a new photo with the camera app or pick one from the gallery, then offers it
 * to other apps through an ACTION_SEND chooser. Both paths end in onActivityResult, which turns
 * the result into a Uri and calls sharePhoto. On the camera path, takePhoto must set photoFile
 * before the camera starts, because onActivityResult reads the path only from that field. The
 * field is kept in saved instance state, so a rebuilt activity still finds it.
 */
package com.zenvevia.amp.lib.photoshare;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;

import java.io.File;

/**
 * Takes a photo with the camera app or chooses one from the gallery, then offers it to any app
 * that shares images.
 */
public class PhotoShareActivity extends AMPActivity implements PhotoshareConstants {
	private static final String TAG = "PhotoShareActivity";
	private static final String PHOTO_FILE_KEY = "photoFile";

	private File photoFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.photo_share);
		setTitle(getIntent().getStringExtra("Name"));
		// A rebuilt activity gets back the camera's target file here; a fresh start leaves
		// photoFile null.
		String savedPath = savedInstanceState == null ? null : savedInstanceState.getString(PHOTO_FILE_KEY);
		if (savedPath != null) {
			photoFile = new File(savedPath);
		}

		Button takeButton = (Button) findViewById(R.id.take_photo_button);
		takeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Devices without a camera get an alert and no capture intent.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					takePhoto();
				} else {
					AlertService.presentAlert(PhotoShareActivity.this, getString(R.string.no_camera_title), getString(R.string.no_camera_message));
				}
			}
		});

		Button chooseButton = (Button) findViewById(R.id.choose_photo_button);
		chooseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, CHOOSE_PHOTO_REQUEST);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString(PHOTO_FILE_KEY, photoFile.getPath());
		}
	}

	private void takePhoto() {
		// Names the file photo_ plus the current milliseconds, e.g. photo_1234.jpg when the clock
		// reads 1234.
		photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				PHOTO_FILE_PREFIX + System.currentTimeMillis() + ".jpg");
		// Creates the Pictures folder if it is missing, so the camera app has somewhere to write.
		photoFile.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		startActivityForResult(intent, TAKE_PHOTO_REQUEST);
	}

	/**
	 * A cancelled camera or gallery shares nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == TAKE_PHOTO_REQUEST) {
			sharePhoto(Uri.fromFile(photoFile));
		} else if (requestCode == CHOOSE_PHOTO_REQUEST) {
			// The gallery answers with a content URI, which is shared as it comes.
			sharePhoto(data.getData());
		}
	}

	private void sharePhoto(Uri photo) {
		Log.d(TAG, "sharing " + photo);
		Intent share = new Intent(Intent.ACTION_SEND);
		// Camera and gallery photos are both declared as image/jpeg.
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, photo);
		startActivity(Intent.createChooser(share, getString(R.string.photo_share_title)));
	}
}

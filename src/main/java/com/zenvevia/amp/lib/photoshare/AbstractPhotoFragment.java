package com.zenvevia.amp.lib.photoshare;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.zenvevia.amp.lib.base.AmpFragment;

import java.io.File;

/**
 * Takes a photo with the camera app or chooses one from the gallery, then hands the photo's file
 * path to handleImagePath.
 */
public abstract class AbstractPhotoFragment extends AmpFragment implements PhotoshareConstants {
	private static final String TAG = "AbstractPhotoFragment";
	/**
	 * The camera app writes to this path. It is kept in the arguments, so it survives this
	 * fragment being rebuilt while the camera app is in front.
	 */
	private static final String PHOTO_PATH = "PhotoPath";

	/**
	 * Called with the file path of the photo taken or chosen.
	 */
	public abstract void handleImagePath(String imagePath);

	public void handleTakePhoto() {
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				PHOTO_FILE_PREFIX + System.currentTimeMillis() + ".jpg");
		photo.getParentFile().mkdirs();
		getArguments().putString(PHOTO_PATH, photo.getAbsolutePath());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startActivityForResult(intent, TAKE_PHOTO_REQUEST);
	}

	public void handleChoosePhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, CHOOSE_PHOTO_REQUEST);
	}

	/**
	 * A cancelled camera or gallery hands on nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == TAKE_PHOTO_REQUEST) {
			String imagePath = getArguments().getString(PHOTO_PATH);
			Log.d(TAG, "photo taken: " + imagePath);
			handleImagePath(imagePath);
		} else if (requestCode == CHOOSE_PHOTO_REQUEST) {
			// The gallery answers with a content URI. Its DATA column holds the file path.
			Cursor cursor = getActivity().getContentResolver().query(data.getData(),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			cursor.moveToFirst();
			String imagePath = cursor.getString(0);
			cursor.close();
			Log.d(TAG, "photo chosen: " + imagePath);
			handleImagePath(imagePath);
		}
	}
}

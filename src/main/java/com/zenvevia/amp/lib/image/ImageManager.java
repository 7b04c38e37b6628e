package com.zenvevia.amp.lib.image;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the images listed in the Image table in the files directory. A row whose Location is
 * "filesDir" has been downloaded; a row that sync adds or replaces has another Location and is
 * downloaded again.
 */
public class ImageManager implements ImageService {

	private static final String TAG = "ImageManager";
	private static final String SAVED_LOCATION = "filesDir";

	/**
	 * Images are kept in the application's files directory, whichever activity asks.
	 */
	public ImageManager(Activity activity) {
	}

	/**
	 * The images not yet saved in the files directory.
	 */
	public ArrayList<ImageUrl> getUpdatedImageList() {
		ArrayList<ImageUrl> images = new ArrayList<ImageUrl>();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery("SELECT _id, FileName, Url FROM Image WHERE IFNULL(Location, '') <> ?", SAVED_LOCATION);
			while (cursor.moveToNext()) {
				String name = cursor.getString(1);
				String url = cursor.getString(2);
				if (name != null && url != null) {
					images.add(new ImageUrl(cursor.getInt(0), name, url));
				}
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		Log.d(TAG, images.size() + " images to download");
		return images;
	}

	@Override
	public boolean saveImage(ImageUrl image) {
		HttpAmpService http = new HttpAmpService(image.getUrl().trim().replaceAll(" ", "%20"));
		return FileService.save(http.get(), image.getImageName());
	}

	@Override
	public void updateDbForSavedImages(List<ImageUrl> images) {
		ContentValues values = new ContentValues();
		values.put("Location", SAVED_LOCATION);
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			for (ImageUrl image : images) {
				database.update("Image", values, "_id=?", Integer.toString(image.getId()));
			}
		} finally {
			database.unlock();
		}
	}

	/**
	 * One row of the Image table: its id, the local file name and the URL to download.
	 */
	public static class ImageUrl {
		private final int id;
		private final String imageName;
		private final String url;

		public ImageUrl(int id, String imageName, String url) {
			this.id = id;
			this.imageName = imageName;
			this.url = url;
		}

		public int getId() {
			return id;
		}

		public String getImageName() {
			return imageName;
		}

		public String getUrl() {
			return url;
		}
	}
}

package com.zenvevia.amp.lib.photoshare;

/**
 * Request codes and file naming shared by the photo sharing screens.
 */
public interface PhotoshareConstants {

	/** Request code of the camera app taking a new photo. */
	public static final int TAKE_PHOTO_REQUEST = 201;
	/** Request code of the gallery picking an existing photo. */
	public static final int CHOOSE_PHOTO_REQUEST = 202;
	/** New photos are saved as photo_<ms>.jpg in the shared Pictures folder. */
	public static final String PHOTO_FILE_PREFIX = "photo_";
}

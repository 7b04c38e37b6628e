package com.zenvevia.amp.lib.image;

import java.util.List;

/**
 * Downloads updated images and records them as saved.
 */
public interface ImageService {

	/**
	 * Downloads the image into the files directory; false on failure.
	 */
	boolean saveImage(ImageManager.ImageUrl image);

	/**
	 * Marks the images as saved in the files directory.
	 */
	void updateDbForSavedImages(List<ImageManager.ImageUrl> images);
}

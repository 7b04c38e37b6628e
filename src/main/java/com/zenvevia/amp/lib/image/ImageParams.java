package com.zenvevia.amp.lib.image;

import com.zenvevia.amp.lib.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * The size (in pixels, -1 = not set), crop flag and optional local name of an image to load.
 * AmpImageDownloader receives it as the extra of the display options.
 */
public class ImageParams {

	private final int width;
	private final int height;
	private final boolean crop;
	private final String imageName;

	public ImageParams(int width, int height, boolean crop) {
		this(width, height, crop, null);
	}

	/**
	 * @param imageName the local file name of the image, or null to take the URL's last segment
	 */
	public ImageParams(int width, int height, boolean crop, String imageName) {
		this.width = width;
		this.height = height;
		this.crop = crop;
		this.imageName = imageName;
	}

	/**
	 * Display options that keep images in memory, show the placeholder while loading and hand
	 * these params to the downloader.
	 */
	public DisplayImageOptions createNewOptions() {
		return new DisplayImageOptions.Builder()
			.cacheInMemory()
			.showStubImage(R.drawable.placeholder)
			.extraForDownloader(this)
			.build();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isCrop() {
		return crop;
	}

	public String getImageName() {
		return imageName;
	}
}

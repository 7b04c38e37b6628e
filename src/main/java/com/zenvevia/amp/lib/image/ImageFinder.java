package com.zenvevia.amp.lib.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds images locally first: in the files directory (under the image name, then under the
 * md5 name of its URL), then among the drawable resources by name, then in the assets. Only when
 * none is found, and the app is in connected mode, is the URL downloaded and saved into the files
 * directory under the image name, so the next lookup finds it there.
 * Sizes are in pixels; a size of 0 or less leaves the image as it is.
 */
public class ImageFinder {

	private static final String TAG = "ImageFinder";
	private static final String BACKGROUND_IMAGE_SETTING = "bgimagepath";

	/**
	 * @param path an image URL, or the name of a local image
	 */
	public static Drawable getDrawable(String path) {
		return getDrawable(getNameFromPath(path), getUrlFromPath(path), -1);
	}

	public static Drawable getDrawable(String name, String url) {
		return getDrawable(name, url, -1);
	}

	/**
	 * The image scaled to the given width, keeping its aspect ratio; null when not found.
	 */
	public static Drawable getDrawable(String name, String url, int width) {
		Bitmap bitmap = findBitmap(name, url, null);
		if (bitmap != null && width > 0) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
		}
		return toDrawable(bitmap);
	}

	/**
	 * The image scaled to width x height: when cropping it fills the whole size and the overflow
	 * is cut off evenly on both sides; otherwise it fits inside the size keeping its aspect ratio.
	 */
	public static Drawable getDrawable(String name, String url, int width, int height, boolean crop) {
		Bitmap bitmap = findBitmap(name, url, null);
		if (bitmap != null && width > 0 && height > 0) {
			float scaleX = (float) width / bitmap.getWidth();
			float scaleY = (float) height / bitmap.getHeight();
			float scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
			int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
			int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
			bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
			if (crop) {
				bitmap = Bitmap.createBitmap(bitmap, (scaledWidth - Math.min(width, scaledWidth)) / 2,
						(scaledHeight - Math.min(height, scaledHeight)) / 2, Math.min(width, scaledWidth),
						Math.min(height, scaledHeight));
			}
		}
		return toDrawable(bitmap);
	}

	/**
	 * The image scaled so that its larger side is maxDimension, keeping its aspect ratio.
	 */
	public static Drawable getDrawableMaxDimension(String path, int maxDimension) {
		Bitmap bitmap = findBitmap(getNameFromPath(path), getUrlFromPath(path), null);
		if (bitmap != null && maxDimension > 0) {
			float scale = (float) maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		return toDrawable(bitmap);
	}

	/**
	 * A background image, scaled to the screen width.
	 */
	public static Drawable getBackgroundImage(String path) {
		return getDrawable(getNameFromPath(path), getUrlFromPath(path), LibraryApplication.getScreenWidth());
	}

	/**
	 * The background image set for the item (its "bgimagepath" property, else the app-domain
	 * setting of that name); null when none is set or found.
	 */
	public static Drawable getBackgroundImage(int itemId) {
		String path = SettingsManager.getStringSetting(itemId, BACKGROUND_IMAGE_SETTING, null);
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		return getBackgroundImage(path.trim());
	}

	/**
	 * The image at its resources' density.
	 */
	public static Bitmap getBitmap(Context ctx, String fileName, String url) {
		return findBitmap(fileName, url, null);
	}

	/**
	 * The image at its full pixel size: drawable resources are not scaled to the screen density.
	 */
	public static Bitmap getBitmapNoScale(Context ctx, String fileName, String url) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		return findBitmap(fileName, url, options);
	}

	/**
	 * The image file at path, subsampled by a power of two so that it is not much larger than the
	 * bounds; null when it cannot be read.
	 */
	public static Bitmap getBitmap(Context ctx, String path, Rect bounds) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= bounds.width() && options.outHeight / (sampleSize * 2) >= bounds.height()) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap getBitmap(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * The URL with the wanted size as query parameters, e.g. "...?w=100&h=50&crop=true"; the URL
	 * itself when no size is set.
	 */
	public static String getExtendedUrl(Context ctx, int width, int height, boolean crop, String url) {
		if (url == null || (width <= 0 && height <= 0)) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		String separator = url.contains("?") ? "&" : "?";
		if (width > 0) {
			sb.append(separator).append("w=").append(width);
			separator = "&";
		}
		if (height > 0) {
			sb.append(separator).append("h=").append(height);
		}
		if (crop) {
			sb.append("&crop=true");
		}
		return sb.toString();
	}

	/**
	 * The local file name for an image: the md5 name of its URL (as pages store their images),
	 * or the image name when there is no URL.
	 */
	public static String getFileName(String url, String imageName) {
		if (url == null) {
			return imageName;
		}
		return AbstractWebviewManager.getMD5ImagePath(url);
	}

	/**
	 * The id of the drawable resource named like the image without its extension, 0 if none.
	 */
	public static int checkResources(String name, Context ctx) {
		if (name == null) {
			return 0;
		}
		String resName = name;
		int dot = resName.lastIndexOf(".");
		if (dot != -1) {
			resName = resName.substring(0, dot);
		}
		return ctx.getResources().getIdentifier(resName.toLowerCase(), "drawable", ctx.getPackageName());
	}

	/**
	 * The asset of that name, null if none.
	 */
	public static InputStream checkAssets(String name, Context ctx) {
		if (name == null) {
			return null;
		}
		try {
			return ctx.getAssets().open(name);
		} catch (IOException e) {
			return null;
		}
	}

	private static Bitmap findBitmap(String name, String url, BitmapFactory.Options options) {
		Context ctx = LibraryApplication.context;
		if (name == null && url != null) {
			name = getNameFromPath(url);
		}
		if (name == null) {
			return null;
		}
		Bitmap bitmap = decodeFile(new File(ctx.getFilesDir(), name), options);
		if (bitmap == null && url != null) {
			bitmap = decodeFile(new File(ctx.getFilesDir(), getFileName(url, name)), options);
		}
		if (bitmap == null) {
			int resId = checkResources(name, ctx);
			if (resId != 0) {
				bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId, options);
			}
		}
		if (bitmap == null) {
			InputStream asset = checkAssets(name, ctx);
			if (asset != null) {
				bitmap = decodeStream(asset, options);
			}
		}
		if (bitmap == null && url != null && Factory.getConnectionMode().getCurrentMode() == 1) {
			Log.d(TAG, "downloading " + url);
			if (FileService.save(new HttpAmpService(url.trim().replaceAll(" ", "%20")).get(), name)) {
				bitmap = decodeFile(new File(ctx.getFilesDir(), name), options);
			}
		}
		if (bitmap == null) {
			Log.d(TAG, "no image for " + name);
		}
		return bitmap;
	}

	private static Bitmap decodeFile(File file, BitmapFactory.Options options) {
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	private static Bitmap decodeStream(InputStream is, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.w(TAG, "could not close image stream", e);
			}
		}
	}

	private static Drawable toDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Resources res = LibraryApplication.context.getResources();
		return new BitmapDrawable(res, bitmap);
	}

	private static String getNameFromPath(String path) {
		if (path == null) {
			return null;
		}
		return path.substring(path.lastIndexOf("/") + 1).trim();
	}

	private static String getUrlFromPath(String path) {
		if (path == null || !path.contains("://")) {
			return null;
		}
		return path.trim();
	}
}

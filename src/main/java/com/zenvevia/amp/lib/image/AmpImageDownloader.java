package com.zenvevia.amp.lib.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * ImageDownloader that looks for local copies of images before downloading them.
 */
public class AmpImageDownloader extends BaseImageDownloader{

	private static final String TAG = "AmpImageDownloader";

	public AmpImageDownloader(Context context) {
		super(context);
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		InputStream result = null;
		if(extra instanceof ImageParams){
			ImageParams params = (ImageParams) extra;
			result = getStream(imageUri, params.getImageName(), params.getWidth(), params.getHeight(), params.isCrop());
		}else{
			Log.d(AmpImageDownloader.TAG, "bad ImageParams:"+extra.getClass().getCanonicalName() );
			Log.d(AmpImageDownloader.TAG, "returning null, ImageParams bad");
		}
		
		return result;
	}

	/**
	 * See if we can find a local stream for this image, otherwise get it from the web.
	 * 
	 * @param remoteUrl The image url
	 * @param width The maximum width for the image
	 * @param height The maximum height for the image
	 * @return The stream if it's available, null otherwise
	 */
	private InputStream getStream(String remoteUrl, String imageName, int width, int height, boolean crop) {
		InputStream result = null;
		Log.d(AmpImageDownloader.TAG, "get stream for image:"+imageName );
		
		Context ctx = LibraryApplication.context;
		if(imageName == null){
		
			// get image name
			String[] imagePieces = remoteUrl.split("/");
			imageName =  imagePieces[imagePieces.length-1].trim();
		}
		remoteUrl = remoteUrl.trim();
		
		// Extended before the file name is derived, so the local lookup key depends on width,
		// height and crop.
		remoteUrl = getExtendedUrl(remoteUrl, width, height, crop);
		Log.d(AmpImageDownloader.TAG, "looking at remoteUrl:"+remoteUrl );

		String filename = ImageFinder.getFileName(remoteUrl, imageName);
		String path = ctx.getFilesDir() +"/"+filename;
		// Local copies always win; the network is tried only when none is found.
		result = getLocalStream(imageName, remoteUrl, filename, path);
		
		if(result != null){
			// no conversion needed here
			Log.d(AmpImageDownloader.TAG, "returning image from local stream" );
		}else{ 
			ConnectionModeService svc = Factory.getConnectionMode();
			// Downloads happen only in connection mode 1; in any other mode a missing local copy
			// means null.
			if(svc.getCurrentMode() == 1 && remoteUrl != null){
				// Only spaces are percent-encoded; other characters are sent as they are.
				result = new HttpAmpService(remoteUrl.replaceAll(" ", "%20")).get();
			}
			
			if(result != null){
				Log.d(AmpImageDownloader.TAG, "returning downloaded image" );
			}else{
				Log.d(AmpImageDownloader.TAG, "returning null" );
				result = null;
			}
		}
		return result;
	}

	private String getExtendedUrl(String remoteUrl, int width, int height,
			boolean crop) {
		remoteUrl = ImageFinder.getExtendedUrl(LibraryApplication.context, width, height, crop, remoteUrl);
		return remoteUrl;
	}

	/**
	 * See if we have local copies of the image in the expected locations
	 * @param imageName The image name, to look in assets
	 * @param remoteUrl The unmd5ed url, to check if the proper dpi is there
	 * @param filename The file name of the image, md5ed if necessary
	 * @return The stream of the image if it's found, null otherwise
	 */
	private InputStream getLocalStream(String imageName, String remoteUrl,
			String filename, String path) {
		InputStream result;
		Context ctx = LibraryApplication.context;
		// check multiplied version size
		
		if(remoteUrl.contains("?w=")){
			try{
				int wIndex = remoteUrl.indexOf("w=");
				int end = remoteUrl.indexOf("&", wIndex);
				if(end == -1){
					end = remoteUrl.length();
				}
			}catch(NumberFormatException nfe){
				Log.w(AmpImageDownloader.TAG, "Could not parse image width parameter in url" );
			}
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		// first check for md5
		result = null;
		// Lookup order, first hit wins: resources by file name, then by image name, then assets
		// likewise, then the files dir by file name, then by image name.
		int resId = ImageFinder.checkResources(filename, ctx);
		if(resId == 0){
			resId = ImageFinder.checkResources(imageName, ctx);
		}

		if(resId != 0){
			result = getStreamFromDrawable(resId);
		}else{
			result = ImageFinder.checkAssets(filename, ctx);
			if(result == null){
				result = ImageFinder.checkAssets(imageName, ctx);
			}
			
			if(result == null){
				try{
					// A missing file is expected and falls through to the next candidate.
					result = new FileInputStream(new File(path));
					if(result != null){
						return result;
					}
				}catch(OutOfMemoryError oome){
					oome.printStackTrace();
				}catch (FileNotFoundException e) {
					// it's ok, continue
				}
				
				try{
					String noMd5Path = ctx.getFilesDir() +"/"+imageName;
					result = new FileInputStream(new File(noMd5Path));
					if(result != null){
						return result;
					}
				}catch(OutOfMemoryError oome){
					oome.printStackTrace();
				}catch (FileNotFoundException e) {
					// it's ok, continue
				}
				// Null here means no local copy exists.
				result = null;
			}
		}
		return result;
	}

	private InputStream getStreamFromDrawable(int resId) {
		InputStream result;Bitmap bitmap;BitmapDrawable drawable;
		// The resource must be a BitmapDrawable or the cast throws; it is re-encoded as PNG fully
		// in memory, and PNG ignores the quality value.
		drawable = (BitmapDrawable) context.getResources().getDrawable(resId);
		bitmap = drawable.getBitmap();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
		result = new ByteArrayInputStream(os.toByteArray());
		return result;
	}
}

package com.zenvevia.amp.lib.postcard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.facebook.android.Facebook;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * <p>Postcard manager class.</p>
 */
public class PostcardManager implements SurfaceHolder.Callback
{
	private final String TAG = "PostcardManager";
	private Camera mCamera;
	private Bitmap webframe;
	private Bitmap currentPhoto;
	@Inject protected Provider<ImageLoader> providerForImageLoader;
	private ProcessPhotoDelegate delegate;
	SurfaceHolder previewHolder;
	boolean isPreviewRunning = false;
	private int rotation;
	// target dimensions used when choosing the preview size
	private final int FRAME_HEIGHT = 822;
	private final int FRAME_WIDTH = 640;
   
	/**
	 * Delegate used by clients of this object to receive call backs
	 * about loading, processing, saving and posting events.
	 */
	public interface ProcessPhotoDelegate
	{
		public void finishedProcessingPhoto();
		public void finishedSavingPhoto(Bitmap photo);
		public void finishedFacebookPost();
		public void finishedLoadingPostcard();
		public void handleSurfaceCreated();
		public void handlePictureTaken();
	}
	
	@Inject
	public PostcardManager()
	{
		
	}

	/**
	 * The delegate is set before setupFrame because the image loader's completion callback calls
	 * it. The holder gets push buffers, which camera preview needs on older Android versions.
	 */
	public void init(ProcessPhotoDelegate processPhotoDelegate, SurfaceHolder previewHolder, String webframePath)
    {
		this.delegate = processPhotoDelegate;
		setupFrame(webframePath);
		this.previewHolder = previewHolder;
		previewHolder.addCallback(this);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
	
	/**
	 * Loads the frame asynchronously. A null path only logs, so webframe stays null and
	 * finishedLoadingPostcard never fires. A failed or cancelled load also sends no callback.
	 */
	private void setupFrame(String webframePath) {
		Log.d(TAG, "setup frame. path is " + webframePath);
		if (webframePath == null)
        	Log.e(TAG, "Frame Path is NULL");
		else
		{
			ImageParams params = new ImageParams(LayoutParams.MATCH_PARENT, 
					 							 LayoutParams.MATCH_PARENT,
					 							 false);
			DisplayImageOptions options = params.createNewOptions();
			providerForImageLoader.get().loadImage(webframePath,
					options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view)
						{
						}
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason)
						{
						}
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage)
						{
							webframe = loadedImage;
							if(webframe != null)
							{
								// Despite the names, these hold the frame's pixel size; takePhoto
								// uses them to pick a matching picture size. They stay 0 until a
								// frame has loaded.
								previewHeight = webframe.getHeight();
								previewWidth = webframe.getWidth();
							}
							// This fires even when the loader delivers a null bitmap.
							delegate.finishedLoadingPostcard();
						}
						@Override
						public void onLoadingCancelled(String imageUri, View view)
						{
						}						
					}					
			);	
		}
	}
	
	private int previewHeight;
	private int previewWidth;
    /**
     * Process the photo taken.  This gets called once the camera has
     * delivered the picture and applies the loaded frame to the image.
     * The image must be saved manually to the phone by calling {@link #savePhoto}.
     * 
     * @param data	The raw JPEG byte data streamed from the camera
     */
	public void processPhoto(final byte[] data) 
	{
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inScaled = false;

        //gc the existing bitmap 
        if(currentPhoto != null)
        {
        	// The previous combined image is released before a full-size photo is decoded, so both
        	// are never held at once.
        	if(!currentPhoto.isRecycled())
        		currentPhoto.recycle();
        	currentPhoto = null;
        }
        
        System.gc();

        Bitmap cameraPhoto = ImageFinder.getBitmap(data);
        
        bfo.inDensity = cameraPhoto.getDensity();
        Bitmap frame = webframe;
        // frame is the same object as webframe, so this changes webframe too. Matching densities
        // makes drawBitmap draw the frame pixel for pixel instead of rescaling it to the canvas
        // density.
        frame.setDensity(cameraPhoto.getDensity());
        
        int frameSize = 0;		/* minimum of frame width and photo width */
        Matrix matrix = new Matrix();
        float pctToScale = 1;	/* ratio used to scale photo to match the frame */
        
        // whether the frame is shrunk to the photo instead of the photo to the frame
        boolean shrinkFrame = true;

        // This compares against the unrotated photo width; the clamp below uses the width after
        // rotation. For a 640-wide frame and a 1280x960 photo: the photo is shrunk, rotated to 960
        // wide, and scaled by 640/960 ≈ 0.667 to 640x853.
        if(frame.getWidth() < cameraPhoto.getWidth())
        {
        	shrinkFrame = false;
        	frameSize = frame.getWidth();
        }
        else
        	frameSize = cameraPhoto.getWidth();
        
        /**** SCALING AND ROTATING FRAME *****/
        Log.d(TAG, "frame dimensions: width:" + frame.getWidth() + " height:" + frame.getHeight());
        
        int actualPhotoWidth, actualPhotoHeight;
        // if the actual photo height is larger than the width, no need to rotate
        if(cameraPhoto.getWidth() < cameraPhoto.getHeight())
        {
        	actualPhotoWidth = cameraPhoto.getWidth();
        	actualPhotoHeight = cameraPhoto.getHeight();
        }
        else	// otherwise rotate by the display rotation
        {
        	// A landscape-shaped photo is turned by the rotation chosen in setOrientation, which
        	// swaps its width and height.
        	matrix.postRotate(rotation);
        	actualPhotoWidth = cameraPhoto.getHeight();
        	actualPhotoHeight = cameraPhoto.getWidth();
        }

        Log.d(TAG, "actualPhotoWidth:" + actualPhotoWidth + " actualPhotoHeight:" + actualPhotoHeight);

        if(frameSize > actualPhotoWidth)
        {
        	Log.d(TAG, "use photo width");
        	frameSize = actualPhotoWidth;
        }
        
        Log.d(TAG, "photo height:" + cameraPhoto.getHeight() + " photo width:" + cameraPhoto.getWidth());
        
        if(shrinkFrame)
        {
        	//calculate the ratio for scaling that we will use over and over.
        	//no need to scale the photo
        	pctToScale =(float) frameSize / (float) frame.getWidth();
        }
        else
        	pctToScale =(float) frameSize / (float) actualPhotoWidth;
       
        
        Log.d(TAG, "scaling by factor:" + pctToScale);    
        Bitmap rotatedPhoto;		/* this is the photo that will have the frame drawn onto it */
        
        //shrink frame to the size of the photo
        if(shrinkFrame)
        {
        	Log.d(TAG, "shrink frame");
        	rotatedPhoto = Bitmap.createBitmap(cameraPhoto, 0, 0, 
    				cameraPhoto.getWidth(), 
    				cameraPhoto.getHeight(), 
    				matrix, true);
        	//TODO should make sure that when this is called, the frame is not > the photo
        	Matrix matrixFrame = new Matrix();;
        	matrixFrame.postScale(pctToScale, pctToScale);

        	 Bitmap newFrame = Bitmap.createBitmap(frame, 0, 0, 
     				frame.getWidth(), 
     				frame.getHeight(), 
     				matrixFrame, true);
        	 
        	 frame = newFrame;
        }
        else
        {
        	//shrink and rotate the photo to the size of the frame

        	Log.d(TAG, "shrink photo");
            matrix.postScale(pctToScale, pctToScale);

            Log.d(TAG, "frame width:" + frame.getWidth() + " frame height:" + frame.getHeight());
        	 
        	rotatedPhoto = Bitmap.createBitmap(cameraPhoto, 0, 0, 
    				cameraPhoto.getWidth(), 
    				cameraPhoto.getHeight(), 
    				matrix, true);
 
        }
       	Log.d(TAG, "rotated photo width:" + rotatedPhoto.getWidth() +"," + rotatedPhoto.getHeight());
       

       
        // Keeps the overlap of frame and photo from the top-left corner, so the frame drawn at 0,0
        // covers the whole result.
        int h = frame.getHeight();
        int w = frame.getWidth();
         
        
        //crop photo to the minimum of the frame and photo height/width. no need if both the same
        if(h > rotatedPhoto.getHeight())
        	h = rotatedPhoto.getHeight();
        if(w > rotatedPhoto.getWidth())
        	w = rotatedPhoto.getWidth();
     
        //crop the preview photo
        rotatedPhoto = Bitmap.createBitmap(rotatedPhoto, 0, 0, w, h);
        
        //create the final image as a mutable bitmap which is required for drawing.
        Bitmap comboImage = rotatedPhoto.copy(Bitmap.Config.ARGB_8888, true);

		// then draw the frame onto the bg.
		Canvas canvas = new Canvas(comboImage);
		canvas.drawBitmap(frame, 0, 0, null);
		
        currentPhoto = comboImage;
    	delegate.finishedProcessingPhoto();
        System.gc();
	}

	/**
	 * Save the current photo to the photo album.
	 */
	public void savePhoto() 
	{
    	if(currentPhoto != null)
    	{
	    	OutputStream fOutputStream = null;
	    	
		    try 
		    {
		    	// The millisecond timestamp keeps each save from overwriting an earlier one.
		    	String fileName = "postcard_" + new Date().getTime() + ".jpg";
		        File file = new File(android.os.Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/"  + fileName);
		        fOutputStream = new FileOutputStream(file);
		        Log.d(TAG, "writing to file:" + file.getAbsolutePath());
		        
		        boolean result = currentPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
		        // The scan makes the saved file show up in the gallery.
		        LibraryApplication.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		        
		        // This is called whether or not compress succeeded; an IOException skips it.
		        delegate.finishedSavingPhoto(currentPhoto);
		        Log.d(TAG, "successfully wrote image?" + result);
		        
		    } 
		    catch (IOException e) 
		    {
		        e.printStackTrace();
		    }
		    finally
		    {
		    	if(fOutputStream != null)
		    	{
		    		try
		    		{
		    			fOutputStream.close();
		    		}
		    		catch (IOException e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}
		    }
    	}
	}

	/**
	 * Requires a processed photo; currentPhoto must not be null.
	 */
	public void postToFacebook(Facebook facebook, String postText)
	{
		FlurryManager.snPhotoPosted();

    	Bundle params = new Bundle();
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
       	currentPhoto.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    	byte[] data = baos.toByteArray();
    	params.putString("method", "photos.upload");
    	params.putByteArray("picture", data);
    	params.putString("caption", postText);
    	
    	delegate.finishedFacebookPost();
}

	/**
	 * Take a photo.  Handles the taking of the photo by the camera and
	 * processing the photo once it is taken.
	 */
	public void takePhoto()
	{
		if (mCamera == null)
			return;
		Camera.Parameters param = mCamera.getParameters();

		List<Camera.Size> list = param.getSupportedPictureSizes();
		// This falls back to the first supported size when no size shares a dimension with the
		// loaded frame.
		Camera.Size objWantedSize = list.get(0);
		for(Camera.Size size : list)
		{
			Log.d(TAG, "supported pic size: " + size.height + " , " + size.width);
			if(size.height == previewHeight || size.width == previewHeight ||
					size.height == previewWidth || size.width == previewWidth)
			{
				objWantedSize = size;
				break;
			}
		}
	
		Log.d(TAG, "set pic size. height: " + objWantedSize.height + ", width: " + objWantedSize.width);
		param.setPictureSize(objWantedSize.width, objWantedSize.height);
        param.set("jpeg-quality", 100);
        param.setPictureFormat(ImageFormat.JPEG);
        mCamera.setParameters(param);
        // The same callback serves the raw and JPEG stages. Its null check skips a stage that
        // delivers no data.
        mCamera.takePicture(null, mPictureCallback, mPictureCallback);
 	}
	
    
    /**
     * Reset the currently displayed photo so the user can take another photo.
     */
    public void resetCurrentPhoto()
    {
	    // Android stops the preview after takePicture, so it is restarted here. currentPhoto must
	    // not be null.
	    mCamera.startPreview();
	    currentPhoto.recycle();
	    currentPhoto = null;
    }
    
    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback()
    {
		@Override
		public void onPictureTaken(byte[] imageData, Camera c)
		{
			if (imageData != null)
			{	
				delegate.handlePictureTaken();
				processPhoto(imageData);
			}	
		}
    };
    
    /***************************************************
    ******************   GETTERS   *************
    ***************************************************/
      
	/**
	 * Get the currently displayed photo.
	 * 
	 * @return The current photo being displayed on screen.
	 */
    public Bitmap getCurrentPhoto()
    {
    	return this.currentPhoto;
    }

	/**
	 * Set the current photo in the processor.
	 * 
	 * @param photo The photo you want to set.
	 */
    public void setCurrentPhoto(Bitmap photo)
    {
    	this.currentPhoto = photo;
    }
    
    /**
     * Get the frame for the photo.
     * 
     * @return	The webframe set on the photo processor.  
     */
    public Bitmap getWebframe()
    {
    	return this.webframe;
    }
    
    /**
     * Set the frame that should be drawn on the photo.
     * 
     * @param webframe	The webframe that you want to set.
     */
    public void setWebframe(Bitmap webframe)
    {
    	this.webframe = webframe;
    }
    
    /***************************************************
     ********    IMPLEMENT SURFACE CALLBACK METHODS   **
     **************************************************/
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k)
	{
		int width, height;
		if (mCamera == null)
			return;
		Camera.Parameters params = mCamera.getParameters();

		List<Camera.Size> sizes = params.getSupportedPreviewSizes();

		if(j > k)
		{
			width = FRAME_HEIGHT;
			height = FRAME_WIDTH;
		}
		else
		{
			height = FRAME_HEIGHT;
			width = FRAME_WIDTH;
		}
		//obtain the optimal preview size for this device
		Camera.Size optSize = CameraManager.getOptimalPreviewSize(sizes, height, width);

		if(optSize != null)
		{
			Log.d(TAG, "optimal size: width:" + optSize.width + " height:" + optSize.height);
			Log.d(TAG, "size is not null");
			if (isPreviewRunning)
			{
				mCamera.stopPreview();
				isPreviewRunning = false;
			}
			params.setPreviewSize(optSize.width, optSize.height);

			params = setOrientation(params);

			params.setPictureFormat(ImageFormat.JPEG);
			//set other params
			params.setJpegQuality(100);
			//set the params
			mCamera.setParameters(params);
		
			mCamera.startPreview();
			isPreviewRunning = true;
		}

	}
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder)
	{
        // Releasing the camera frees it for other apps. Clearing the field lets surfaceCreated
        // open it again.
        if (mCamera != null)
        {
            mCamera.stopPreview();
            isPreviewRunning = false;
            mCamera.release(); 
            mCamera = null;
        }
	}
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder)
	{
		delegate.handleSurfaceCreated();
		if(mCamera == null)
		{
	    	try
	    	{  
    			// On failure mCamera stays null and the preview is not attached.
    			mCamera = Camera.open();
	    	} catch(Exception e) {
	    		Log.e(TAG, "camera not available");
	    		e.printStackTrace();
	    		return;
	    	}
    		try 
    		{
    			mCamera.setPreviewDisplay(previewHolder);
    		} catch (IOException e) 
    		{
    			e.printStackTrace();
    			// The camera is released here so a half-set-up camera is not kept open.
    			mCamera.release();
    			mCamera = null;
    		}
		}
	}
	
	
	/**
	 * Maps the display rotation index (0 to 3) to the preview orientation and to the rotation used
	 * in processPhoto. The same value is also set as the camera's "rotation" parameter. Indexes 1
	 * and 2 leave the preview orientation unchanged.
	 */
	public Camera.Parameters setOrientation(Camera.Parameters params)
	{
		WindowManager windowManager = (WindowManager) LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display.getOrientation() == 0)
		{
			Log.d(TAG, "rotation 0");
			mCamera.setDisplayOrientation(90);
			rotation = 90;
		}

		if(display.getOrientation() == 1)
		{
			Log.d(TAG, "rotation 90");

			rotation = 0;
		}
		if(display.getOrientation() == 2)
		{
			Log.d(TAG, "rotation 180");

			rotation = 0;
		}
		if(display.getOrientation() == 3)
		{
			Log.d(TAG, "rotation 270");
			mCamera.setDisplayOrientation(180);
			rotation = 180;
		}
		
		params.set("rotation", rotation);
		 
		return params;
	}
}

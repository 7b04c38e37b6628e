/*
 * Draws a pannable, pinch-zoomable bitmap map by keeping one map-pixel point (mapPxl) at the
 * centre of the view and a scale factor (zoom, screen pixels per map pixel). setBitmap installs
 * the image and its starting centre. onDraw works out which part of the bitmap is visible, clips
 * it to the bitmap bounds and maps its corners to screen space through pxlToCvs. onTouchEvent
 * updates mapPxl and zoom from one- or two-finger gestures, clamps them with saturate and calls
 * invalidate so onDraw repaints. minZoom stays 0 until the first draw with a bitmap, which sets it
 * so the map width fills the view.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public abstract class AbstractMapView extends View{
	
	 public Bitmap mMap;
	 public Activity mAct;
	 public Context mCtx;
	 
	 /**
	  * Map-pixel coordinate shown at the centre of the view; pxlToCvs and onDraw measure
	  * everything relative to it.
	  */
	 public MyPoint mapPxl;
	 public MyPoint ref1Pxl;
	 public MyPoint ref2Pxl;
	 /**
	  * zoom is screen pixels per map pixel; minZoom is filled in lazily by onDraw and is the lower
	  * clamp for pinching.
	  */
	 public double zoom, minZoom;
	 private boolean moving = false;
	 
	 /**
	  * Screen positions of pointer 0 and pointer 1 from the previous touch event; they are the
	  * same point while only one finger is down.
	  */
	 private MyPoint pre0Cvs, pre1Cvs;
	 
	 private static final double MAX_ZOOM = 2;
	 public static final String TAG = "AbstractMapView";
	 
	 public AbstractMapView(Context context) {
		    super(context);
		    mCtx = context;
	 }
	 
	 @Override
	 protected void onDraw(Canvas canvas) {
		 super.onDraw(canvas);
		 
		 if(mMap != null){
			 
			 // Runs only while minZoom is still 0, because it needs the measured view width; e.g.
			 // a 480 px wide view and a 960 px wide map give minZoom 0.5.
			 if(minZoom == 0){
				
				 minZoom = (float) getMeasuredWidth() / (float) mMap.getWidth();
				 Log.d(TAG,"measuredWidth:"+this.getMeasuredWidth()+" map width:"+mMap.getWidth());
				 Log.d(TAG,"minZoom set to : "+minZoom);
				 boolean hasMulti;
				 if(Integer.parseInt(Build.VERSION.SDK) >=5){
					hasMulti = true;
				 }
				 else{
					hasMulti = false; 
				 }
				 if(hasMulti){
					 // A zoom already given to setBitmap is kept; only an unset zoom falls back to
					 // the fit-width value.
					 if(zoom == 0){
						 this.zoom = minZoom; 
					 }
				 }
				 else{
					 //Set zoom level to 1 for phones with SDK < 5
					 //which do not support scaling
					 this.zoom = 1; 
				 }
			 }
			
			 
		// Half the view size divided by zoom is the half-extent in map pixels; e.g. view width
		// 480, zoom 0.5 and mapPxl.x 500 give 500 - 480 = 20 for the left edge, clamped at 0 so
		// the source never starts outside the bitmap.
		MyPoint TL = new MyPoint(Math.max(mapPxl.x - this.getMeasuredWidth() / 2 / zoom, 0),
			   Math.max(mapPxl.y - this.getMeasuredHeight() / 2 / zoom, 0));
		
		// Right and bottom edges are clamped to the bitmap size, so near the map edge the
		// destination rectangle shrinks instead of drawing past the image.
		MyPoint BR = new MyPoint(Math.min(mapPxl.x + this.getMeasuredWidth() / 2 / zoom, mMap.getWidth()),
                   Math.min(mapPxl.y + this.getMeasuredHeight() / 2 / zoom, mMap.getHeight()));
		
		Rect clipRect = new Rect(
                 (int)TL.x,
                 (int)TL.y,
                 (int)BR.x,
                 (int)BR.y
                 );
         
		// Converting the clipped corners, not the unclipped ones, keeps the source and destination
		// rectangles covering the same map area.
		MyPoint TLcvs = pxlToCvs(TL);
        MyPoint BRcvs = pxlToCvs(BR);
        
        RectF dstRect = new RectF(
                  (float)TLcvs.x,
                  (float)TLcvs.y,
                  (float)BRcvs.x,
                  (float)BRcvs.y
                  );
         
               canvas.drawBitmap(mMap, clipRect, dstRect, null);
		 }
		 else Log.d(TAG,"mMap is null");
	 }
	 
	/**
	 * Set bitmap of map from bmap and zoom level from level
* @param bmap: bitmap of map
	* @param initialPxl: initial pixel coordinates to center. If null, center map.
	* @param level: zoom value. If zero, then default zoom is set (ie screen/image width)
	 */
	public void setBitmap(Bitmap bmap, MyPoint initialPxl, double level, boolean rotate){
		// A null bitmap leaves the previous map, centre and zoom untouched.
		if(bmap == null)
			return;
		Log.d(TAG, "Set Bitmap");
		
		mMap = bmap;
		
		double x = (double)mMap.getWidth();
        double y = (double)mMap.getHeight();
        Log.d(TAG,"x is "+x+" y is "+y);
        ref2Pxl = new MyPoint(x, y);
        
        // Null initialPxl centres the map, e.g. a 1000x800 bitmap starts at (500,400).
        if(initialPxl != null){
        	mapPxl = initialPxl;
        	Log.d(TAG,"mapPxl from initialPxl:"+mapPxl.x+","+mapPxl.y);
        }
        else{
			 mapPxl = new MyPoint(mMap.getWidth()/2, mMap.getHeight()/2);
			 
			 Log.d(TAG,"mMap dim:"+mMap.getWidth()+","+mMap.getHeight());
			 Log.d(TAG,"mapPxl from center:"+mapPxl.x+","+mapPxl.y);
        }
        // Zero keeps the current zoom, so onDraw can derive it from minZoom on the first draw.
        if(level != 0)
        {
        	 zoom = level;
        }
	}
	
	/**
	 * Rotate bitmap image
	 * @param src: bitmap src of image to rotate
	 * @param rotation: number of degrees to rotate (i.e. 90 rotate 90 deg)
	 * @return bitmap representation of rotated image
	 */
	protected Bitmap doRotate(Bitmap src, float rotation){
		  Matrix mat = new Matrix();
		  mat.postRotate(rotation);
		  Bitmap dnew = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);
		  // The source bitmap is recycled here, so callers must use only the returned bitmap
		  // afterwards.
		  src.recycle();
		  return dnew;
	}
	
	 public MyPoint pxlToCvs(MyPoint pxl){
		 
		 MyPoint cvs;
		 if(pxl != null && mapPxl != null){
		    cvs = new MyPoint();
		    // The offset from the centre point is scaled by zoom and added to half the view size;
		    // e.g. view width 480, mapPxl.x 500, zoom 0.5 and pxl.x 300 give 240 + (-200 x 0.5) =
		    // 140.
		    cvs.x = this.getMeasuredWidth() / 2 + (pxl.x - mapPxl.x) * zoom;
		    cvs.y = this.getMeasuredHeight() / 2 + (pxl.y - mapPxl.y) * zoom;
		 }
		 else{
			 // Without a point or a centre the result falls back to the view origin.
			 cvs = new MyPoint(0,0);
		 }
	        return cvs;
	    }
	 
	 @Override
	 public boolean onTouchEvent(MotionEvent event) {
		 // Masking removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		 // match for any finger.
		 int action = event.getAction() & MotionEvent.ACTION_MASK;

		 if(mMap != null){
			 
			 boolean hasMulti;
			 if(Integer.parseInt(Build.VERSION.SDK) >=5)
				 hasMulti = true;
			 else
				 hasMulti = false;
			 
         switch (action) {
         case MotionEvent.ACTION_DOWN:
        	 // moving is reset here and set by any ACTION_MOVE, so ACTION_UP can tell a tap from a
        	 // drag.
        	 moving = false;
        	 
	         pre0Cvs = new MyPoint(event.getX(), event.getY());
	         // Both previous points start equal, so a one-finger drag pans by exactly that
	         // finger's movement.
	         pre1Cvs = pre0Cvs;
	         if(hasMulti)
		         if (event.getPointerCount() > 1)
		             pre1Cvs = new MyPoint(event.getX(1), event.getY(1));
	         break;
        
         case MotionEvent.ACTION_POINTER_DOWN:
	         if (event.getPointerCount() > 1)
	             pre1Cvs = new MyPoint(event.getX(1), event.getY(1));
	         break;
         
         case MotionEvent.ACTION_UP:
        	 if(!moving)
        		 this.toggleFullScreen();
        	break;

         case MotionEvent.ACTION_POINTER_UP:
        	 // Second pointer lifted: track only the first one again
        	 pre1Cvs = pre0Cvs;
        	 break;

         case MotionEvent.ACTION_MOVE:
        	 moving = true;
        	 MyPoint curr0Cvs = new MyPoint();
        	 MyPoint curr1Cvs = new MyPoint();
        	 // Both current points start at pointer 0 and differ only when a second pointer is
        	 // read below, so the averaging later works for one or two fingers.
        	 curr0Cvs.x =  (int)event.getX();
        	 curr1Cvs.x =  (int)event.getX();
        	 
        	 curr0Cvs.y = (int)event.getY();
        	 curr1Cvs.y =  (int)event.getY();
        	 if(hasMulti){
		         if (event.getPointerCount() > 1) {
		             // zoom
		        	 curr1Cvs.x = (int)event.getX(1);
		        	 curr1Cvs.y = (int)event.getY(1);
		             // Squared distances are compared, so the square root of their ratio is the
		             // spread change. Going from 100 to 200 px apart multiplies zoom by 2.
		             float distCurPxl = (float) (Math.pow(curr0Cvs.x-curr1Cvs.x,2)+Math.pow(curr0Cvs.y-curr1Cvs.y,2));
		             float distPrePxl = (float) (Math.pow(pre0Cvs.x-pre1Cvs.x,2)+Math.pow(pre0Cvs.y-pre1Cvs.y,2));
		             // A zero previous spread would make the ratio 0 and the division push zoom to
		             // infinity, so that step is skipped.
		             if(distPrePxl > 0) {
		            	 zoom /= Math.sqrt(distPrePxl/distCurPxl); 
		            	 Log.d(TAG,"zoom is "+ zoom);
		            	 Log.d(TAG,"distPrePxl is "+ distPrePxl);
		            	 Log.d(TAG,"distCurPxl is"+ distCurPxl);
		             }
		         	 // Zoom is held between minZoom and MAX_ZOOM after every pinch step.
		         	 zoom = saturate(zoom, minZoom,MAX_ZOOM);
		         }
        	 }
        	 Log.d(TAG,"preCvs:"+pre0Cvs.x+","+pre0Cvs.y);
        	 Log.d(TAG,"curr0Cvs:"+curr0Cvs.x+","+curr0Cvs.y);
        	 Log.d(TAG,"curr1Cvs:"+curr1Cvs.x+","+curr1Cvs.y);
	         
        	 // Pan by the average movement of both pointers
        	 MyPoint deltaCvs = new MyPoint((curr0Cvs.x - pre0Cvs.x + (curr1Cvs.x - pre1Cvs.x)) / 2.0,
        			 (curr0Cvs.y - pre0Cvs.y + (curr1Cvs.y - pre1Cvs.y)) / 2.0);
	         // Screen movement is divided by zoom to get map pixels and then subtracted, so
	         // dragging right moves the view toward the left of the map; e.g. a 40 px drag at zoom
	         // 2 shifts mapPxl by 20.
	         mapPxl = mapPxl.minus(deltaCvs.dividedBy(zoom));
	         
	        	// Storing the current points makes the next move a delta from this event rather
	        	// than from the touch-down.
	        	pre0Cvs = curr0Cvs;
	        	pre1Cvs = curr1Cvs;
	         // The centre is kept at least half a view from each map edge so no empty space shows;
	         // at minZoom the width range collapses to about one value.
	         mapPxl.x = this.saturate(mapPxl.x, 
	        		 (int)(this.getMeasuredWidth()/ 2 / zoom),
	                 (int)(mMap.getWidth() - this.getMeasuredWidth() / 2 / zoom));
	         mapPxl.y = this.saturate(mapPxl.y,
	        		 (int)(this.getMeasuredHeight() / 2 / zoom),
	                 (int)(mMap.getHeight() - this.getMeasuredHeight() / 2 / zoom));
	         invalidate();
	         break;
         }
		 // Returning true keeps the rest of the gesture coming to this view; without a bitmap,
		 // false lets touches pass on.
		 return true;
		 }
		 else return false;
	 }
	 
	 /**
	     * Return saturated x. If x < xmin, return xmin, else if x > xmax, return
	     * xmax, else return x.
	     * 
	     * @param x
	     * @param xmin
	     * @param xmax
	     * @return
	     */
	    private double saturate(double x, double xmin, double xmax) {
	        // With xmin <= xmax this is a plain clamp, e.g. saturate(2.5, 0.5, 2) gives 2. With
	        // xmax < xmin, values above xmin give xmin, values at or below xmax give xmax, and
	        // values in between pass through unchanged.
	        if(xmin < x){
	        	if(xmax < xmin)
	        		return xmin;
	        	else{
	        		if(x < xmax)
	        			return x;
	        		else
	        			return xmax;
	        	}
	        }
	        else{
	        	if(xmax < x)
	        		return x;
	        	else{
	        		if(xmin < xmax)
	        			return xmin;
	        		else
	        			return xmax;
	        	}
	        }
	            
	      }

	    private void toggleFullScreen(){
	    	 return;
	    }
	    
	 /**
	  * After this, onDraw logs instead of drawing and onTouchEvent returns false until setBitmap
	  * is called again.
	  */
	 public void releaseMap(){
		 if(this.mMap != null){
			 this.mMap.recycle();
			 this.mMap = null;
		 }
		 
	 }

}

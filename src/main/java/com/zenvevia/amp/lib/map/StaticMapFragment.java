/*
 * Shows one item's map image in a StaticMapView inside the map_frame layout. onCreateView reads
 * the item id from the arguments and restores the centre and zoom from the instance state when
 * they are present. It then reads the item's MapUrl property under the database lock, loads the
 * bitmap by its file name and hands it to the view; onDestroy recycles that bitmap. getMap is a
 * separate static loader for the same kind of URL.
 */
package com.zenvevia.amp.lib.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.persistance.DatabaseService;

public class StaticMapFragment extends AmpFragment {
	private static final String TAG = "StaticMapActivity";
	
	private int id;
	private StaticMapView mapView;

	private MyPoint savedMapPxl = null;
	private double savedZoomLevel = 0;
	
	
	private final int SEARCH = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.static_map);

		Bundle data = getArguments();
		// A missing Id argument gives 0.
		id = data.getInt("Id",0);
		
		mapView = new StaticMapView(LibraryApplication.context);
		
		// All three keys are needed; otherwise savedMapPxl stays null and savedZoomLevel stays 0,
		// so setBitmap centres the map at its default zoom.
		if (savedInstanceState != null && savedInstanceState.containsKey("zoom")
				&& savedInstanceState.containsKey("mapPxlX") && savedInstanceState.containsKey("mapPxlY")) {
			savedZoomLevel = savedInstanceState.getDouble("zoom");
			savedMapPxl = new MyPoint(savedInstanceState.getDouble("mapPxlX"), savedInstanceState.getDouble("mapPxlY"));
		} else {
			Log.d(TAG, "savedInstanceState == null");
		}
		
		
		FrameLayout rl = (FrameLayout)v.findViewById(R.id.map_frame);
		rl.setBackgroundResource(AppDomain.getResID(LibraryApplication.context, "background", "drawable")); 
		rl.addView(mapView);
		
		TextView statusText = (TextView) v.findViewById(R.id.status_text);
		// The status text is raised above the map view just added to the frame.
		rl.bringChildToFront(statusText);
		
		
		DatabaseService db = Factory.getMainDatabase();
		String mapURL;
		
		try{
			db.lock();
			mapURL = db.getItemExtraProperty(id, "MapUrl");
		}
		finally{
			db.unlock();
		}
		
		Bitmap map;
		if (null != mapURL) {
			// The file name is the last path segment, e.g. "maps/city.jpg" gives "city.jpg".
			String[] filePathParts = mapURL.split("/");
			String fileNamePath = filePathParts[filePathParts.length-1];
			map = ImageFinder.getBitmap(LibraryApplication.context, fileNamePath, mapURL);
		
			if (null != map) {
				Log.d(TAG,"just got bitmap with dimensions:"+map.getWidth()+","+map.getHeight());
				mapView.setBitmap(map, savedMapPxl, savedZoomLevel, true);
				
			}			
			else
			{
				Log.w(TAG,"Map bitmap could not be fetched (is null)");
			}
		} else {
			Log.w(TAG,"Map URL was not found (is null)");
		}

		return v;
	}
	
	public static Bitmap getMap(Context ctx, String mapURL)
	{
		Bitmap map = null;
		if(mapURL != null)
		{
			// The file name comes from the URL before the .zip to .jpg swap, so "maps/city.zip"
			// gives the name "city.zip" and the URL "maps/city.jpg".
			String[] filePathParts = mapURL.split("/");
			String fileNamePath = filePathParts[filePathParts.length-1];
			Log.d(TAG,"About to get map");
			
			//change url to .jpg instead of .zip
			mapURL = mapURL.replace(".zip", ".jpg");
			map = ImageFinder.getBitmapNoScale(ctx.getApplicationContext(), fileNamePath, mapURL);
		}		
			return map;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Recycles the bitmap and drops the view's reference to it.
		mapView.releaseMap();
		System.gc();
	}
	
	/**
	 * Walks the tree depth-first, clearing the children of nested groups before their parent.
	 */
	private void unbindDrawables(View view) {
	    if (view instanceof ViewGroup) {
	    	for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup)view).getChildAt(i));
	        }
	        ((ViewGroup)view).removeAllViews();
	    }    
	}  

}

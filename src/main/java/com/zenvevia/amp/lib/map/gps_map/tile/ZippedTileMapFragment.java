/*
 * Shows an offline tile map inside a fragment, drawing PNG tiles read from a local maps folder. On
 * view creation the map is restricted to bounds passed as arguments; once the activity exists a
 * TileFactory either processes the installed map or downloads it, and gets this fragment as its
 * delegate. finishedProcessingMap then sets the zoom range, builds per-level tile bounds and
 * stacks three overlays: a cover, a base tile layer at the lowest zoom and a detail tile layer for
 * the current zoom. Later zoom changes clamp the zoom, re-centre the map and swap the detail
 * layer.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.MapCoverOverlay;
import com.zenvevia.amp.lib.map.tiled.TileFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ZippedTileMapFragment extends TileAssetMapFragment implements TileFactory.ProcessMapDelegate  {
	private final String TAG = "ZippedTileMapFragment";
	private final int SEARCH = 1;
	private final int NEAR_ME = 2;
	TileFactory tileFactory;
	private boolean mapSetup;
	private LegacyTileProvider tileProvider;
	private LegacyTileProvider baseTileProvider;
	TileFactory.TileMapInfo tileInfo;
	private Map<Integer, TileFactory.ZoomInfo> tileZooms;

	private int minLat;
	private int maxLat;
	private int minLon;
	private int maxLon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		setMapBoundsRestrictions();
		return v;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
		// A missing "Id" argument falls back to 0.
		int id = getArguments().getInt("Id", 0);
		tileFactory = new TileFactory(getActivity(), this, id, true, "");
		// baseZoom stays 0 until finishedProcessingMap replaces it with the map's minimum zoom.
		baseZoom = 0;

		setupTiles();

		Log.d(TAG, "setting map bounds restrictions");
		mapSetup = true;
	}

	@Override
	public void onPause(){
		super.onPause();
		mapSetup = false;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(!mapSetup){
			mapSetup = true;
		}
	}

	private void setMapBoundsRestrictions(){
		// Argument degrees become integer microdegrees, so 51.5 is stored as 51500000; a missing
		// argument gives 0.
		minLat = (int) (getArguments().getDouble("minLat", 0.0)*1E6);
		maxLat = (int) (getArguments().getDouble("maxLat", 0.0)*1E6);
		minLon = (int) (getArguments().getDouble("minLon", 0.0)*1E6);
		maxLon = (int) (getArguments().getDouble("maxLon", 0.0)*1E6);
		Log.d(TAG, "bounds:"+minLat+","+maxLat+","+minLon+","+maxLon);
		mapView.restrictToBounds(minLon, maxLon, minLat, maxLat);
	}
	
	public int zoomToBounds(){
		// Reset the zoom to the proper level if outside of bounds
    	int zoomToSet = mapView.getZoomLevel();
		// Clamps the zoom to the range minZoom to maxZoom + 1, one level beyond the deepest tiles;
		// with minZoom 12 and maxZoom 16, zoom 19 becomes 17 and zoom 10 becomes 12.
		if(minZoom>zoomToSet){
			zoomToSet = minZoom;
		}else if(maxZoom + 1<zoomToSet) {
			zoomToSet = maxZoom + 1;
			Log.d(TAG, "zoom to set is " + zoomToSet);
		}else {
			zoomToSet = mapView.getZoomLevel();
		}
		
		mapController.setZoom(zoomToSet);
		// Reset the map to the proper center if outside the bounds
		mapView.restrictToBounds(minLon, maxLon, minLat, maxLat);
		// The bounds are reapplied after the zoom changes, and the map pans back only when its
		// view falls outside them.
		if(!mapView.checkAllBounds()){
			mapView.panToBounds(true);
		}
		return zoomToSet;
	}
	
	private void setupTiles() {
        if (tileFactory.isMapInstalled()) {
        	// process zips
            TileFactory.ProcessMapTask task = tileFactory.createNewProcessMapTask();
			task.execute();
        } else {
        	// When the connection mode refuses the download, no task is started and the tiles are
        	// not set up here.
        	final boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(getActivity(), "Map downloading");
        	if(allow){
				TileFactory.DownloadMapTask task = tileFactory.createNewDownloadMapTask();
				task.execute();
        	}
        }
	}
	
	@Override
	public void finishedProcessingMap(TileFactory.TileMapInfo result){
		minZoom = result.getMinZoom();
		baseZoom = minZoom;
		maxZoom = result.getMaxZoom();
		
		// A negative initial level means none was given, so the offset is counted from minZoom;
		// with minZoom 12, maxZoom 16 and offset 2 this gives 14, while offset 6 gives 18, which
		// is clamped to 16.
		int initZoomLevel = getInitialZoomLevel();
		int zoomOffset = getInitialZoomOffset();
		if (initZoomLevel < 0){
			initZoomLevel = minZoom + zoomOffset;
		}
		
		if(initZoomLevel<minZoom){
			initZoomLevel = minZoom;
		}else if(initZoomLevel>maxZoom){
			initZoomLevel = maxZoom;
		}
		if(mapOverlays == null){
			getOverlays();
		}
		mapController.setZoom(initZoomLevel);
		// tileInfo must be set before setupBounds, which returns without doing anything while it
		// is null.
		tileInfo = result;
		Log.d(TAG, "have tileInfo:" + tileInfo.toString());
		setupBounds();
		Log.d(TAG, "create tile overlay");
		MapCoverOverlay cover = new MapCoverOverlay(true);
		// The cover goes in at index 0, under the base tiles at index 1 and the zoom tiles at
		// index 2, and it must be added first, as inserting past the end of the list throws.
		mapOverlays.add(0, cover);
		setupBaseTiles();
		setupTileOverlays();
		// Zoom button presses are routed to zoomChanged, which reads the map's new level.
		zoomListener = new ZoomButtonsController.OnZoomListener() {
			@Override
			public void onZoom(boolean zoomIn) {
				zoomChanged(mapView.getZoomLevel());
			}

			@Override
			public void onVisibilityChanged(boolean visible) {
			}
		};
		mapView.setOnZoomListener(zoomListener);
		mapView.invalidate();
	}
	
	@Override
	public void setupBounds(){
	 	if(tileInfo==null){
	 		Log.d(TAG, "tileInfo is null, returning nothing");
	    	return;
	    }
		tileBounds = new HashMap<Integer, ZoomLevelTileBounds>();
		tileZooms = tileInfo.getZoomLevels();
		ZoomLevelTileBounds bounds;
		// Every level from baseZoom to maxZoom must be present in the zoom map; a missing level
		// leaves zoomInfo null and the next line throws.
		for(int i = baseZoom; i <= maxZoom; i++){
			Log.d(TAG, "setting up zoom " + i);
			TileFactory.ZoomInfo zoomInfo = tileZooms.get(i);
			bounds = new ZoomLevelTileBounds(i, zoomInfo.getMinXTile(), zoomInfo.getMaxXTile(), zoomInfo.getMinYTile(), zoomInfo.getMaxYTile(), false);
			Log.d(TAG, "adding bounds:"+ bounds);
			tileBounds.put(i,bounds);
		}
	    
		// startingZoom always becomes minZoom, whatever initial level was set above.
		startingZoom = minZoom;
	}

	public void zoomChanged(int newZoom){
		Log.d(TAG, "zoom changed:"+newZoom+" minZoom:"+minZoom+" maxZoom:"+maxZoom);
		// reset the zoom in case it is out of bounds
		int realNewZoom = zoomToBounds();
	    // With minZoom 12 and maxZoom 16, a level the detail layer already shows changes nothing,
	    // 12 removes the detail layer so only the base layer shows, 13 to 16 build a layer for
	    // that level, and 17 keeps or builds the level-16 layer.
	    if(tilesOverlay != null && (realNewZoom == tilesOverlay.getZoomLevel() || realNewZoom > (maxZoom+1))){
	    	Log.d(TAG, "is tilesOverlay null?" +( tilesOverlay == null));
	    } else if(realNewZoom != minZoom){ 
	    	
	        if (realNewZoom == maxZoom + 1){
	        	if(tilesOverlay == null || tilesOverlay.getZoomLevel() != maxZoom){
	        		setTileOverlayZoom(maxZoom);
	        	}
	        }else{
	        	setTileOverlayZoom(realNewZoom);
	        }
	    } else{
	        removeTileOverlay();
	    }
	    System.gc();
	}
	
	/**
	 * Returns the overlay's former index, or -1 when there was none; its tile cache is destroyed
	 * before the reference is dropped.
	 */
	private int removeTileOverlay(){
		int oldIndex = -1;
	    if(tilesOverlay != null){
	    	Log.d(TAG, "removing tile overlay");
	        oldIndex = mapOverlays.indexOf(tilesOverlay);
	        mapOverlays.remove(tilesOverlay);
	        tilesOverlay.destroyCache();
	        tilesOverlay = null;
	    }
	    return oldIndex;
	}
	
	private void setTileOverlayZoom(int zoomLevel){
		// Only one detail layer exists at a time, so the old one goes first.
		removeTileOverlay();
	    if(tileZooms != null && mapView != null){
	    	Log.d(TAG, "new tileOverlay with zoom level:" + zoomLevel );
	    	// One provider is created lazily and shared by every detail layer built afterwards.
	    	if(tileProvider == null){
	    		tileProvider = new LegacyTileProvider(this);
	    	}
	    	tilesOverlay = new TilesOverlay(zoomLevel, mapView, tileZooms.get(zoomLevel), this, false, tileProvider);
	        // Index 2 needs the cover and base overlays already in the list, so setupBaseTiles
	        // must have run first.
	        mapOverlays.add(2, tilesOverlay);
	    }else{
	    	Log.d(TAG, "tileZooms null?" + (tileZooms == null));
	    	Log.d(TAG, "mapView null?" + (mapView == null));
	    }
	}

	@Override
	public void setupBaseTiles(){
		// Nothing is built until setupBounds has filled tileBounds, and minOverlay is created only
		// once.
		if(tileBounds == null){
			return;
		}
		Log.d(TAG, "setting up base tiles");
		if(minOverlay == null){
	    	if(baseTileProvider == null){
	    		baseTileProvider = new LegacyTileProvider(this);
	    	}

			minOverlay = new TilesOverlay(baseZoom, mapView, tileZooms.get(baseZoom), this, true, baseTileProvider);
			mapOverlays.add(1, minOverlay);
		}
	}

	@Override
	public Bitmap getTileBitmap(String filename, int quality) throws OutOfMemoryError{
		Bitmap bitmap = null;
    	try {
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		Log.d(TAG,"cache quality is " + quality);
			options.inSampleSize = quality;
			options.inScaled = false;
    		InputStream inputStream = new BufferedInputStream(new FileInputStream(filename));
    		
    		try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
    		} finally {
                inputStream.close();
    		}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The first decode reads only the image size. Unlike getTileBitmap, I/O errors propagate to
	 * the caller.
	 */
	public Bitmap getBitmap(String filename) throws IOException{
		Bitmap bitmap;
		// first decode to determine size of bitmap
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream inputStream = new BufferedInputStream(new FileInputStream(filename));
		BitmapFactory.decodeStream(inputStream, null, o);
		inputStream.close();
		// The new size we want to scale to
		int REQUIRED_SIZE=128;
		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		Log.d(TAG, "outWidth:" + o.outWidth + " outHeight:" + o.outHeight);
		// Halving continues while both halves stay at least 128; a 1024x768 image goes to 512x384
		// and then 256x192, giving a scale of 4.
		int scale=1;
		while(true){
			if(width_tmp/2<REQUIRED_SIZE 
					|| height_tmp/2<REQUIRED_SIZE){
				break;
			}
			width_tmp/=2;
			height_tmp/=2;
			scale*=2;
		}

		// Decode without scaling; the computed scale is only logged
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize=1;
		Log.d(TAG, "Setting sample size:" + scale);
		o2.inScaled = false;
		InputStream inputStreamTwo = new BufferedInputStream(new FileInputStream(filename));
		try {
			bitmap = BitmapFactory.decodeStream(inputStreamTwo, null, o2);
		} finally {
			inputStreamTwo.close();
		}
		return bitmap;
	}

	@Override
	public Drawable getTile(String filename) {
		Log.d(TAG, "tile filename is " + filename);
		// Drawable.createFromPath returns null when the path is null or the file cannot be
		// decoded.
		return BitmapDrawable.createFromPath(filename);
	}

	@Override
	public Bitmap getTileBitmap(int zoomLevel, int x, int y, int sampleSize) throws OutOfMemoryError{
		String filename = getFilename(zoomLevel, x, y);
		return getTileBitmap(filename, sampleSize);
	}
	
	@Override
	public Drawable getTile(int zoomLevel, int x, int y) throws OutOfMemoryError{
		String filename = getFilename(zoomLevel, x, y);
		return getTile(filename);
	}
	
	@Override
	public String getFilename(int zoomLevel, int x, int y) {
		// Returns an empty string before onActivityCreated has created tileFactory.
		String filename = "";
		if(tileFactory != null){
			// The folder path is prefixed as is, so it must end with a separator; zoom 14, x 8190,
			// y 5447 gives "14/8190/5447.png" or "14-8190-5447.png", depending on
			// use_tile_folders.
			StringBuilder filenameBuilder = new StringBuilder(tileFactory.getMapsFolderPath());
			if(getResources().getBoolean(R.bool.use_tile_folders)){
				filenameBuilder.append(zoomLevel).append('/').
						append(x).append('/').append(y).append(".png");
				filename = filenameBuilder.toString();
			}else{
				filenameBuilder.append(zoomLevel).append('-').
					append(x).append('-').append(y).append(".png");
				filename = filenameBuilder.toString();
			}
		}
		return filename;
	}

}

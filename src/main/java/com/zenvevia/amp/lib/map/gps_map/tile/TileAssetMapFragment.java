/*
 * Map fragment that reads tiles from the app's assets under tiles/zoom/x/y.png and shows them
 * through a TilesOverlay fed by a LegacyTileProvider. onActivityCreated reads the min, max and
 * base zoom from integer resources. setupBounds then loads per-zoom tile ranges into tileBounds,
 * which setupTileOverlays needs before it builds the overlay for the map's current zoom and
 * inserts it at TILES_POSITION. The provider calls back into getTileBitmap here, which decodes the
 * asset into a bitmap.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.GpsMapFragment;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.zenvevia.amp.lib.map.tiled.TileFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class TileAssetMapFragment extends GpsMapFragment implements  TileMapInterface {
    private final String TAG = "TileAssetMapFragment";

	//the position at which the tiles overlay is inserted into the map overlays
	public static final int TILES_POSITION = 2;
	
	static Drawable tile = null;
	
	private int currentZoom;
	/**
	 * Tile ranges keyed by zoom level, from baseZoom to maxZoom; null until setupBounds runs.
	 */
	protected Map<Integer, ZoomLevelTileBounds> tileBounds;

	private LegacyTileProvider tileProvider;
	
	protected int baseZoom; // zoom layer most zoomed out
	protected int startingZoom; //zoom level to start at (should fit all tiles)
	
	public TilesOverlay tilesOverlay ;

	public TilesOverlay minOverlay;


	ZoomButtonsController.OnZoomListener zoomListener;
	private static final int KEY = 1;
	private static final int LOCATE_ME = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.gps_map);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivity created TileAsset");
		// These must be read before setupBounds, whose loop runs from baseZoom to maxZoom.
		minZoom = getResources().getInteger(R.integer.minZoom);
		maxZoom = getResources().getInteger(R.integer.maxZoom);
		baseZoom = getResources().getInteger(R.integer.baseZoom);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When resuming without a map view, one is created with an API key string from resources.
		if(mapView==null)
			mapView = new GPSMapView(getActivity(), getActivity().getString(R.string.gps_api_key));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saves the zoom so getCurrentZoom can report it later.
		currentZoom = mapView.getZoomLevel();
	}
	
	
	//returns the tile bounds for the starting zoom level
	private ZoomLevelTileBounds getStartingBounds() {
		ZoomLevelTileBounds startingBounds = null;
		// Without loaded bounds, falls back to a range of 0 to 100 on both axes; with bounds,
		// returns null if startingZoom has no entry.
		if(tileBounds != null) {
			startingBounds = tileBounds.get(startingZoom);
		} else {
			startingBounds = new ZoomLevelTileBounds(1,0, 100, 0, 100, false);
		}
		return startingBounds;
	}
	
	/**
	 * Loads the tile bounds for each zoom level from baseZoom to maxZoom
	 * out of the integer resources
	 * 1. minTileX_[NUM] for the minimum x value of the tiles
	 * 2. maxTileX_[NUM] for the maximum x value
	 * 3. minTileY_[NUM] for the minimum y value
	 * 4. maxTileY_[NUM] for the maximum y value
	 * 
	 */	
	@Override
	public void setupBounds() {
		Log.d(TAG, "tile asset about to set up bounds");
		tileBounds = new HashMap<Integer, ZoomLevelTileBounds>();
		for(int i = baseZoom; i<=maxZoom;i++) {
			String minXName = "minTileX_" + i;
			String maxXName = "maxTileX_" + i;
			String minYName = "minTileY_" + i;
			String maxYName = "maxTileY_" + i;
			// Names are resolved at run time, for example minTileX_15 at zoom 15; all four must
			// exist for every zoom in range, because getInteger is handed whatever id
			// getIdentifier returns.
			int minXId = getResources().getIdentifier(minXName, "integer", getActivity().getPackageName());
			int maxXId = getResources().getIdentifier(maxXName, "integer", getActivity().getPackageName());
			int minYId = getResources().getIdentifier(minYName, "integer", getActivity().getPackageName());
			int maxYId = getResources().getIdentifier(maxYName, "integer", getActivity().getPackageName());
			
			int actualMinX = getResources().getInteger(minXId);
			int actualMaxX = getResources().getInteger(maxXId);
			int actualMinY = getResources().getInteger(minYId);
			int actualMaxY = getResources().getInteger(maxYId);
			ZoomLevelTileBounds bounds = new ZoomLevelTileBounds(i,actualMinX, actualMaxX, actualMinY, actualMaxY, false);
    		
    		Log.d(TAG, "adding bounds:" + i + "," + actualMinX+","+actualMaxX+","+actualMinY+","+actualMaxY);
    		tileBounds.put(i, bounds);
    	
		}
		
        // The starting zoom is minZoom, whatever ranges were just loaded.
        startingZoom = minZoom;
	}
	

	
	@Override
    public void setupBaseTiles() {
	    }
	
	@Override
	public void setupTileOverlays() {
		// The overlay and provider are built once and reused on later calls.
		if(tilesOverlay == null ) {
		    if(tileProvider == null) {
		        tileProvider = new LegacyTileProvider(this);
		    }
		    
			// tileBounds must already be loaded, since the overlay takes the range for the map's
			// current zoom.
			tilesOverlay = new TilesOverlay(mapView.getZoomLevel(), mapView,
					new TileFactory.ZoomInfo(tileBounds.get(mapView.getZoomLevel())),  this, false, tileProvider);        
			
	        
			if(mapOverlays == null) {
				getOverlays();
			}
			
			// Inserting at index 2 needs at least two overlays already in the list, or List.add
			// throws IndexOutOfBoundsException.
			mapOverlays.add(TILES_POSITION, tilesOverlay);
		}
	}

	@Override
	public String getFilename(int zoomLevel, int xTile, int yTile) {
			// Example: zoom 14, x 2620, y 6332 gives the asset path tiles/14/2620/6332.png.
			return "tiles/"+zoomLevel+"/" + xTile  + "/" +yTile + ".png";
	}

	
	public Bitmap getTileBitmap(int zoomLevel, int xTile, int yTile, int quality) throws OutOfMemoryError {
		 // Returns null when nothing was decoded; the cast expects asset decoding to yield a
		 // BitmapDrawable.
		 BitmapDrawable drawable = (BitmapDrawable) getTile( zoomLevel,  xTile,  yTile);
		 return drawable != null ? drawable.getBitmap() : null;
	}
	
	public Drawable getTile( int zoomLevel, int xTile, int yTile) throws OutOfMemoryError {
		String filename = getFilename( zoomLevel,  xTile,  yTile);

		InputStream is = null;
		try {
			is = getActivity().getAssets().open(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}			
		Drawable result = BitmapDrawable.createFromStream(is, filename);
		// The stream is closed after decoding on this path, and closeStream tolerates a null
		// stream.
		closeStream(is);
		return result;
	}
	
	public Drawable getTile(String filename) {
		InputStream is = null;
		Drawable tile = null;
		// Here the decode sits inside the try, and finally closes the stream on every path.
		try {
			is = getActivity().getAssets().open(filename);
			tile = Drawable.createFromStream(is, filename);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStream(is);
		}
		return tile;
	}

	private static void closeStream(InputStream is) {
		// Accepts null and only logs close failures, so callers can use it in finally blocks.
		if (is == null) return;
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap getTileBitmap(String tilePath, int quality) {
		BitmapDrawable drawable = (BitmapDrawable) getTile(tilePath);
		Bitmap returnBitmap = null;
		if(drawable != null) {
			returnBitmap = drawable.getBitmap();
		}
		return returnBitmap;
	}
	
	
	
	@Override
	public int getMaxZoom() {
		return maxZoom;
	}

	public void setTiles(Map<String, SoftReference<TileItem>> tiles) {
		
	}

	public Map<String, SoftReference<TileItem>> getTiles() {
		
		return null;
	}

	@Override
	public void setZoom(int zoomLevel) {
		// Delegates to the map controller; the level is not checked against minZoom or maxZoom
		// here.
		mapController.setZoom(zoomLevel);
	}

	@Override
	public int getCurrentZoom() {
		return currentZoom;
	}

	@Override
	public int getStartingZoom() {
		return startingZoom;
	}

	public TilesOverlay getTileOverlay() {
		return tilesOverlay;
	}


	@Override
	public ZoomLevelTileBounds getBounds(int zoomLevel) {
		// Null for any zoom level that setupBounds did not load.
		ZoomLevelTileBounds currentBounds =  tileBounds.get(zoomLevel);
		return currentBounds;
	}

	@Override
	public boolean isBoundsValid() {
		// True once setupBounds has built the map, even if no zoom level was added.
		return tileBounds != null;
	}

	@Override
	public int getMinZoom() {
		return minZoom;
	}
	public LegacyTileProvider getTileProvider() {
	    return tileProvider;
	}

}

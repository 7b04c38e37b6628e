/*
 * Keeps a list of soft-referenced map tiles for an ItemizedOverlay and paints each tile's drawable
 * stretched between the screen pixels of its geographic corners. Tiles come in through addOverlay
 * and reach the superclass through size and createItem. They are dropped when the garbage
 * collector clears them or, unless the overlay is a base layer, when their zoom level differs from
 * the overlay's. Every change to the list is followed by populate so the superclass's item count
 * stays in step. On each pass, draw recomputes the visible tile range in minXTile..maxYTile, which
 * tileVisible then reads.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that houses tile data for rendering. To reclaim memory regularly call 'removeOldTiles()'
 *
 */
public class AmpTileOverlay extends ItemizedOverlay<TileItem> {
	
	private static final String TAG = "TileOverlay";
	
	private Drawable defaultMarker;
	
	private TileMapInterface mAct;
	/**
	 * Soft references let the garbage collector reclaim tiles under memory pressure; a cleared
	 * entry reads as null and is pruned by removeOldTiles or draw.
	 */
	private volatile List<SoftReference<TileItem>> mOverlays = new ArrayList<SoftReference<TileItem>>();
	private MapView mMapView;
	private int zoomLevel;
	/**
	 * Visible tile index range, inclusive, with min <= max after calculateBounds or setTileBounds;
	 * read by tileVisible.
	 */
	int minXTile;
	int maxXTile;
	int minYTile;
	int maxYTile;
	
	/**
	 * When true, tiles of any zoom level are kept and drawn; otherwise only tiles at zoomLevel
	 * survive.
	 */
	boolean baseLayer;
	/**
	 * Passed to TileManager for the latitude and tile Y conversions, selecting which direction
	 * tile Y runs.
	 */
	boolean inverseY;
	/**
	 * Counts additions since the last reap in addOverlay.
	 */
	int checkCount;
	
	long lastDraw;
	
	public AmpTileOverlay(TileMapInterface cycleTileMapActivity, MapView mapView, int zoomLevel,
			boolean inverseY, Drawable defaultMarker) {
		super(defaultMarker);
		this.defaultMarker = defaultMarker;
		this.mAct = cycleTileMapActivity;
		this.mMapView = mapView;
		this.zoomLevel = zoomLevel;
		this.baseLayer = false;
		this.inverseY = inverseY;
		this.checkCount = 0;
		populate();
		 // We have to call this after the initialization and every change to the mOverLays array. It will fail 
        //   with an error message that mentions it without populating the items in this ArrayItemizedOverlay.
	}
	
	public boolean isBaseLayer() {
		return baseLayer;
	}

	public void setBaseLayer(boolean baseLayer) {
		this.baseLayer = baseLayer;
	}

	public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        // Changing zoom discards tiles from the old level at once unless this is a base layer.
        removeOldTiles();
    }

    public AmpTileOverlay(TileMapInterface cycleTileMapActivity, MapView mapView, int zoomLevel, Drawable defaultMarker) {
		this(cycleTileMapActivity, mapView, zoomLevel, false, defaultMarker);
	}
	
	public void addOverlay(TileItem overlay) {
		Log.d(TAG, "adding tile:" + overlay.getTilePath() +" total is "+mOverlays.size() + " checkCount:" + checkCount);
		
		// every few additions, reap tiles from other zoom levels
		if(checkCount > 10) {
		    removeOldTiles();
		    checkCount = 0;
		} else {
		    checkCount++;
		}
		SoftReference<TileItem> ref = new SoftReference<TileItem>(overlay);
		// Duplicates are found with equals against each still-referenced tile, so an equal tile
		// added twice is kept once; populate runs either way.
		if(!containsTile(overlay)) {
		    mOverlays.add(new SoftReference<TileItem>(overlay));
		} else {
		    Log.d(TAG, "overlay already has tile:" + overlay.getTilePath());
		}
	        populate();
	}
	
	private boolean containsTile(TileItem overlay) {
		for(SoftReference<TileItem> r : mOverlays) {
			if(overlay.equals(r.get())) {
				return true;
			}
		}
		return false;
	}
	
	public void removeOldTiles() {
		Log.d(TAG, "begin removing old tiles");
		
		int i = 0;
		// Removing at i shifts later entries down, so i only advances when an entry is kept.
		while(i < mOverlays.size()) {
			TileItem item = mOverlays.get(i).get();
			// iterate through all the stored tiles, find all the old ones
			if(item == null || (!baseLayer && item.getZoomLevel() != zoomLevel)) {
				Log.d(TAG, "removing tile:" + (item != null ? item.getTilePath() : null));
				removeTile(i, true);
				populate();
				// removing at i, so the next i is the next one!
			} else {
				i++;
			}
		}
	}
	
	public void clearOverlays() {
	    
	    // Holds the list's lock while every entry is removed one by one through removeTile, which
	    // recycles each non-default bitmap; the final clear and populate leave the superclass with
	    // zero items.
	    synchronized (mOverlays) {
	        
	        for(int i = 0; i< mOverlays.size(); ) {
	                TileItem item = mOverlays.get(i).get();
	                        Log.d(TAG, "removing tile:" + (item != null ? item.getTilePath() : null));
	                        removeTile(i, true);
	                        populate();
	                }
	        mOverlays.clear();
	        Log.d(TAG, "CLEARED OVERLAYS");
	    } 
	        populate();
	}
	
	@Override
	protected TileItem createItem(int i) {
	    // Returns whatever tile the soft reference still holds, or null once it has been cleared.
	    TileItem item = mOverlays.get(i).get();
	    return item;
	}
	
	
	//TODO: detect tile at end of list and remove that, rather than remove sought after tiles
	protected void removeTile(int index, boolean deleteCompletely) {
		// Resets the tile's remove and loaded flags before dropping it. With deleteCompletely, the
		// bitmap is recycled unless the marker equals the default marker passed to the
		// constructor; draw passes false so the bitmap stays usable. The list entry is removed in
		// every case.
		TileItem item = mOverlays.get(index).get();
		if(item!= null) {
			item.setRemoveFlag(false);
			item.setTileLoaded(false);
			if(deleteCompletely) {
				BitmapDrawable marker = (BitmapDrawable) item.getMarker(0);
				if(marker != null) {
				    Bitmap bitmap = marker.getBitmap();
				    if(bitmap != null) {
			                if(marker.equals(defaultMarker)) {
			                    Log.d(TAG, "DEFAULT MARKER");
			                } else {
			                    Log.d(TAG, "NOT DEFAULT MARKER");
			                    bitmap.recycle();
			                }
				    }
				}
			} 
		}
		mOverlays.remove(index);
	}
	
	@Override
	public int size() {
		return mOverlays.size();
	}

	public GeoPoint startGeoPointForTileIndex(int xTileIndex, int yTileIndex,
	        int zoom, MapView mapView) {
	    // TileManager gives the tile's starting corner in degrees; GeoPoint takes microdegrees, so
	    // 45.5 becomes 45500000 after multiplying by 1e6 and truncating.
	    double lat = TileManager.tileLatStart(yTileIndex, zoom, inverseY);
	    double lon = TileManager.tileLonStart(xTileIndex, zoom);
	    return new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
	}

	private Point startPointForTile(TileItem item, MapView mapView) {
	    Point pt = new Point();
	    GeoPoint geoPoint = startGeoPointForTileIndex(item.getTileX(), item.getTileY(), item.getZoomLevel(), mapView);
	    // The map's current projection turns the corner into screen pixels, so the result changes
	    // as the map pans or zooms.
	    Projection projection = mapView.getProjection();
	    projection.toPixels(geoPoint, pt);

	    return pt;
	}
	
	private Point endPointForTile(TileItem item, MapView mapView) {
	    Point pt = new Point();
	    
	    // Same conversion as startPointForTile but for the opposite corner, using the tile's end
	    // latitude and longitude.
	    double lat = TileManager.tileLatEnd(item.getTileY(), item.getZoomLevel(), inverseY);
	    double lon = TileManager.tileLonEnd(item.getTileX(), item.getZoomLevel());
	    
	    GeoPoint geoPoint =  new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
	    
	     Projection projection = mapView.getProjection();
	    projection.toPixels(geoPoint, pt);
	   
	    return pt;

	}
	
	/**
	 * The start corner becomes left/top and the end corner right/bottom, so the bitmap is
	 * stretched to the tile's on-screen extent.
	 */
	private Rect boundCorners(Drawable marker, Point start, Point end) {
	    int left = start.x;
	    int top = start.y;
	    int right = end.x;
	    int bottom = end.y;
	    
	    return new Rect(left, top, right, bottom);
	}
	
	/**
	 * Compares the tile's indices with the inclusive range last stored by calculateBounds or
	 * setTileBounds; with buffer 0, a tile at exactly maxXTile counts as visible and one past it
	 * does not. Zoom level is not compared.
	 */
	public boolean tileVisible(TileItem item) {
	    boolean result = true;
	    int tileX = item.getTileX();
	    int tileY = item.getTileY();
	    int buffer = 0;
	    if(minXTile - buffer > tileX) {
	        result = false;
	    }
	    if(maxXTile + buffer < tileX) {
	            result = false;
	    }
	    if(minYTile - buffer > tileY) {
	            result = false;
	    }
	    if(maxYTile + buffer < tileY) {
	        result = false;
	    }
	    return result;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow){
		
	    // Refreshes the visible tile range before the loop.
	    calculateBounds(mapView);
		int i = 0;
		// i advances only after a tile is drawn or has no drawable; every removal leaves i in
		// place because the next entry slides into it.
		while(i < mOverlays.size()) {
			TileItem item = mOverlays.get(i).get();
			if(item == null) {
			    // A cleared reference is dropped without recycling, since no bitmap is left to
			    // touch.
			    removeTile(i, false);
			    populate();
			    continue;
			}
			// Tiles from another zoom level are dropped here too, but their bitmaps are not
			// recycled.
			if(!baseLayer && item.getZoomLevel() != zoomLevel) {
			    Log.d(TAG, "tile not visible. removing:" + item.getZoomLevel() +"," + item.getTileX() + "," + item.getTileY());
			    removeTile(i, false);
			    populate();
			} else {
			    if(item.getZoomLevel() != zoomLevel && !baseLayer) {
					item.setRemoveFlag(true);
				}
			    Drawable tile = item.getMarker(0);
			    if(tile != null) {
	
				    // Bounds are recomputed every frame from the map projection, then the tile is
				    // marked loaded.
				    tile.setBounds(boundCorners(tile, startPointForTile(item, mMapView), endPointForTile(item, mMapView)));
				    item.setTileLoaded(true);
				    try {
				            tile.draw(canvas);
				        i++;
				    } catch(RuntimeException e) {
				        e.printStackTrace();
				        Log.e(TAG, "This object has most likely been recycled");
				        removeTile(i, false);
				        populate();
				    }
			    } else {
				    i++;
			    }
				    
			}
		}
	}
	
	/** TODO add an index check here so that if there is a new tile, not to worry. */

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
	    boolean val = false;
	    try {
	         // If the superclass throws ArrayIndexOutOfBoundsException, the trace is printed and
	         // the tap is reported as not handled.
	         val = super.onTap(p, mapView);
	    } catch (ArrayIndexOutOfBoundsException e) {
	        e.printStackTrace();
	    }
	    return val;
	}
	
	@Override
	protected boolean onTap(int index) {
	    boolean val =false;
	    
	    try {
	        // Same guard as the GeoPoint variant: an out-of-range index yields false instead of an
	        // exception.
	        val=  super.onTap(index);

	    } catch (ArrayIndexOutOfBoundsException e) {
	        e.printStackTrace();
	    }
	    
	    return val;
	}
	
	private void calculateBounds(MapView mapView) {
	    GeoPoint center = mapView.getMapCenter();
	    // Spans and center come in microdegrees and are divided by 1e6 to get degrees. Example:
	    // center latitude 40 with a span of 2 gives edges 41 and 39, each turned into a tile index
	    // at zoomLevel.
	    float lonSpanMax = (float) (mapView.getLongitudeSpan() / 1e6);
	    float latSpanMax = (float) (mapView.getLatitudeSpan() / 1e6);
	    float lat = (float) (center.getLatitudeE6() / 1e6);
	    float lon = (float) (center.getLongitudeE6() / 1e6);
	    float minLat = lat + (latSpanMax / 2);
	    float minLon = lon - (lonSpanMax / 2);
	    float maxLat = lat - (latSpanMax / 2);
	    float maxLon = lon + (lonSpanMax / 2);
	    
	    minXTile = TileManager.tileXForLongitude(minLon, zoomLevel);
	    maxXTile = TileManager.tileXForLongitude(maxLon, zoomLevel);
	    
	    minYTile = TileManager.tileYForLatitude(minLat, zoomLevel, inverseY);
	    maxYTile = TileManager.tileYForLatitude(maxLat, zoomLevel, inverseY);
	    
	    // Depending on axis direction the edge conversions can give a min larger than the max, so
	    // both pairs are swapped into order.
	    if(maxXTile < minXTile) {
	        int temp = minXTile;
	        minXTile = maxXTile;
	        maxXTile = temp;
	    }
	    if(maxYTile < minYTile) {
	        int temp = minYTile;
	        minYTile = maxYTile;
	        maxYTile = temp;
	    }

	}
	
	/**
	 * The arguments are stored directly as tile indices without conversion, then ordered as in
	 * calculateBounds.
	 */
	public void setTileBounds(int minLon, int maxLon, int minLat, int maxLat) {
	    this.minXTile = minLon;
	    this.maxXTile = maxLon;
	    this.minYTile = minLat;
	    this.maxYTile = maxLat;
	    if(maxXTile < minXTile) {
                int temp = minXTile;
                minXTile = maxXTile;
                maxXTile = temp;
            }
            if(maxYTile < minYTile) {
                int temp = minYTile;
                minYTile = maxYTile;
                maxYTile = temp;
            }

	}
}

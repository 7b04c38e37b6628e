/*
 * Loads tile bitmaps into a TileCache on an AsyncTask and lets the overlay repaint as each one
 * arrives. cacheImages replaces any running task with a new one over the given set. getTile reads
 * only from the cache, while getTileBitmap fetches a bitmap through the map interface. Redraws
 * during loading happen only after requestRedraw has set the flag, and setOverlay must have been
 * called by then.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

/**
 * Fills a TileCache in a background task with the map's tile bitmaps and asks the overlay to
 * redraw as tiles arrive.
 */
public class LegacyTileProvider {

    private static final String TAG = "TileProvider";
    private static final String oomMessage = "BIG PROBLEMS!!! something went wrong, reduce cache!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
    private TileCache mTileCache;
    private TilesOverlay mOverlay;
    BulkCacheTilesTask task ;
    boolean redraw = false;
    /**
     * Passed as the quality argument when bitmaps are fetched; nothing here changes it from 1.
     */
    private int qualityScale = 1;
    private final int MAX_SCALE = 4;
    private TileMapInterface map;
    private int countFails = 0;
    private int FAIL_THRESHOLD = 1;
    
    public LegacyTileProvider(TileMapInterface map){
          this.map=map;
          
          mTileCache = new TileCache();
    }

    public void setOverlay(TilesOverlay overlay) {
        this.mOverlay = overlay;
    }
    
    /**
     * Just set the cache size to hold this many elements from your tileProvider
     * @param size
     */
    public void setCacheSize(int size){
    	mTileCache.setMaxCapacity(size);
    }
    
    public boolean allowCaching() {
        return mTileCache.allowCaching();
    }

    public void requestRedraw() {
        redraw = true;
    }

    /**
     * Returns null for a tile not in the cache and never fetches the bitmap itself.
     */
    public synchronized Bitmap getTile(AmpTile item) {
        Bitmap markerForItem = null;

        if (mTileCache.containsKey(item)) {

            markerForItem = mTileCache.get(item);
        }
        return markerForItem;
    }
    
    public  Bitmap getTileBitmap(AmpTile tile) {
        return map.getTileBitmap(tile.getZoom(), tile.getX(), tile.getY(), qualityScale);
    }

    /**
     * Caches the given tiles in the background, cancelling any caching task
     * that is still running.
     * 
     * @param tiles
     */
    public synchronized void cacheImages(Set<AmpTile> tiles) {
    	// The old task is stopped both by its flag, checked on every loop pass, and by
    	// cancel(true), which marks it cancelled and interrupts its thread.
    	if(task != null) {
    		task.setContinue(false);
    		task.cancel(true);
    	}
        // A new task is built each time because an AsyncTask can execute only once.
        task = new BulkCacheTilesTask();
        task.execute(tiles);
    }

    /**
     * Clears the cache of visible tiles.
     */
    public void clearVisibleTiles() {
        mTileCache.clearVisibleTiles();
    }

    /**
     * Add an image to this caches visible cache
     */
    public void addToVisibleCache(AmpTile tile, Bitmap bitmap) {
        mTileCache.addVisibleTile(tile, bitmap);
    }

    /**
     * This will clear both the regular cache and the visible cache
     */
    public void clearAllCaches() {
        mTileCache.clearAll();
    }
    
    public void clearCache() {
    	mTileCache.clear();
    }
    
    public void reduceCache() {
    	mTileCache.reduceCacheSize();
    }

    private class BulkCacheTilesTask extends
            AsyncTask<Set<AmpTile>, Void, Void> {

        private boolean continueCache = true;

        public void setContinue(boolean newVal) {
        	continueCache = newVal;
        }
        @Override
        protected Void doInBackground(Set<AmpTile>... params) {
            Set<AmpTile> tiles = params[0];

            Iterator<AmpTile> itr = tiles.iterator();
            

            // Each tile is fetched on the background thread; a null bitmap is skipped and not
            // cached.
            while (continueCache && !this.isCancelled() && itr.hasNext()) {
                AmpTile tile = itr.next();
                try {
                    Bitmap cachedTile = getTileBitmap(tile); 
                    if (cachedTile != null) {
                            mTileCache.put(tile, cachedTile);
                            // publishProgress makes onProgressUpdate run on the UI thread after
                            // each cached tile.
                            publishProgress();
                    }
                } catch (OutOfMemoryError e) {
                	Log.e(TAG, "Out of memory, clearing cache", e);
                	mTileCache.reduceCacheSize();
                }
                
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Repaints only while a redraw has been requested.
            if (redraw) {
                    mOverlay.requestRedrawNoCache();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The redraw flag is reset only when the task finished without being told to stop;
            // AsyncTask does not call onPostExecute after a cancel.
            if (redraw && continueCache) {
                    redraw = false;
            }
        }

    }
}

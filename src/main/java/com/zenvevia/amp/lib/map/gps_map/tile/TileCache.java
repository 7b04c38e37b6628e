/*
 * Keeps tile bitmaps in two stores: this insertion-ordered map as a general cache bounded by
 * mMaxCapacity, and a separate map of tiles currently on screen. get and containsKey look in the
 * general cache first, then in the visible map. A bitmap is recycled only when it leaves one store
 * and is absent from the other, so a tile held by both stays drawable until it is gone from both.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TileCache extends LinkedHashMap<AmpTile, Bitmap> {
	private static final String TAG = "TileCache";

	// serial
	private final static long serialVersionUID = -3389534498755057177L;

	// our max size
	private int mMaxCapacity = 85;

	// our visibleTiles map
	private HashMap<AmpTile, Bitmap> visibleTiles = new HashMap<AmpTile, Bitmap>();

	// public methods
	public void setMaxCapacity(int aMaxCapacity) {
		mMaxCapacity = aMaxCapacity;
	}

	public int getMaxCapacity() {
		return mMaxCapacity;
	}

	public boolean allowCaching() {
		return (mMaxCapacity > 0);
	}

	public void addVisibleTile(AmpTile key, Bitmap drawable) {
		if (mMaxCapacity > 0 && visibleTiles.size() < mMaxCapacity) {
			visibleTiles.put(key, drawable);
		} else {
			Log.d(TAG, "could not add visible tile, cache is full");
		}
	}

	public void removeVisibleTile(AmpTile key) {
		Bitmap bitmap = visibleTiles.remove(key);
		// The key is already out of the visible map here, so containsKey only finds it in the
		// general cache.
		if (bitmap != null && !this.containsKey(key)) {
			// if it's not in the general cache, lets just recycle it
			// overall, since it's merely visible (it'll be re-obtained if
			// needed again)
			bitmap.recycle();
			Log.d(TAG, "recycling Visible!! " + key.toString());
		}
	}

	public int getVisibleTilesSize() {
		return visibleTiles.size();
	}

	public synchronized Bitmap get(Object aKey) {
		Bitmap result = super.get(aKey);
		if (result == null) {
			result = visibleTiles.get(aKey);
		}

		return result;
	}

	public synchronized boolean containsKey(Object aKey) {
		boolean result = super.containsKey(aKey);
		if (!result) {
			result = visibleTiles.containsKey(aKey);
		}
		return result;
	}

	public void reduceCacheSize() {
		clear();
		clearVisibleTiles();
		System.gc();
	}

	/**
	 * clear the tiles from the visibleTiles cache
	 */
	public synchronized void clearVisibleTiles() {
		if (visibleTiles != null) {
			// A fresh iterator is taken on each pass because removing from the map would
			// invalidate an existing one.
			while (visibleTiles.keySet().iterator().hasNext()) {
				AmpTile key = visibleTiles.keySet().iterator().next();
				if (key != null) {
					Bitmap bitmap = visibleTiles.remove(key);
					// wait.. if the bitmap is also in the general cache, lets
					// not make a hard recycle
					if (bitmap != null && !this.containsKey(key)) {
						bitmap.recycle();
					}
				}
			}
		}
	}

	public synchronized Bitmap put(AmpTile aKey, Bitmap aDrawable) {
		Bitmap result = null;
		// With caching disabled nothing is stored and null is returned, as for a new key.
		if (mMaxCapacity > 0) {
			result = super.put(aKey, aDrawable);
		}
		return result;
	}

	public synchronized Bitmap remove(Object aKey) {
		Bitmap result = null;
		try {
			result = super.remove(aKey);
			if (result != null && !visibleTiles.containsKey(aKey)) {
				result.recycle();
			}
		} catch (NullPointerException npe) {
			Log.e(TAG, "failed to remove!", npe);
		}
		return result;
	}

	public void clearAll() {
		this.clear();
		this.clearVisibleTiles();
	}

	public synchronized void clear() {
		// Going through this.remove instead of super.clear lets each bitmap be recycled unless it
		// is still visible.
		while (!this.isEmpty()) {
			this.remove(this.keySet().iterator().next());
		}
		super.clear();
	}

	protected boolean removeEldestEntry(
			Map.Entry<AmpTile, Bitmap> aEldest) {
		// Runs after each put and evicts the oldest inserted entry through remove, so its bitmap
		// gets recycled, then returns false so the map does not remove it a second time. Only one
		// entry goes per put, so after lowering the limit the size shrinks gradually.
		if (this.size() > mMaxCapacity) {
			AmpTile key = aEldest.getKey();
			this.remove(key);
		}
		return false;
	}
}

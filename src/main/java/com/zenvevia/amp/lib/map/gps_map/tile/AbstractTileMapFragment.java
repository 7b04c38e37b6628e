/*
 * Shows an offline tile map drawn over an empty base map. loadMap builds a TileFactory from the
 * "Id" argument and a map path, and mapLoaded then either processes an installed map or downloads
 * it. The factory calls finishedProcessingMap with the map's TileMapInfo. That method picks a
 * clamped starting zoom, stores tileInfo, installs a camera listener that keeps the view near
 * cornerSW/cornerNE and within the zoom range, and adds an overlay whose provider reads PNG tiles
 * from the app's files directory. tileInfo has to be set before the overlay is added, because
 * getTile's bounds check reads it.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapFragment;
import com.zenvevia.amp.lib.map.tiled.TileFactory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AbstractTileMapFragment extends GoogleMapFragment implements TileFactory.ProcessMapDelegate {

	private final String TAG = "AbstractTileMapFragment";

	/**
	 * Pixel width and height given to every Tile built by the provider.
	 */
	public static final int TILE_SIZE = 256;
	public static final int TILES_POSITION = 2;

	protected int baseZoom;
	protected int startingZoom;

	private TileOverlay tileOverlay;

	TileFactory tileFactory;
	TileFactory.TileMapInfo tileInfo;

	private boolean haveSetTiles;
	/**
	 * Built in setupPanBounds and read by checkBounds on every camera change.
	 */
	private LatLngBounds mapBounds;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.gps_map);

		return view;
	}

	@Override
	public void loadMap() {
		super.loadMap();
		Log.d(TAG, "load Map");

		 String mapPath = getMapPath();
		 
		// create the tile factory.
		tileFactory = new TileFactory(getActivity(), this, getArguments().getInt("Id"), true, mapPath);

	}

	@Override
	public void setMapType() {
		Log.d(TAG, "setting map type to none");
		// With no base map type, only the tile overlay is drawn.
		getMap().setMapType(GoogleMap.MAP_TYPE_NONE);
	}
	
	@Override
	public void mapLoaded() {
		super.mapLoaded();
		Log.d(TAG, "map loaded");
		setupTiles();

	}
	
	/**
	 * Falls back to "mapurl" when "mappath" is null, empty or only whitespace; the result is null
	 * if neither argument is present.
	 */
	private String getMapPath() {
		String url = getArguments().getString("mappath");
		if( url == null || url.trim().length() == 0 ) {
			url = getArguments().getString("mapurl");
		}
		return url;
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		Log.d(TAG, "onActivity created TileAsset");

		// These are starting limits; finishedProcessingMap replaces minZoom and maxZoom with the
		// map's own range.
		minZoom = getResources().getInteger(R.integer.minZoom);
		maxZoom = getResources().getInteger(R.integer.maxZoom);
		baseZoom = getResources().getInteger(R.integer.baseZoom);
	}

	
	/**
	 * Keeps the camera within the map bounds and the allowed zoom range.
	 */
	private void setupPanBounds() {
		Log.d(TAG, "setting panBounds");
		mapBounds = new LatLngBounds(cornerSW, cornerNE);
		
		// setOnCameraChangeListener holds one listener, so calling this again replaces the earlier
		// one.
		mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				checkBounds(position);
			}
		});
		
	}

	private enum LatBounds {
		BELOW_BOUNDS, ABOVE_BOUNDS, IN_BOUNDS
	}

	private enum LngBounds {
		BELOW_BOUNDS, ABOVE_BOUNDS, IN_BOUNDS
	}

	private void checkBounds(CameraPosition position) {
		// The buffer is a quarter of the display in pixels; for example, a 1080x1920 display gives
		// width 270 and height 480.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		size.x = display.getWidth();
		size.y = display.getHeight();

		int width = (int) (size.x * .25);
		int height = (int) (size.y * .25);

		Projection proj = mapView.getMap().getProjection();

		// get the northEast of view, with a buffer
		Point ne = proj.toScreenLocation(mapBounds.northeast);
		// Screen y grows downward, so the NE corner moves right and up and the SW corner moves
		// left and down. Converted back to LatLng at the current zoom, this lets the center drift
		// past mapBounds by the buffer.
		ne.x += width;
		ne.y -= height;
		LatLng northeastMostCenter = proj.fromScreenLocation(ne);

		// get the SouthWest of view, with a buffer
		Point sw = proj.toScreenLocation(mapBounds.southwest);
		sw.x -= width;
		sw.y += height;
		LatLng southwestMostCenter = proj.fromScreenLocation(sw);

		LatBounds latBounds = LatBounds.IN_BOUNDS;
		LngBounds lngBounds = LngBounds.IN_BOUNDS;

		// Latitude and longitude are classified separately, so a target past the NE corner on both
		// axes gets ABOVE_BOUNDS for both.
		if (position.target.latitude > northeastMostCenter.latitude) {
			latBounds = LatBounds.ABOVE_BOUNDS;
		} else if (position.target.latitude < southwestMostCenter.latitude) {
			latBounds = LatBounds.BELOW_BOUNDS;
		}

		if (position.target.longitude > northeastMostCenter.longitude) {
			lngBounds = LngBounds.ABOVE_BOUNDS;
		} else if (position.target.longitude < southwestMostCenter.longitude) {
			lngBounds = LngBounds.BELOW_BOUNDS;
		}

		// When the target is inside the buffered area only the zoom is corrected, and zoomTo keeps
		// the current target.
		if (latBounds == LatBounds.IN_BOUNDS && lngBounds == LngBounds.IN_BOUNDS) {
			if (position.zoom < minZoom || position.zoom > maxZoom) {
				int zoom;
				// position.zoom is a float clamped to whole limits; with minZoom 12 and maxZoom
				// 17, 11.4 becomes 12 and 18.2 becomes 17.
				if (position.zoom < minZoom) {
					zoom = minZoom;
				} else {
					zoom = maxZoom;
				}
				mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(zoom));
			}
		} else {
			// When the target is outside, it is snapped to the nearest buffered edge, with any
			// zoom clamp applied in the same camera move.
			if (position.zoom < minZoom || position.zoom > maxZoom) {
				int zoom;
				if (position.zoom < minZoom) {
					zoom = minZoom;
				} else {
					zoom = maxZoom;
				}

				LatLng moveTo = getClosestEdge(position.target, latBounds, lngBounds, northeastMostCenter,
						southwestMostCenter);
				mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(moveTo, zoom));
			} else {
				LatLng moveTo = getClosestEdge(position.target, latBounds, lngBounds, northeastMostCenter,
						southwestMostCenter);
				mapView.getMap().moveCamera(CameraUpdateFactory.newLatLng(moveTo));

			}
		}
	}

	/**
	 * Only the axes flagged out of bounds are replaced; a target of (50, 5) with latitude
	 * ABOVE_BOUNDS and a NE latitude of 48 becomes (48, 5).
	 */
	private LatLng getClosestEdge(LatLng center, LatBounds latBounds, LngBounds lngBounds, LatLng northeastMostCenter,
			LatLng southwestMostCenter) {
		LatLng newCenter;
		double latitude = center.latitude;
		double longitude = center.longitude;

		if (latBounds == LatBounds.BELOW_BOUNDS) {
			latitude = southwestMostCenter.latitude;
		} else if (latBounds == LatBounds.ABOVE_BOUNDS) {
			latitude = northeastMostCenter.latitude;
		}

		if (lngBounds == LngBounds.ABOVE_BOUNDS) {
			longitude = northeastMostCenter.longitude;
		} else if (lngBounds == LngBounds.BELOW_BOUNDS) {
			longitude = southwestMostCenter.longitude;
		}

		newCenter = new LatLng(latitude, longitude);

		return newCenter;
	}

	public void setupTileOverlays() {
		Log.d(TAG, "setup tile overlays");

		TileProvider tileProvider = new TileProvider() {

			/**
			 * This overridden method for TileProvider is called by the
			 * framework. It should return a tile if available for zoom level,
			 * tile x, and tile y.
			 * 
			 * @return Tile - tile object, null if missing or on error.
			 */
			@Override
			public Tile getTile(int x, int y, int z) {
				Tile tile = null;
				// Flips the map API's row number (0 at the top) into TMS order (0 at the bottom);
				// at z=3 there are 8 rows, so y=2 becomes 8-2-1=5.
				int y_class = (1 << z) - y - 1;
				try {
					// Tiles outside the map's zoom or tile range return null without touching the
					// file system.
					if (!inTileBounds(x, y_class, z)) {
						// NoTile case.
					} else {
						// get the filename from the filepath method
						String filename = getFilename(z, x, y_class);

						// use that string to read in stuffs to byte array
						byte[] tileBytes = getBytesForFile(filename);

						// getBytesForFile returns null when the file could not be read.
						if (tileBytes != null) {
							// if bytes were read in...
							tile = new Tile(TILE_SIZE, TILE_SIZE, tileBytes);
						} else {
							// if there were no bytes returned, still return a
							// null tile
							Log.d(TAG, "still no tile, return null");
						}
					}
				} catch (final RuntimeException e) {
					e.printStackTrace();
				} catch (Error error) {
					error.printStackTrace();
				}
				return tile;
			}
		};

		TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(tileProvider);
		tileOverlayOptions.visible(true);

		Log.d(TAG, "adding tileOverlay");

		// Removing the earlier overlay first means that a repeat call to finishedProcessingMap
		// leaves just one overlay on the map.
		if (null != tileOverlay) {
			// remove the previous overlay.
			tileOverlay.remove();
			tileOverlay = null;
		}

		tileOverlay = getMap().addTileOverlay(tileOverlayOptions);

	}

	/**
	 * Checks if given tile coordinates are within maps bounds. NOTE: The y
	 * coordinate is assumed to be in the TMS coordinate system.
	 */
	private boolean inTileBounds(int x, int y, int z) {
		boolean inBounds = false;
		if (z >= tileInfo.getMinZoom() && z <= tileInfo.getMaxZoom()) {
			// The zoom-level entry is looked up by index z, which the check above has already
			// confined to the map's zoom range.
			TileFactory.ZoomInfo zoomInfo = (TileFactory.ZoomInfo) tileInfo.getZoomLevels().get(z);
			if (x >= zoomInfo.getMinXTile() && x <= zoomInfo.getMaxXTile() && y >= zoomInfo.getMinYTile()
					&& y <= zoomInfo.getMaxYTile()) {
				inBounds = true;
			}
		}
		return inBounds;
	}

	/**
	 * Takes a string containing a file path and makes a byte array out of the
	 * file.
	 * 
	 * @param inputString
	 * @return byte[] - the file contents, null if the file could not be read.
	 */
	private byte[] getBytesForFile(String inputString) {

		File inputFile = null;
		InputStream fileInputStream = null;

		try {

			inputFile = new File(inputString);
			fileInputStream = new FileInputStream(inputFile);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];

			// Reads 1 KB chunks until read returns -1; a 2500-byte file takes reads of 1024, 1024
			// and 452 bytes.
			for (int readNum; (readNum = fileInputStream.read(buf)) != -1;) {
				bos.write(buf, 0, readNum);
			}

			byte[] bytes = bos.toByteArray();

			// finished getting inputStream
			fileInputStream.close();
			bos.close();

			return bytes;
		} catch (IOException eio) {
			// Any IOException, including a missing file, is logged and leads to a null return.
			Log.e(TAG, "Exception getting file:" + inputString);
		}

		// exception, no bytes
		return null;
	}

	/**
	 * Returns the path to the tile file for the given zoom level and tile
	 * coordinates, or an empty string if there is no tile factory.
	 * 
	 * @param zoomLevel
	 * @param xTile
	 * @param yTile
	 * @return String
	 */
	public String getFilename(int zoomLevel, int xTile, int yTile) {
		String ret = "";

		// Without a tile factory the empty string is returned; opening it in getBytesForFile
		// throws, so that tile comes back null.
		if (tileFactory != null) {
			StringBuilder tileSb = new StringBuilder(getActivity().getFilesDir().getAbsolutePath())
					.append("/maps/").append(tileFactory.getMapFolderName()).append('/');
			// For zoom 14, x 8700 and y 10500 this gives .../maps/<folder>/14/8700/10500.png with
			// folders, or .../14-8700-10500.png without.
			if (getResources().getBoolean(R.bool.use_tile_folders)) {
				tileSb.append(zoomLevel).append('/').append(xTile).append('/').append(yTile).append(".png");
				ret = tileSb.toString();
			} else {
				tileSb.append(zoomLevel).append('-').append(xTile).append('-').append(yTile).append(".png");
				ret = tileSb.toString();
			}
		}

		return ret;
	}

	private void setupTiles() {
		Log.d(TAG, "setupTiles");
		// An installed map is processed locally; otherwise a download starts only if the
		// connection-mode check returns true, and nothing starts if it returns false.
		if (tileFactory.isMapInstalled()) {
			Log.d(TAG, "process map");
			final TileFactory.ProcessMapTask processTask = tileFactory.createNewProcessMapTask();
			processTask.execute();
		} else {
			final boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(getActivity(),
					"Map downloading");
			if (allow) {
				Log.d(TAG, "download map");
				final TileFactory.DownloadMapTask downloadTask = tileFactory.createNewDownloadMapTask();
				downloadTask.execute();
			}
		}
	}

	@Override
	public void finishedProcessingMap(TileFactory.TileMapInfo result) {

		minZoom = result.getMinZoom();
		maxZoom = result.getMaxZoom();
		
		int startZoom;
		// With minZoom 12 and maxZoom 17: initialZoomLevel 20 gives 17 and 14 gives 14. If
		// initialZoomLevel is at or below 12, an offset of 2 gives 14 and an offset of 7 is capped
		// at 17, and with no offset the result is 12.
		if (initialZoomLevel > maxZoom) {
			startZoom = maxZoom;
		} else if(initialZoomLevel > minZoom) {
			startZoom = initialZoomLevel;
		} else if(initialZoomOffset > 0){
			startZoom = minZoom + initialZoomOffset;
			if( startZoom > maxZoom ){
				startZoom = maxZoom;
			}
		} else {
			startZoom = minZoom ;
		}

		Log.d(TAG, "setting zoom to "+startZoom);
		// The camera zoom is changed only when getTourId() returns 0.
		if (getTourId() == 0) {
			Log.d(TAG, "finished processing map, move camera to zoom");
			getMap().moveCamera(CameraUpdateFactory.zoomTo(startZoom));
		}

		// Must be assigned before setupTileOverlays, since the provider's inTileBounds reads
		// tileInfo.
		tileInfo = result;

		setupPanBounds();
		setupTileOverlays();
	}

	@Override
	public void setupMapModeToggle(View v) {
		RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.map_view_group);
		// The map-mode radio group is hidden when the layout has one; if it is absent, nothing
		// changes.
		if (radioGroup != null) {
			radioGroup.setVisibility(View.GONE);
		}
	}

	

}

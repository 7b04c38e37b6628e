/*
 * Tiled-map tests with real pixel decoding (native graphics mode). Item 8020 is a v2 map: opening
 * it downloads and unpacks its package, and a tile provider then serves PNGs from disk. The
 * provider is read through reflection on private fields of GoogleMap and TileOverlay. Item 9010 is
 * a v1 map with a cover overlay under a tiles overlay. Its tiles load in the background, so the
 * test re-renders until the centre pixel changes.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.maps.Overlay;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.MapCoverOverlay;
import com.zenvevia.amp.lib.map.tiled.TileMapActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static com.zenvevia.amp.lib.AppProcess.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The tiled maps, drawn from the map package zoo-tiles.zip that the map server stand-in holds:
 * tiles of zoom 16 (2 x 2) and 17 (3 x 3) around the zoo, TMS rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileMapTest {
	/**
	 * Gives each test a fresh app process.
	 */
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void theTiledGpsMapDownloadsItsPackageAndStaysWithinItsTilesAndZoomLevels() throws Exception {
		Activity map = host.open(8020);
		assertTrue(map instanceof AbstractTileMapActivity);
		// One zoom-17 tile on disk proves the package was unpacked under maps/8020_zoo-tiles.
		assertTrue(new File(map.getFilesDir(), "maps/8020_zoo-tiles/17/34767/81047.png").isFile());
		GoogleMap googleMap = ((MapView) map.findViewById(R.id.map)).getMap();
		// MAP_TYPE_NONE draws no base map, so only the package tiles show.
		assertEquals(GoogleMap.MAP_TYPE_NONE, googleMap.getMapType());
		assertEquals(16f, googleMap.getCameraPosition().zoom, 0.01);

		// Google rows count from the north: TMS row 40523 of zoom 16 is row 65535 - 40523
		TileProvider tiles = tileProvider(googleMap);
		// Zoom 16 has 65536 rows, so TMS row 40523 becomes Google row 65535 − 40523 = 25012.
		Tile tile = tiles.getTile(17383, 65535 - 40523, 16);
		assertNotNull(tile);
		// Samples the centre of the 256-pixel tile.
		assertEquals(0xFFA8D5A2, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getPixel(128, 128));
		// Column 17385 lies outside the package's two zoom-16 columns, 17383 and 17384, so the
		// provider returns null.
		assertNull(tiles.getTile(17385, 65535 - 40523, 16));
		// The package has no zoom 18, so this also returns null.
		assertNull(tiles.getTile(34767, 131071 - 81047, 18));

		// Asks for zoom 12, far north of the zoo. The map keeps zoom 16 and stays near the tiles.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.0, -84.5075), 12));
		CameraPosition camera = googleMap.getCameraPosition();
		assertEquals(16f, camera.zoom, 0.01);
		assertTrue(camera.target.latitude < 39.16);
	}

	@Test
	public void theZippedTileMapDrawsTheTilesOfItsPackageOverAPlainCoverAndThoseOfTheZoomShown() throws Exception {
		Activity map = host.open(9010);
		assertTrue(map instanceof TileMapActivity);
		com.google.android.maps.MapView view = (com.google.android.maps.MapView) ((ViewGroup) map.findViewById(R.id.map_container)).getChildAt(0);
		assertEquals(16, view.getZoomLevel());
		List<Overlay> overlays = view.getOverlays();
		// Overlays draw in list order, so the tiles at index 1 paint over the cover at index 0.
		assertTrue(overlays.get(0) instanceof MapCoverOverlay);
		assertTrue(overlays.get(1) instanceof TilesOverlay);

		// the map is centred on the zoo by hand; the tiles are loaded in the background
		view.getController().setCenter(new com.google.android.maps.GeoPoint(39145250, -84507500));
		// The first render starts tile loading. waitFor then renders again until the expected
		// colour appears at the centre.
		render(view);
		AppProcess.waitFor(() -> render(view).getPixel(view.getWidth() / 2, view.getHeight() / 2) == 0xFFA8D5A2);

		// zoomed in, the tiles of zoom 17 are drawn over the base tiles
		view.getController().setZoom(17);
		// The zoom-17 tiles carry a different colour from the zoom-16 ones, so a match shows the
		// finer tiles on top.
		AppProcess.waitFor(() -> render(view).getPixel(view.getWidth() / 2, view.getHeight() / 2) == 0xFF8CC784);
	}

	/** The provider of the map's (only) tile overlay. */
	private static TileProvider tileProvider(GoogleMap map) throws Exception {
		// The map's tile overlays live in a private list. Index 0 assumes there is only one.
		Field overlays = GoogleMap.class.getDeclaredField("tileOverlays");
		overlays.setAccessible(true);
		TileOverlay overlay = ((List<TileOverlay>) overlays.get(map)).get(0);
		Field provider = TileOverlay.class.getDeclaredField("tileProvider");
		provider.setAccessible(true);
		return (TileProvider) provider.get(overlay);
	}
}

/*
 * Tests TileFactory for map id 7. factory() builds one whose delegate stores its result in info,
 * so info stays null until processing reports. The first test creates empty files in the map
 * folder, runs the processing task, and reads the zoom levels and tile ranges found from the file
 * names. The download tests start the data service through an AppHost and point the factory at a
 * missing file or a non-zip. They then wait for the toast and check that no map is installed and
 * the delegate was never called.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.app.Activity;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What TileFactory reads from an unpacked map package, and a package that can't be had.
 */
@RunWith(RobolectricTestRunner.class)
public class TileFactoryTest {
	private Activity activity;
	/**
	 * Set only by the delegate. It stays null when processing never finishes.
	 */
	private TileFactory.TileMapInfo info;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private TileFactory factory(String url) {
		// The callback hands over the result of the processing task.
		return new TileFactory(activity, new TileFactory.ProcessMapDelegate() {
			@Override
			public void finishedProcessingMap(TileFactory.TileMapInfo result) {
				info = result;
			}
		}, 7, false, url);
	}

	private static void touch(File folder, String name) throws IOException {
		File file = new File(folder, name);
		// Creates the zoom and column folders the nested names need.
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	private static String range(TileFactory.ZoomInfo zoom) {
		return "x " + zoom.getMinXTile() + ".." + zoom.getMaxXTile() + " y " + zoom.getMinYTile() + ".." + zoom.getMaxYTile();
	}

	@Test
	public void zoomLevelsAndTileRangesComeFromTheTileNamesOfThePackage() throws Exception {
		TileFactory factory = factory("http://maps.example/packages/zoo-2.zip");
		// The map id, an underscore, and the package file name without .zip.
		assertEquals("7_zoo-2", factory.getMapFolderName());
		File folder = new File(factory.getMapsFolderPath());
		// The path is built under the app's files dir and ends with a separator.
		assertEquals(new File(activity.getFilesDir(), "maps/7_zoo-2").getPath() + "/", factory.getMapsFolderPath());
		// The folder has no files yet.
		assertFalse(factory.isMapInstalled());
		// folders per zoom and column, or flat ZOOM-X-Y names; anything else is left out
		touch(folder, "15/8691/20261.png");
		touch(folder, "15/8692/20262.png");
		touch(folder, "16-17383-40523.png");
		touch(folder, "16-17384-40524.png");
		touch(folder, "16-17385-40522.png");
		// This is a text file, and legend.png has no zoom in its name, so both are skipped. That
		// leaves no zoom 17.
		touch(folder, "17/34767/readme.txt");
		touch(folder, "legend.png");
		assertTrue(factory.isMapInstalled());

		factory.createNewProcessMapTask().execute();
		// Processing runs in the background, so the test waits for the delegate.
		AppProcess.waitFor(() -> info != null);

		assertEquals(15, info.getMinZoom());
		// The max zoom is 16, because zoom 17 had no tiles.
		assertEquals(16, info.getMaxZoom());
		assertEquals(2, info.getZoomLevels().size());
		assertEquals("x 8691..8692 y 20261..20262", range(info.getZoomLevels().get(15)));
		// Each axis takes its own min and max: x runs 17383–17385 and y runs 40522–40524, across
		// all three flat names.
		assertEquals("x 17383..17385 y 40522..40524", range(info.getZoomLevels().get(16)));
	}

	@Test
	public void aPackageThatCantBeDownloadedLeavesNoMapAndSaysSo() throws Exception {
		// The path is resolved against the data service's base URL.
		downloadFails("gmaps/maps/no-such-map.zip");
	}

	@Test
	public void aPackageThatIsNotAZipLeavesNoMapAndSaysSo() throws Exception {
		// a web page where the package should be
		downloadFails("web/about.html");
	}

	private void downloadFails(String path) throws Exception {
		AppHost host = new AppHost(RuntimeEnvironment.getApplication());
		// startDataService returns the base URL the path is appended to.
		TileFactory factory = factory(host.startDataService() + path);

		factory.createNewDownloadMapTask().execute();
		AppProcess.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The service is stopped once the failure has been reported.
		host.stop();

		assertFalse(factory.isMapInstalled());
		assertEquals(activity.getString(R.string.tile_map_download_failed), ShadowToast.getTextOfLatestToast());
		// A failed download never calls the delegate.
		assertNull(info);
	}
}

package com.zenvevia.amp.lib.map.tiled;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.map.gps_map.tile.ZoomLevelTileBounds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A map's tile package: a zip file holding PNG tiles numbered as in TMS (rows counted from the
 * south), named ZOOM/X/Y.png, or ZOOM-X-Y.png when the bool use_tile_folders is false, from the
 * root of the zip. The package URL is the map path given, else the map's "mappath" or "mapurl"
 * setting. DownloadMapTask fetches the package and unpacks it into the app's files, under
 * maps/MAP_FOLDER_NAME/; ProcessMapTask then finds the zoom levels and tile ranges it holds and
 * hands them to the delegate as a TileMapInfo.
 */
public class TileFactory {

	private static final String TAG = "TileFactory";
	public static final String MAPS_FOLDER = "maps";

	public interface ProcessMapDelegate {
		void finishedProcessingMap(TileMapInfo result);
	}

	private final Activity activity;
	private final ProcessMapDelegate delegate;
	private final int mapId;
	private final boolean showProgress;
	private final String mapUrl;

	/**
	 * showProgress: show a progress dialog while a task runs. mapPath: the package URL; when empty
	 * it is read from the map's settings.
	 */
	public TileFactory(Activity activity, ProcessMapDelegate delegate, int mapId, boolean showProgress, String mapPath) {
		this.activity = activity;
		this.delegate = delegate;
		this.mapId = mapId;
		this.showProgress = showProgress;
		if (mapPath == null || mapPath.trim().length() == 0) {
			mapPath = SettingsManager.getStringSetting(mapId, "mappath", "");
			if (mapPath.trim().length() == 0) {
				mapPath = SettingsManager.getStringSetting(mapId, "mapurl", "");
			}
		}
		mapUrl = mapPath.trim();
	}

	/**
	 * The map's folder under maps/: the map id and the package's file name without ".zip", so a
	 * package under a new name is downloaded again.
	 */
	public String getMapFolderName() {
		String name = Uri.parse(mapUrl).getLastPathSegment();
		if (name == null) {
			name = "map";
		} else if (name.toLowerCase().endsWith(".zip")) {
			name = name.substring(0, name.length() - 4);
		}
		return mapId + "_" + name;
	}

	/**
	 * The full path of the map's folder, ending in "/".
	 */
	public String getMapsFolderPath() {
		return activity.getFilesDir().getAbsolutePath() + "/" + MAPS_FOLDER + "/" + getMapFolderName() + "/";
	}

	/**
	 * The folder only appears once the whole package is unpacked.
	 */
	public boolean isMapInstalled() {
		return new File(getMapsFolderPath()).isDirectory();
	}

	public ProcessMapTask createNewProcessMapTask() {
		return new ProcessMapTask();
	}

	public DownloadMapTask createNewDownloadMapTask() {
		return new DownloadMapTask();
	}

	private ProgressDialog showDialog(int messageId) {
		return showProgress ? ProgressDialog.show(activity, "", activity.getString(messageId), true) : null;
	}

	private static void dismiss(ProgressDialog dialog) {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {}
	}

	/**
	 * Downloads and unpacks the package into a side folder, renamed to the map's folder when
	 * complete, then starts a ProcessMapTask.
	 */
	public class DownloadMapTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = showDialog(R.string.tile_map_downloading);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			File target = new File(getMapsFolderPath());
			File partial = new File(target.getPath() + ".part");
			deleteAll(partial);
			partial.mkdirs();
			Log.d(TAG, "downloading " + mapUrl);
			InputStream in = new HttpAmpService(mapUrl).get();
			if (in == null) {
				return false;
			}
			boolean unpacked = false;
			ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
			try {
				byte[] buffer = new byte[8192];
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					unpacked = true;
					File file = new File(partial, entry.getName());
					if (!file.getCanonicalPath().startsWith(partial.getCanonicalPath() + File.separator)) {
						throw new IOException("entry outside the map folder: " + entry.getName());
					}
					if (entry.isDirectory()) {
						file.mkdirs();
					} else {
						file.getParentFile().mkdirs();
						OutputStream out = new FileOutputStream(file);
						try {
							for (int read; (read = zip.read(buffer)) != -1;) {
								out.write(buffer, 0, read);
							}
						} finally {
							out.close();
						}
					}
				}
				zip.close();
			} catch (IOException e) {
				Log.e(TAG, "could not unpack " + mapUrl, e);
				return false;
			} finally {
				try {
					zip.close();
				} catch (IOException e) {}
			}
			// a package that is not a zip gives no entry, and fails as a missing one does
			return unpacked && partial.renameTo(target);
		}

		@Override
		protected void onPostExecute(Boolean unpacked) {
			dismiss(dialog);
			if (unpacked) {
				createNewProcessMapTask().execute();
			} else {
				Toast.makeText(activity, R.string.tile_map_download_failed, Toast.LENGTH_SHORT).show();
			}
		}

		private void deleteAll(File file) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteAll(child);
				}
			}
			file.delete();
		}
	}

	/**
	 * Reads the zoom levels and the range of tile columns and rows of each from the unpacked
	 * files, and hands the result to the delegate.
	 */
	public class ProcessMapTask extends AsyncTask<Void, Void, TileMapInfo> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = showDialog(R.string.tile_map_processing);
		}

		@Override
		protected TileMapInfo doInBackground(Void... params) {
			// zoom -> {minX, maxX, minY, maxY}
			Map<Integer, int[]> ranges = new TreeMap<Integer, int[]>();
			readTiles(new File(getMapsFolderPath()), "", ranges);
			TreeMap<Integer, ZoomInfo> zoomLevels = new TreeMap<Integer, ZoomInfo>();
			for (Map.Entry<Integer, int[]> range : ranges.entrySet()) {
				int[] r = range.getValue();
				zoomLevels.put(range.getKey(), new ZoomInfo(new ZoomLevelTileBounds(range.getKey(), r[0], r[1], r[2], r[3], false)));
			}
			TileMapInfo info = new TileMapInfo(zoomLevels);
			Log.d(TAG, "processed map: " + info);
			return info;
		}

		@Override
		protected void onPostExecute(TileMapInfo result) {
			dismiss(dialog);
			delegate.finishedProcessingMap(result);
		}

		/**
		 * path is the folder's path below the map folder, e.g. "14/2620/".
		 */
		private void readTiles(File folder, String path, Map<Integer, int[]> ranges) {
			File[] files = folder.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				String name = path + file.getName();
				if (file.isDirectory()) {
					readTiles(file, name + "/", ranges);
				} else if (name.matches("\\d+[/-]\\d+[/-]\\d+\\.png")) {
					String[] zxy = name.substring(0, name.length() - 4).split("[/-]");
					int zoom = Integer.parseInt(zxy[0]);
					int x = Integer.parseInt(zxy[1]);
					int y = Integer.parseInt(zxy[2]);
					int[] r = ranges.get(zoom);
					if (r == null) {
						ranges.put(zoom, new int[] { x, x, y, y });
					} else {
						r[0] = Math.min(r[0], x);
						r[1] = Math.max(r[1], x);
						r[2] = Math.min(r[2], y);
						r[3] = Math.max(r[3], y);
					}
				}
			}
		}
	}

	/**
	 * The zoom levels of a processed map, with the tile ranges of each.
	 */
	public static class TileMapInfo {
		private final Map<Integer, ZoomInfo> zoomLevels;
		private final int minZoom;
		private final int maxZoom;

		public TileMapInfo(TreeMap<Integer, ZoomInfo> zoomLevels) {
			this.zoomLevels = zoomLevels;
			minZoom = zoomLevels.isEmpty() ? 0 : zoomLevels.firstKey();
			maxZoom = zoomLevels.isEmpty() ? 0 : zoomLevels.lastKey();
		}

		public int getMinZoom() {
			return minZoom;
		}

		public int getMaxZoom() {
			return maxZoom;
		}

		public Map<Integer, ZoomInfo> getZoomLevels() {
			return zoomLevels;
		}

		@Override
		public String toString() {
			return "TileMapInfo [minZoom=" + minZoom + ", maxZoom=" + maxZoom + ", zoomLevels=" + zoomLevels + "]";
		}
	}

	/**
	 * The tiles of one zoom level, as the tile overlays read them.
	 */
	public static class ZoomInfo extends ZoomLevelTileBounds {
		public ZoomInfo(ZoomLevelTileBounds bounds) {
			super(0, bounds.getMinXTile(), bounds.getMaxXTile(), bounds.getMinYTile(), bounds.getMaxYTile(), false);
		}
	}
}

package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;
import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Walking, biking and driving directions from the directions service, as a Track.
 *
 * The service's URL is the app domain setting "DirectionsServiceUrl", else the string resource
 * directions_service_url. Request:
 *
 *   GET url?origin=LAT,LON&destination=DESTINATION&mode=MODE
 *
 * with the origin in degrees, the destination URL-encoded (an address, or "LAT,LON") and MODE
 * "walking", "biking" or "driving". Answer, a JSON object:
 *
 *   {
 *     "status": "OK",                 any other status means no route was found
 *     "durationSeconds": 840,         travel time of the whole route
 *     "steps": [                      in travel order
 *       {
 *         "instructions": "Head <b>north</b> on Vine St",   may hold simple HTML
 *         "distance": "0.3 mi",       shown as given
 *         "distanceMeters": 480,
 *         "points": [[39.1400, -84.5080], [39.1425, -84.5081]]   the step's path as [lat, lon];
 *                                     the first point is where the step starts
 *       }
 *     ]
 *   }
 *
 * The Track has one TrackPoint per step, at the step's first point, holding its instructions,
 * distance string, distance in meters and path (sub-track); then a last TrackPoint without
 * instructions at the route's end, the last point of the last step.
 */
public class DirectionsService {

	private static final String TAG = "DirectionsService";
	public static final String DIRECTIONS_URL_SETTING = "DirectionsServiceUrl";

	public static final int MODE_WALKING = 1;
	public static final int MODE_BIKING = 2;
	public static final int MODE_DRIVING = 3;

	/**
	 * Told when directions that were asked for have been loaded.
	 */
	public interface DirectionsDelegate {
		void finishedLoading();
	}

	/**
	 * Loads walking directions between two locations at once (on the calling thread), then tells
	 * the delegate. Without a route the Track is empty.
	 */
	public static Track getWalkingDirections(DirectionsDelegate delegate, AmpLocation from, AmpLocation to) {
		Track track = getDirections(from, to.getLatitude() + "," + to.getLongitude(), MODE_WALKING);
		if (track == null) {
			track = new Track();
		}
		delegate.finishedLoading();
		return track;
	}

	/**
	 * The route from origin to destination for the mode (1 walking, 2 biking, 3 driving); null when
	 * the service gives none.
	 */
	public static Track getDirections(AmpLocation origin, String destination, int mode) {
		String url;
		try {
			url = getServiceUrl() + "?origin=" + origin.getLatitude() + "," + origin.getLongitude()
					+ "&destination=" + URLEncoder.encode(destination, "UTF-8") + "&mode=" + getModeName(mode);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		Log.d(TAG, "getting directions: " + url);
		String answer = FileService.getStringForInputStream(new HttpAmpService(url).get());
		if (answer == null) {
			return null;
		}
		try {
			return parseTrack(new JSONObject(answer));
		} catch (JSONException e) {
			Log.e(TAG, "could not read directions", e);
			return null;
		}
	}

	private static String getServiceUrl() {
		String url = LibraryApplication.getAppDomainSetting(DIRECTIONS_URL_SETTING);
		if (url == null || url.trim().length() == 0) {
			url = LibraryApplication.context.getString(R.string.directions_service_url);
		}
		return url.trim();
	}

	private static String getModeName(int mode) {
		if (mode == MODE_WALKING) {
			return "walking";
		} else if (mode == MODE_BIKING) {
			return "biking";
		}
		return "driving";
	}

	private static Track parseTrack(JSONObject answer) throws JSONException {
		if (!"OK".equals(answer.optString("status"))) {
			Log.d(TAG, "no route: " + answer.optString("status"));
			return null;
		}
		JSONArray steps = answer.getJSONArray("steps");
		if (steps.length() == 0) {
			return null;
		}
		Track track = new Track();
		track.setDurationSeconds(answer.optInt("durationSeconds"));
		GeoPoint end = null;
		for (int i = 0; i < steps.length(); i++) {
			JSONObject step = steps.getJSONObject(i);
			JSONArray points = step.getJSONArray("points");
			List<GeoPoint> path = new ArrayList<GeoPoint>();
			for (int j = 0; j < points.length(); j++) {
				JSONArray point = points.getJSONArray(j);
				path.add(new GeoPoint((int) (point.getDouble(0) * 1E6), (int) (point.getDouble(1) * 1E6)));
			}
			TrackPoint trackPoint = new TrackPoint(path.get(0), new Date(), 0, 0, step.optDouble("distanceMeters", 0), 0);
			trackPoint.setInstructions(step.optString("instructions"));
			trackPoint.setDistanceString(step.optString("distance"));
			trackPoint.addSubTrack(path);
			track.addNewPoint(trackPoint);
			end = path.get(path.size() - 1);
		}
		track.addPoint(new TrackPoint(end));
		return track;
	}

	/**
	 * Loads directions from origin to destination in the background; execute(mode) with 1
	 * walking, 2 biking or 3 driving. A progress dialog shows meanwhile. The delegate gets the
	 * Track, or null when there is no route.
	 */
	public static class GetDirectionsTask extends AsyncTask<Integer, Void, Track> {

		public interface DirectionsLoadedDelegate {
			void directionsLoaded(Track directions);
		}

		private final DirectionsLoadedDelegate delegate;
		private final AmpLocation origin;
		private final String destination;
		private final Activity activity;
		private ProgressDialog dialog;

		public GetDirectionsTask(DirectionsLoadedDelegate delegate, AmpLocation origin, String destination, Activity activity) {
			this.delegate = delegate;
			this.origin = origin;
			this.destination = destination;
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(activity, "", activity.getString(R.string.directions_loading), true);
		}

		@Override
		protected Track doInBackground(Integer... modes) {
			return getDirections(origin, destination, modes[0]);
		}

		@Override
		protected void onPostExecute(Track directions) {
			try {
				dialog.dismiss();
			} catch (Exception e) {}
			if (directions == null) {
				Toast.makeText(activity, R.string.directions_unavailable, Toast.LENGTH_SHORT).show();
			}
			delegate.directionsLoaded(directions);
		}
	}
}

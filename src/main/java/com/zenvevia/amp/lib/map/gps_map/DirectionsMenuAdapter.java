package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;

import java.util.List;

/**
 * The turn-by-turn list of a Track: a first row naming the travel mode and the origin, then one
 * row per track point with its instructions and distance. The track's arrival point, which has no
 * instructions, shows the destination.
 */
public class DirectionsMenuAdapter extends BaseAdapter {

	private static final String TAG = "DirectionsMenuAdapter";
	private final LayoutInflater inflater;
	private final List<TrackPoint> points;
	private final String header;
	private final String destination;

	/**
	 * mode: 1 walking, 2 biking, 3 driving.
	 */
	public DirectionsMenuAdapter(Activity activity, Track track, String origin, String destination, int mode) {
		inflater = LayoutInflater.from(activity);
		points = track.getPoints();
		this.destination = destination;
		int headerId = R.string.directions_driving_from;
		if (mode == DirectionsService.MODE_WALKING) {
			headerId = R.string.directions_walking_from;
		} else if (mode == DirectionsService.MODE_BIKING) {
			headerId = R.string.directions_biking_from;
		}
		header = activity.getString(headerId, origin);
	}

	@Override
	public int getCount() {
		return points.size() + 1;
	}

	/**
	 * The TrackPoint of the row, null for the first row.
	 */
	@Override
	public Object getItem(int position) {
		return position == 0 ? null : points.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(android.R.id.text1);
		TextView distance = (TextView) convertView.findViewById(android.R.id.text2);
		if (position == 0) {
			text.setText(header);
			distance.setText("");
		} else {
			TrackPoint point = points.get(position - 1);
			if (point.getInstructions() != null) {
				text.setText(Html.fromHtml(point.getInstructions()));
			} else {
				text.setText(destination);
			}
			distance.setText(point.getDistanceString() != null ? point.getDistanceString() : "");
		}
		return convertView;
	}
}

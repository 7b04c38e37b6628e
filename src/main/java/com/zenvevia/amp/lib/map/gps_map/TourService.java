package com.zenvevia.amp.lib.map.gps_map;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.track.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * The tour shown on the map: its stops in order, the directions of each leg (stop i to stop
 * i + 1) and the current position. The index is the current stop; -1 means the tour is at its
 * starting screen, before the first leg.
 */
public class TourService {

	private static final String TAG = "TourService";

	private static List<AmpLocation> tourLocations = new ArrayList<AmpLocation>();
	private static List<Track> legDirections = new ArrayList<Track>();
	private static int indexInTour = -1;
	private static int directionType = -1;

	public static void setDirectionType(int type) {
		directionType = type;
	}

	/**
	 * 1 walking, 2 biking, 3 driving; -1 when the tour has no directions.
	 */
	public static int getDirectionType() {
		return directionType;
	}

	/**
	 * Forgets the stops and directions and goes back to the starting screen.
	 */
	public static void restartTour() {
		tourLocations = new ArrayList<AmpLocation>();
		legDirections = new ArrayList<Track>();
		indexInTour = -1;
	}

	public static void addTourLocation(AmpLocation location) {
		tourLocations.add(location);
	}

	/**
	 * Loads the directions of every leg in the background, unless the tour has no direction type,
	 * then tells the delegate on the UI thread.
	 */
	public static void setupTour(final DirectionsService.DirectionsDelegate delegate) {
		final List<AmpLocation> stops = new ArrayList<AmpLocation>(tourLocations);
		final int mode = directionType;
		new AsyncTask<Void, Void, List<Track>>() {
			@Override
			protected List<Track> doInBackground(Void... params) {
				List<Track> legs = new ArrayList<Track>();
				if (mode != -1) {
					for (int i = 0; i + 1 < stops.size(); i++) {
						AmpLocation to = stops.get(i + 1);
						legs.add(DirectionsService.getDirections(stops.get(i), to.getLatitude() + "," + to.getLongitude(), mode));
					}
				}
				return legs;
			}

			@Override
			protected void onPostExecute(List<Track> legs) {
				Log.d(TAG, "loaded directions of " + legs.size() + " legs");
				legDirections = legs;
				delegate.finishedLoading();
			}
		}.execute();
	}

	/**
	 * The first stop, null for a tour without stops.
	 */
	public static AmpLocation getTourStart() {
		return getTourLocation(0);
	}

	public static void setIndexInTour(int index) {
		indexInTour = index;
	}

	public static int getIndexInTour() {
		return indexInTour;
	}

	public static void incrementIndexInTour() {
		indexInTour++;
	}

	public static void decrementIndexInTour() {
		indexInTour--;
	}

	public static AmpLocation getCurrentTourLocation() {
		return getTourLocation(indexInTour);
	}

	public static AmpLocation getNextTourLocation() {
		return getTourLocation(indexInTour + 1);
	}

	public static AmpLocation getPreviousTourLocation() {
		return getTourLocation(indexInTour - 1);
	}

	/**
	 * The directions from the current stop to the next, null when they are not loaded or there is
	 * no such leg.
	 */
	public static Track getCurrentDirections() {
		if (indexInTour >= 0 && indexInTour < legDirections.size()) {
			return legDirections.get(indexInTour);
		}
		return null;
	}

	/**
	 * True when the current leg ends at the last stop.
	 */
	public static boolean isLastDirection() {
		return indexInTour + 2 >= tourLocations.size();
	}

	private static AmpLocation getTourLocation(int index) {
		if (index >= 0 && index < tourLocations.size()) {
			return tourLocations.get(index);
		}
		return null;
	}
}

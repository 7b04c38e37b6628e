package com.zenvevia.amp.lib.map.gps_map.parking;

import android.os.AsyncTask;
import android.os.Bundle;

import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.GpsMapFragment;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The GPS map of the advanced parking map: a tapped lot pin shows the lot's state from the
 * parking service in the pin's info view, which opens the lot's page with it.
 */
public class AdvancedParkingMapFragment extends GpsMapFragment {
	@Inject
	private ParkingService parkingService;

	/**
	 * Every lot of the parking update by item id; empty until the update arrives.
	 */
	private Map<Integer, ParkingLot> allLots = new HashMap<Integer, ParkingLot>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ParkingUpdateTask().execute();
	}

	@Override
	public void plotLocations(List<AmpLocation> locations, LocationsOverlay overlay) {
		super.plotLocations(locations, overlay != null ? overlay : new LotsOverlay());
	}

	/**
	 * The lot pins; a selected lot's info view shows the lot's state.
	 */
	private class LotsOverlay extends LocationsOverlay {
		LotsOverlay() {
			super(canShowDirections, getResources().getDrawable(LOCATION_DRAWABLE), AdvancedParkingMapFragment.this);
		}

		@Override
		public void markSelected(LocationItem item, GPSMapView map) {
			super.markSelected(item, map);
			ParkingService.showParkingInfo(infoView, infoTextView, allLots.get(item.getId()),
					LocationInfoManager.getLocationForItem(item.getId()), AdvancedParkingMapFragment.this);
		}
	}

	/**
	 * Fetches the lot states off the UI thread. A null answer (not in connected mode) keeps no lots.
	 */
	private class ParkingUpdateTask extends AsyncTask<Void, Void, HashMap<Integer, ParkingLot>> {
		@Override
		protected HashMap<Integer, ParkingLot> doInBackground(Void... params) {
			return parkingService.getParkingUpdate(getActivity());
		}

		@Override
		protected void onPostExecute(HashMap<Integer, ParkingLot> lots) {
			if (lots != null) {
				allLots = lots;
			}
		}
	}
}

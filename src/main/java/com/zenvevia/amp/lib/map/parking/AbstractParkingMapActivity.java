package com.zenvevia.amp.lib.map.parking;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.map.AmpMapActivity;
import com.zenvevia.amp.lib.map.AmpMapView;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingLot;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingButtonInfo;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingDetails;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Image map of parking lots with their occupancy. It opens as the plain image map; once the
 * parking service has answered, a ParkingMapView with the lots' "NN%" or "FULL" labels takes its
 * place. Subclasses give the lot label positions and tap areas of their map picture.
 */
public abstract class AbstractParkingMapActivity extends AmpMapActivity {
	private static final String TAG = "AbstractParkingMapActivity";

	/**
	 * Every lot of the last update by item id; empty until the update arrives. ParkingMapView looks
	 * a tapped lot up here.
	 */
	public Map<Integer, ParkingLot> allLots = new HashMap<Integer, ParkingLot>();

	@Inject
	private ParkingService parkingService;

	/**
	 * Label position and colour of each lot on this map picture, by lot item id.
	 */
	protected abstract Map<Integer, ParkingDetails> getParkingInfo();

	/**
	 * Tap areas of the lots on this map picture.
	 */
	protected abstract ArrayList<ParkingButtonInfo> getParkingButtons();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ParkingUpdateTask().execute();
	}

	/**
	 * Replaces the map view with a ParkingMapView that labels the open lots counted in percent.
	 * The new view keeps the corners, picture, pan, zoom and markers of the old one.
	 */
	private void showLots() {
		List<ParkingLot> lots = new ArrayList<ParkingLot>();
		for (ParkingLot lot : allLots.values()) {
			if (ParkingService.PERCENT_TYPE.equalsIgnoreCase(lot.getType()) && !ParkingService.isDisabled(lot)) {
				lots.add(lot);
			}
		}
		Log.d(TAG, "labelling " + lots.size() + " of " + allLots.size() + " lots");

		AmpMapView oldView = mapView;
		ParkingMapView parkingView = new ParkingMapView(this, lots, getParkingInfo(), getParkingButtons(),
				oldView.getCorner1Location(), oldView.ref1Pxl, oldView.getCorner2Location(), oldView.ref2Pxl,
				getIntent().getBooleanExtra("isLocationAware", false), useLookupTable);
		parkingView.takeOver(oldView);
		removeMapView();
		mapView = parkingView;
		addMapToLayout(parkingView);
	}

	/**
	 * Fetches the lot states off the UI thread. A null answer (not in connected mode) or an empty
	 * one (no answer) leaves the plain map.
	 */
	private class ParkingUpdateTask extends AsyncTask<Void, Void, HashMap<Integer, ParkingLot>> {
		@Override
		protected HashMap<Integer, ParkingLot> doInBackground(Void... params) {
			return parkingService.getParkingUpdate(AbstractParkingMapActivity.this);
		}

		@Override
		protected void onPostExecute(HashMap<Integer, ParkingLot> lots) {
			if (lots == null || lots.isEmpty() || isFinishing()) {
				Log.d(TAG, "no parking update");
				return;
			}
			allLots = lots;
			showLots();
		}
	}
}

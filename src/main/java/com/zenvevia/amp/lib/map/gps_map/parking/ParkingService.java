/*
 * Supplies parking-lot data and overlay behaviour for the GPS map fragments. Static tables key
 * each lot item id to a marker position (ParkingDetails) and to clickable rectangles
 * (ParkingButtonInfo) for three map layouts. getParkingUpdate builds the service address through
 * getParkingUrl, downloads JSON only in connected mode, parses it in two stages and hands the lot
 * array to parseLots, which keys ParkingLot objects by item id. showParkingInfo writes a lot's
 * name and state into an overlay text view, clears the fragment's location-overlay listeners, then
 * installs a click handler that opens the lot's item page. hostProvider must be injected before
 * the first getParkingUrl call.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.AbstractGpsMapFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class ParkingService {
	public final static String TAG="ParkingService";
	public static final String NO_TYPE = "none";
	public static final String BOOL_TYPE = "boolean";
	public static final String PERCENT_TYPE = "percentage";
	/**
	 * Static, so it is shared by every ParkingService instance; it is filled on the first
	 * getParkingUrl call and reused after that, so a later change of host is not picked up.
	 */
	public static String parkingUrl;
	
	/**
	 * Maps key the lot item id to its ParkingDetails; each is wrapped unmodifiable once its static
	 * block finishes.
	 */
	public static final Map<Integer, ParkingDetails> ON_SITE_INFO;
	public static final Map<Integer, ParkingDetails> ON_SITE_INFO_WITHOUT_GREEN;
	public static final Map<Integer, ParkingDetails> EXPRESS_INFO;
	/**
	 * Unlike the maps, these lists are plain ArrayLists, so any change a caller makes is seen by
	 * every later reader.
	 */
	public static final ArrayList<ParkingButtonInfo> ONSITE_BUTTON_INFO;
	public static final ArrayList<ParkingButtonInfo> ONSITE_BUTTON_INFO_WITHOUT_GREEN;
	public static final ArrayList<ParkingButtonInfo> EXPRESS_BUTTON_INFO;
	
	/* Lot detail positions for the on-site map */
	static {
	    Map<Integer, ParkingDetails> AMap = new HashMap<Integer, ParkingDetails>();
	    // All entries share the same opaque black colour; only the x/y positions differ, stepping
	    // 80 apart in y from 110 to 510.
	    AMap.put(27311, new ParkingDetails(27311, Color.parseColor("#FF000000"), 50, 110));
	    AMap.put(27647, new ParkingDetails(27647, Color.parseColor("#FF000000"), 50, 190));
	    AMap.put(27312, new ParkingDetails(27312, Color.parseColor("#FF000000"), 50, 270));
	    AMap.put(28123, new ParkingDetails(28123, Color.parseColor("#FF000000"), 50, 350));
	    AMap.put(27309, new ParkingDetails(27309, Color.parseColor("#FF000000"), 50, 430));
	    AMap.put(34470, new ParkingDetails(34470, Color.parseColor("#FF000000"), 50, 510));
	    ON_SITE_INFO = Collections.unmodifiableMap(AMap);
	}

	/* Lot detail positions for the on-site map without the green variant */
	static {
	    Map<Integer, ParkingDetails> AMap = new HashMap<Integer, ParkingDetails>();
	    AMap.put(27311, new ParkingDetails(27311, Color.parseColor("#FF000000"), 40, 200));
	    AMap.put(27647, new ParkingDetails(27647, Color.parseColor("#FF000000"), 40, 250));
	    AMap.put(27312, new ParkingDetails(27312, Color.parseColor("#FF000000"), 40, 280));
	    ON_SITE_INFO_WITHOUT_GREEN = Collections.unmodifiableMap(AMap);
	}
	
	/* Lot detail positions for the express map */
	static {
		Map<Integer, ParkingDetails> AMap = new HashMap<Integer, ParkingDetails>();
		AMap.put(27317, new ParkingDetails(27317, Color.parseColor("#FF000000"), 210,150));
	    AMap.put(27647, new ParkingDetails(27647, Color.parseColor("#FF000000"), 290, 186));
	    AMap.put(27316, new ParkingDetails(27316, Color.parseColor("#FF000000"), 275, 222));
	    AMap.put(27318, new ParkingDetails(27318, Color.parseColor("#FF000000"), 300, 258));
	    AMap.put(27319, new ParkingDetails(27319, Color.parseColor("#FF000000"), 250, 294));

	    EXPRESS_INFO = Collections.unmodifiableMap(AMap);
	}
	
	/* Clickable button areas for the on-site map */
	static {
		ArrayList<ParkingButtonInfo> AList = new ArrayList<ParkingButtonInfo>();
	    // Arguments are item id, top-left x, top-left y, width and height; this first rectangle
	    // spans x 20–160 and y 57–127.
	    AList.add(new ParkingButtonInfo(27311, 20, 57, 140, 70));
	    AList.add(new ParkingButtonInfo(27647, 20, 135, 140, 70));
	    AList.add(new ParkingButtonInfo(27312, 20, 217, 140, 70));
	    AList.add(new ParkingButtonInfo(28123, 20, 297, 140, 70));
	    AList.add(new ParkingButtonInfo(27309, 20, 380, 140, 70));
	    AList.add(new ParkingButtonInfo(34470, 20, 459, 140, 70));
	    
	    // An id can own more than one rectangle, so a hit test may match either entry and yields
	    // the same lot.
	    AList.add(new ParkingButtonInfo(28123, 351, 625, 110, 115));
	    
	    // Second rectangles for the remaining ids, at scattered positions and sizes.
	    AList.add(new ParkingButtonInfo(27647, 540, 125, 180, 165));
	    AList.add(new ParkingButtonInfo(27311, 200, 463, 165, 158));
	    AList.add(new ParkingButtonInfo(27312, 460, 875, 300, 225));
	    AList.add(new ParkingButtonInfo(27309, 465, 690, 191, 182));
	    AList.add(new ParkingButtonInfo(34470, 459, 450, 120, 135));

	    ONSITE_BUTTON_INFO = AList;
	}
	
	/* Clickable button areas for the on-site map without the green variant */
		static {
			ArrayList<ParkingButtonInfo> AList = new ArrayList<ParkingButtonInfo>();
		    AList.add(new ParkingButtonInfo(27311, 30, 175, 170, 95));
		    AList.add(new ParkingButtonInfo(27647, 30, 297, 170, 95));
		    AList.add(new ParkingButtonInfo(27312, 30, 365, 170, 95));
		    
		    AList.add(new ParkingButtonInfo(27647, 540, 125, 180, 165));
		    AList.add(new ParkingButtonInfo(27311, 200, 463, 165, 158));
		    AList.add(new ParkingButtonInfo(27312, 460, 875, 300, 225));

		    ONSITE_BUTTON_INFO_WITHOUT_GREEN = AList;
		}
	
	/* Clickable button areas for the express map */
	static {
		ArrayList<ParkingButtonInfo> AList = new ArrayList<ParkingButtonInfo>();
	    // Five 110 by 34 rectangles spaced 36 apart in y, followed by five 30 by 30 rectangles
	    // carrying the same five ids.
	    AList.add(new ParkingButtonInfo(27317, 270, 122, 110, 34));
	    AList.add(new ParkingButtonInfo(27647, 350, 158, 110, 34));
	    AList.add(new ParkingButtonInfo(27316, 340, 194, 110, 34));
	    
	    AList.add(new ParkingButtonInfo(27318, 360, 230, 110, 34));
	    AList.add(new ParkingButtonInfo(27319, 315, 266, 110, 34));
	    
	    AList.add(new ParkingButtonInfo(27317, 258, 488, 30, 30));
	    AList.add(new ParkingButtonInfo(27647, 322, 588, 30, 30));
	    AList.add(new ParkingButtonInfo(27316, 274, 618, 30, 30));
	    AList.add(new ParkingButtonInfo(27318, 266, 648, 30, 30));
	    AList.add(new ParkingButtonInfo(27319, 318, 674, 30, 30));
		
	    EXPRESS_BUTTON_INFO = AList;
	}
	
	/**
	 * A percentFull of -1 marks a lot as closed; showParkingInfo shows "Closed" for either lot
	 * type when it is set.
	 */
	public static boolean isDisabled(ParkingLot lot) {
		return lot.getPercentFull() == -1;
	}
	
	/*Lot info will be shown in textView overlaid on top of the map. When it is touched, the lot info page will come up*/
	public static void showParkingInfo(final LinearLayout infoView, final TextView infoTextView, final ParkingLot lot, final AmpLocation parkingLocation, 
			final Fragment fragment) {
		// Final because the click listener below captures it; every branch assigns it exactly
		// once.
		final String capacityText;
		if(lot != null){
			// parkingLocation must be non-null here and again in the click handler, even when lot
			// is null.
			Log.d(TAG, "touched lot name:" + parkingLocation.getName());
			StringBuilder thisName = new StringBuilder();
			thisName.append("<b>" + parkingLocation.getName() + "</b>");
			if(lot.getType()!= null){
				// Boolean lots show "Open" or "Closed", and the same word becomes the capacity
				// text.
				if(lot.getType().equalsIgnoreCase(BOOL_TYPE)){
					String state = "Open";
					if(isDisabled(lot))
						state = "Closed";
					thisName.append("<br/>" + state);
					capacityText=state;
				}
				else if(lot.getType().equalsIgnoreCase(PERCENT_TYPE)){
					// For percentFull 72 the view shows "72% Full" and capacityText is "72"; for
					// -1 both become "Closed".
					String state = lot.getPercentFull() + "% Full";
					if(isDisabled(lot)){
						state = "Closed";
						capacityText=state;
					}else{
						capacityText=lot.getPercentFull() + "";
					}
					thisName.append("<br/>" + state);
					
				}
				else{
					// Any other type, such as NO_TYPE, adds no second line and sends no capacity
					// extra.
					capacityText=null;
				}
			}else{
				capacityText=null;
			}
			// Html.fromHtml renders the bold name and line break; the name goes in unescaped, so
			// markup characters in it are interpreted.
			infoTextView.setText(Html.fromHtml(thisName.toString()));
			infoTextView.setGravity(Gravity.CENTER);
			infoTextView.setTextSize(14);
		}else{
			// With no lot the text view keeps whatever it showed before, yet it is still made
			// visible and its listener is replaced.
			capacityText=null;
		}
		infoView.setVisibility(View.VISIBLE);
		// Requires fragment to be an AbstractGpsMapFragment, because resetOtherListeners casts it.
		resetOtherListeners(fragment);
		
		infoTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//based on the ID for this parking lot
				
				int id = parkingLocation.getItemId();
				Log.d(TAG, "Item id is " + id);
				// An item id of 0 means there is no page to open, so the tap is ignored.
				if (id != 0) {
					Log.d(TAG, "Logging touch of " + parkingLocation.getName() + " to Flurry.");
					FlurryManager.selectParkingLot(parkingLocation.getName());
					Intent intent = Factory.getNavigationManager().getIntentForItem(fragment.getActivity(), id);
					
					if(capacityText!=null){
						Log.d(TAG, "setting capacity String:" + capacityText);
						// The extra carries either a bare percentage such as "72" or the word
						// "Open" or "Closed".
						intent.putExtra("parkingPercentFull", capacityText);
					}else{
						Log.d(TAG, "No capacity string");
					}
					fragment.startActivity(intent);
				}
				
			}
		});
	}
	
	/*When one item listener is attached, go ahead and reset locationOverlay listeners so only one thing at a time */
	private static void resetOtherListeners(Fragment fragment){
		Log.d(TAG, "should be resetting LocationOverlay listeners");
		// Throws ClassCastException for any other Fragment type.
		AbstractGpsMapFragment fragAbtGpsMap = (AbstractGpsMapFragment)fragment;
		if(fragAbtGpsMap.getLocationsOverlay() != null){
			fragAbtGpsMap.getLocationsOverlay().resetInfoListeners();
		}
	}
	
	@Inject 
	private HostProvider hostProvider;
	
	public String getParkingUrl(Context context){
		// Produces dataServiceUrl + "Content.svc/app/" + appDomainId +
		// "/appdomainsetting/parkinginfo" and caches it in the static field.
		if(parkingUrl==null){
			String url = hostProvider.getDataServiceUrl() + "Content.svc/app/"+ AppDomain.getAppDomainID();
			url += "/appdomainsetting/parkinginfo";
			parkingUrl=url;
		}
		Log.d(TAG, "Parking service is " + parkingUrl);
		return parkingUrl;
	}
	/*
	 * Fetches current lot info from the parking service; returns null when not in connected mode
	 */
	public HashMap<Integer, ParkingLot> getParkingUpdate(Context context){
		// Three outcomes: null when not connected, an empty map when the download or the outer
		// parse fails, and the parsed lots otherwise.
		ConnectionModeService connectModeServ = new ConnectionModeService();
		if(connectModeServ.isConnectedMode()){
			HttpAmpService httpService = new HttpAmpService(getParkingUrl(context));
			JsonReader reader = null;
			try {
				// On a connect timeout reader stays null, which leads to the empty-map return
				// below.
				reader = httpService.getReader();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
			GsonBuilder builder = new GsonBuilder();
			Gson gson = builder.create();
			ParkingObjectTO to = null;
			if (reader != null) {
				try {
					// A Gson parse exception is not caught here; the finally block still closes
					// the reader before it propagates.
					to = gson.fromJson(reader, ParkingObjectTO.class);
				} finally {
					try {
						reader.close();
					} catch (IOException e) {
						Log.e(TAG, "could not close lots", e);
					}
				}
			}
			if(to==null){
				Log.d(TAG, "error retrieving lots");
				return new HashMap<Integer, ParkingLot>();
			}
			// The lotInfo payload is parsed a second time into the lot array; if that gives null
			// the method falls through and returns null, not an empty map.
			ParkingArrayTO parkObjTo = gson.fromJson(to.getLotInfo(), ParkingArrayTO.class);
			if(parkObjTo != null){
				return parseLots(parkObjTo);
			}
			Log.d(TAG, "error retrieving lots");
		}
		return null;
	}
	/*given a target object, it creates a HashMap of ParkingLot objects from it.*/
	public static HashMap<Integer, ParkingLot> parseLots(ParkingArrayTO targetObject){
		HashMap<Integer, ParkingLot> map = new HashMap<Integer, ParkingLot>();
		for(ParkingLotTO lotTo:targetObject.getParkingLots()){
			ParkingLot lot = new ParkingLot(lotTo);
			map.put(lot.getItemId(), lot);
		}
		return map;
	}

	/**
	 * Holds a marker's colour and x/y position for one lot; percentFull is not set by the
	 * constructor and stays 0 until setPercentFull is called.
	 */
	public static class ParkingDetails {
		private int parkingId;
		private int parkingColor;
		private int parkingXVal;
		private int parkingYVal;
		private int percentFull;

		// Constructor
		public ParkingDetails(int parkingId, int parkingColor, int parkingXVal, int parkingYVal) {
			this.parkingId = parkingId;
			this.parkingColor = parkingColor;
			this.parkingXVal = parkingXVal;
			this.parkingYVal = parkingYVal;
		}

		// Getters & Setters
		public int getParkingId() {
			return parkingId;
		}

		public void setParkingId(int parkingId) {
			this.parkingId = parkingId;
		}

		public int getParkingColor() {
			return parkingColor;
		}

		public void setParkingColor(int parkingColor) {
			this.parkingColor = parkingColor;
		}

		public int getParkingXVal() {
			return parkingXVal;
		}

		public void setParkingXVal(int parkingXVal) {
			this.parkingXVal = parkingXVal;
		}

		public int getParkingYVal() {
			return parkingYVal;
		}

		public void setParkingYVal(int parkingYVal) {
			this.parkingYVal = parkingYVal;
		}
		
		public void setPercentFull(int percentFull){
			this.percentFull=percentFull;
		}
		public int getPercentFull(){
			return percentFull;
		}
	}
	
	/**
	 * A clickable rectangle given by its top-left corner and size, so its right edge is topLeftX +
	 * width, e.g. 20 + 140 = 160.
	 */
	public static class ParkingButtonInfo {
		int itemId;
		int topLeftX;
		int topLeftY;
		int width;
		int height;
		public ParkingButtonInfo(int itemId, int topLeftX, int topLeftY, int width, int height) {
			this.itemId = itemId;
			this.topLeftX = topLeftX;
			this.topLeftY = topLeftY;
			this.width = width;
			this.height = height;
		}

		public int getItemId() {
			return itemId;
		}

		public void setItemId(int itemId) {
			this.itemId = itemId;
		}

		public int getTopLeftX() {
			return topLeftX;
		}

		public void setTopLeftX(int topLeftX) {
			this.topLeftX = topLeftX;
		}

		public int getTopLeftY() {
			return topLeftY;
		}

		public void setTopLeftY(int topLeftY) {
			this.topLeftY = topLeftY;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}
		
		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}
	}
}

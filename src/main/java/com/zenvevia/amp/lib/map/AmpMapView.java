package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Image map whose picture is tied to the earth by two reference points: corner 1 lies at bitmap
 * pixel ref1Pxl and corner 2 at ref2Pxl, and positions in between are placed linearly. Over the
 * picture it draws the walking tour, the shown slider categories, landmarks, my spot, friends and
 * the own position with its accuracy and compass bearing.
 *
 * The picture is north-up (x follows longitude, y latitude) unless the string resource
 * ang_offset_deg turns it by a quarter turn (90, 270), when x follows latitude and y longitude.
 * On a Cartesian map the map's own places (landmarks, tour stops, slider locations) are given in
 * bitmap pixels, x as latitude and y as longitude; GPS positions still go through the corners.
 */
public class AmpMapView extends AbstractMapView {
	private static final String TAG = "AmpMapView";

	private static final int LABEL_TEXT_SIZE = 22;
	private static final int STOP_RADIUS = 14;
	private static final int MY_LOCATION_RADIUS = 9;
	private static final int BEARING_LENGTH = 36;

	private AmpLocation corner1Location;
	private AmpLocation corner2Location;
	private boolean locationAware;
	private boolean cartesianMap;
	private boolean swapAxes;
	private SliderMenuMap sliderMenuMap;

	private AmpLocation currentLocation;
	private float currentAccuracy;
	private float currentBearing;
	private AmpLocation mySpot;
	private List<AmpLocation> landmarks = new CopyOnWriteArrayList<AmpLocation>();
	// Friends are replaced from the activity's timer thread while onDraw reads them.
	private List<AmpLocation> friends = new CopyOnWriteArrayList<AmpLocation>();
	private List<AmpLocation> tourStops = new ArrayList<AmpLocation>();
	private Map<Integer, LocationInfoManager.SliderItem> visibleSliderItems =
			new LinkedHashMap<Integer, LocationInfoManager.SliderItem>();

	private Drawable landmarkMarker;
	private Drawable friendMarker;
	private Drawable mySpotMarker;
	private Paint labelPaint;
	private Paint tourPaint;
	private Paint stopPaint;
	private Paint stopTextPaint;
	private Paint myLocationPaint;
	private Paint accuracyPaint;

	public AmpMapView(Context context, Activity activity, AmpLocation corner1, MyPoint ref1Pxl,
			AmpLocation corner2, MyPoint ref2Pxl, boolean locAware, boolean useLookupTable) {
		this(context, activity, corner1, ref1Pxl, corner2, ref2Pxl, locAware, useLookupTable, null);
	}

	public AmpMapView(Context context, Activity activity, AmpLocation corner1, MyPoint ref1Pxl,
			AmpLocation corner2, MyPoint ref2Pxl, boolean locAware, boolean useLookupTable, SliderMenuMap map) {
		super(context);
		mAct = activity;
		this.corner1Location = corner1;
		this.corner2Location = corner2;
		this.ref1Pxl = ref1Pxl;
		this.ref2Pxl = ref2Pxl;
		this.locationAware = locAware;
		this.sliderMenuMap = map;
		Log.d(TAG, "corners " + corner1.getLatitude() + "," + corner1.getLongitude() + " and "
				+ corner2.getLatitude() + "," + corner2.getLongitude() + " location aware:" + locAware
				+ " lookup table:" + useLookupTable);

		int angOffsetId = AppDomain.getResID(context, "ang_offset_deg");
		if (angOffsetId != 0) {
			swapAxes = Double.parseDouble(context.getResources().getString(angOffsetId)) % 180 != 0;
		}

		landmarkMarker = context.getResources().getDrawable(R.drawable.gps_location_pin);
		friendMarker = context.getResources().getDrawable(R.drawable.com_green_dot);
		mySpotMarker = context.getResources().getDrawable(R.drawable.carspot);

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.BLACK);
		labelPaint.setTextSize(LABEL_TEXT_SIZE);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setShadowLayer(3, 0, 0, Color.WHITE);

		tourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tourPaint.setColor(Color.rgb(0xD8, 0x6A, 0x00));
		tourPaint.setStyle(Paint.Style.STROKE);
		tourPaint.setStrokeWidth(5);

		stopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		stopPaint.setColor(Color.rgb(0xD8, 0x6A, 0x00));

		stopTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		stopTextPaint.setColor(Color.WHITE);
		stopTextPaint.setTextSize(STOP_RADIUS * 1.4f);
		stopTextPaint.setTextAlign(Paint.Align.CENTER);

		myLocationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		myLocationPaint.setColor(Color.rgb(0x1E, 0x64, 0xDC));

		accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		accuracyPaint.setColor(Color.argb(0x40, 0x1E, 0x64, 0xDC));
	}

	public void setCartesianMap(boolean cartesianMap) {
		this.cartesianMap = cartesianMap;
	}

	public AmpLocation getCorner1Location() {
		return corner1Location;
	}

	public AmpLocation getCorner2Location() {
		return corner2Location;
	}

	/**
	 * The stops are drawn in list order, joined by a line; items without a location are left out.
	 */
	public void setTourLocations(List<Item> tourItems) {
		tourStops.clear();
		for (Item item : tourItems) {
			AmpLocation loc = LocationInfoManager.getLocationForItem(item.getId());
			if (loc != null) {
				tourStops.add(loc);
			}
		}
		Log.d(TAG, "tour has " + tourStops.size() + " stops with a location");
		postInvalidate();
	}

	public void removeAllLandmarks() {
		landmarks.clear();
		postInvalidate();
	}

	public void addLandmark(AmpLocation location, String name) {
		landmarks.add(named(location, name));
		postInvalidate();
	}

	public void removeAllFriends() {
		friends.clear();
	}

	public void addFriend(AmpLocation location, String name) {
		friends.add(named(location, name));
	}

	private AmpLocation named(AmpLocation location, String name) {
		AmpLocation copy = new AmpLocation(location.getLatitude(), location.getLongitude());
		copy.setName(name);
		return copy;
	}

	/**
	 * @param accuracy radius of the fix in metres, drawn as a pale circle
	 */
	public void updateCurrentLocation(AmpLocation location, float accuracy) {
		currentLocation = location;
		currentAccuracy = accuracy;
		postInvalidate();
	}

	/**
	 * @param bearing compass heading in degrees clockwise from north
	 */
	public void updateCurrentBearing(float bearing) {
		currentBearing = bearing;
		postInvalidate();
	}

	public void drawMySpot(AmpLocation location) {
		mySpot = location;
		postInvalidate();
	}

	/**
	 * True when the position lies between the two corners.
	 */
	public boolean locationIsOnMap(AmpLocation location) {
		if (location == null) {
			return false;
		}
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		return lat >= Math.min(corner1Location.getLatitude(), corner2Location.getLatitude())
				&& lat <= Math.max(corner1Location.getLatitude(), corner2Location.getLatitude())
				&& lon >= Math.min(corner1Location.getLongitude(), corner2Location.getLongitude())
				&& lon <= Math.max(corner1Location.getLongitude(), corner2Location.getLongitude());
	}

	/**
	 * Shows the locations of the slider item with that id, if the slider menu has it.
	 */
	public void addVisibleSliderItem(int sliderItemId) {
		if (sliderMenuMap == null || sliderMenuMap.getSliderItems() == null) {
			return;
		}
		for (LocationInfoManager.SliderItem item : sliderMenuMap.getSliderItems()) {
			if (item.getId() == sliderItemId) {
				visibleSliderItems.put(sliderItemId, item);
			}
		}
	}

	public void removeVisibleSliderItem(int sliderItemId) {
		visibleSliderItems.remove(sliderItemId);
	}

	/**
	 * Takes the picture with its pan and zoom, and everything drawn over it, from the view this one
	 * replaces. The picture is then shared, so only this view may release it.
	 */
	public void takeOver(AmpMapView oldView) {
		setBitmap(oldView.mMap, oldView.mapPxl, oldView.zoom, true);
		cartesianMap = oldView.cartesianMap;
		if (sliderMenuMap == null) {
			sliderMenuMap = oldView.sliderMenuMap;
		}
		currentLocation = oldView.currentLocation;
		currentAccuracy = oldView.currentAccuracy;
		currentBearing = oldView.currentBearing;
		mySpot = oldView.mySpot;
		landmarks.addAll(oldView.landmarks);
		friends.addAll(oldView.friends);
		tourStops.addAll(oldView.tourStops);
		visibleSliderItems.putAll(oldView.visibleSliderItems);
	}

	/**
	 * Bitmap pixel of a GPS position, or null when the corners do not span an area (a map that is
	 * not location aware has both corners at 0,0).
	 */
	MyPoint gpsToPxl(AmpLocation location) {
		double lat1 = corner1Location.getLatitude();
		double lon1 = corner1Location.getLongitude();
		double lat2 = corner2Location.getLatitude();
		double lon2 = corner2Location.getLongitude();
		if (lat1 == lat2 || lon1 == lon2 || ref1Pxl == null || ref2Pxl == null) {
			return null;
		}
		double latPart = (location.getLatitude() - lat1) / (lat2 - lat1);
		double lonPart = (location.getLongitude() - lon1) / (lon2 - lon1);
		double xPart = swapAxes ? latPart : lonPart;
		double yPart = swapAxes ? lonPart : latPart;
		return new MyPoint(ref1Pxl.x + xPart * (ref2Pxl.x - ref1Pxl.x), ref1Pxl.y + yPart * (ref2Pxl.y - ref1Pxl.y));
	}

	/**
	 * Bitmap pixel of one of the map's own places.
	 */
	private MyPoint placeToPxl(AmpLocation location) {
		if (cartesianMap) {
			return new MyPoint(location.getLatitude(), location.getLongitude());
		}
		return gpsToPxl(location);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMap == null) {
			return;
		}
		drawTour(canvas);

		for (LocationInfoManager.SliderItem item : visibleSliderItems.values()) {
			if (item.getLocations() == null || item.getMarker() == null) {
				continue;
			}
			for (AmpLocation loc : item.getLocations()) {
				drawMarker(canvas, item.getMarker(), placeToPxl(loc), null, false);
			}
		}
		for (AmpLocation landmark : landmarks) {
			drawMarker(canvas, landmarkMarker, placeToPxl(landmark), landmark.getName(), false);
		}
		if (mySpot != null) {
			drawMarker(canvas, mySpotMarker, gpsToPxl(mySpot), null, false);
		}
		for (AmpLocation friend : friends) {
			drawMarker(canvas, friendMarker, gpsToPxl(friend), friend.getName(), true);
		}
		if (locationAware && currentLocation != null) {
			drawCurrentLocation(canvas);
		}
	}

	private void drawTour(Canvas canvas) {
		List<MyPoint> stops = new ArrayList<MyPoint>();
		for (AmpLocation stop : tourStops) {
			MyPoint pxl = placeToPxl(stop);
			if (pxl != null) {
				stops.add(pxlToCvs(pxl));
			}
		}
		if (stops.size() > 1) {
			Path path = new Path();
			path.moveTo((float) stops.get(0).x, (float) stops.get(0).y);
			for (int i = 1; i < stops.size(); i++) {
				path.lineTo((float) stops.get(i).x, (float) stops.get(i).y);
			}
			canvas.drawPath(path, tourPaint);
		}
		// Stops are numbered from 1 in tour order.
		for (int i = 0; i < stops.size(); i++) {
			MyPoint cvs = stops.get(i);
			canvas.drawCircle((float) cvs.x, (float) cvs.y, STOP_RADIUS, stopPaint);
			canvas.drawText(Integer.toString(i + 1), (float) cvs.x, (float) cvs.y + STOP_RADIUS / 2, stopTextPaint);
		}
	}

	/**
	 * A pin stands with its bottom centre on the point; a centred marker (a dot) sits on it. The
	 * label goes above the marker.
	 */
	private void drawMarker(Canvas canvas, Drawable marker, MyPoint pxl, String label, boolean centred) {
		if (pxl == null) {
			return;
		}
		MyPoint cvs = pxlToCvs(pxl);
		int x = (int) cvs.x;
		int y = (int) cvs.y;
		int halfWidth = marker.getIntrinsicWidth() / 2;
		int height = marker.getIntrinsicHeight();
		int bottom = centred ? y + height / 2 : y;
		marker.setBounds(x - halfWidth, bottom - height, x + halfWidth, bottom);
		marker.draw(canvas);
		if (label != null) {
			canvas.drawText(label, x, bottom - height - 4, labelPaint);
		}
	}

	/**
	 * A dot with a circle of the fix accuracy and a wedge toward the compass bearing. North and east
	 * on screen are found from points a little north and east of the position, so a turned map
	 * points the wedge right as well.
	 */
	private void drawCurrentLocation(Canvas canvas) {
		MyPoint pxl = gpsToPxl(currentLocation);
		if (pxl == null) {
			return;
		}
		MyPoint cvs = pxlToCvs(pxl);
		double lat = currentLocation.getLatitude();
		double lon = currentLocation.getLongitude();
		MyPoint north = pxlToCvs(gpsToPxl(new AmpLocation(lat + 0.001, lon))).minus(cvs);
		MyPoint east = pxlToCvs(gpsToPxl(new AmpLocation(lat, lon + 0.001))).minus(cvs);

		float[] metres = new float[1];
		Location.distanceBetween(lat, lon, lat + 0.001, lon, metres);
		double northLength = Math.hypot(north.x, north.y);
		if (metres[0] > 0 && northLength > 0) {
			float radius = (float) (currentAccuracy * northLength / metres[0]);
			canvas.drawCircle((float) cvs.x, (float) cvs.y, radius, accuracyPaint);
		}

		double eastLength = Math.hypot(east.x, east.y);
		if (northLength > 0 && eastLength > 0) {
			double rad = Math.toRadians(currentBearing);
			double dx = north.x / northLength * Math.cos(rad) + east.x / eastLength * Math.sin(rad);
			double dy = north.y / northLength * Math.cos(rad) + east.y / eastLength * Math.sin(rad);
			Path wedge = new Path();
			wedge.moveTo((float) (cvs.x + dx * BEARING_LENGTH), (float) (cvs.y + dy * BEARING_LENGTH));
			wedge.lineTo((float) (cvs.x - dy * MY_LOCATION_RADIUS), (float) (cvs.y + dx * MY_LOCATION_RADIUS));
			wedge.lineTo((float) (cvs.x + dy * MY_LOCATION_RADIUS), (float) (cvs.y - dx * MY_LOCATION_RADIUS));
			wedge.close();
			canvas.drawPath(wedge, myLocationPaint);
		}
		canvas.drawCircle((float) cvs.x, (float) cvs.y, MY_LOCATION_RADIUS, myLocationPaint);
	}
}

package com.zenvevia.amp.lib.nav;

import android.util.Log;

import java.util.Map;

/**
 * Reads an item's extra properties (IEPs) for routing. The map's keys are the lower-cased
 * property names (DatabaseServiceImpl.getItemExtraProperties), so names are looked up in lower
 * case. The type getters that callers compare with equalsIgnoreCase give "" when the property is
 * missing.
 *
 * Properties read: information, maptype, parkingmaptype, tiledmaptype, tourtype ("social",
 * "custom"), menutype ("grid", "gallery", "imagemap", "photoshare", "image", "favoritable",
 * "poi", "tour", "localrss"), scheduletype, calendartype, schedulesource, showlocations and
 * twittertype ("hashtag").
 */
public class IepChecker {

	private static final String TAG = "IepChecker";

	private final Map<String, String> ieps;

	public IepChecker(Map<String, String> ieps) {
		this.ieps = ieps;
	}

	/**
	 * The raw value, or null when missing.
	 */
	public String getValue(String propertyName) {
		return ieps.get(propertyName.toLowerCase());
	}

	public boolean getBooleanForValue(String propertyName, boolean defaultValue) {
		String value = getValue(propertyName);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value.trim());
	}

	public int getIntForValue(String propertyName, int defaultValue) {
		String value = getValue(propertyName);
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				Log.e(TAG, "Not a number:" + value);
			}
		}
		return defaultValue;
	}

	public String getInfoContent() {
		return getValue("information");
	}

	public String getMenuType() {
		return getValue("menutype");
	}

	public String getMapType() {
		return getType("maptype");
	}

	public String getParkingMapType() {
		return getType("parkingmaptype");
	}

	public String getTiledMapType() {
		return getType("tiledmaptype");
	}

	public String getTourType() {
		return getType("tourtype");
	}

	public String getScheduleType() {
		return getType("scheduletype");
	}

	public String getCalendarType() {
		return getType("calendartype");
	}

	public int getScheduleSourceId() {
		return getIntForValue("schedulesource", 0);
	}

	/**
	 * A map listed as a menu of its locations.
	 */
	public boolean showLocationsForMap() {
		return getBooleanForValue("showlocations", false);
	}

	public boolean isCustomTour() {
		return getTourType().equalsIgnoreCase("custom");
	}

	public boolean isTwitterType() {
		return getType("twittertype").equalsIgnoreCase("hashtag");
	}

	public boolean isImageMap() {
		return isMenuType("imagemap");
	}

	public boolean isPhotoShare() {
		return isMenuType("photoshare");
	}

	public boolean isImageMenu() {
		return isMenuType("image");
	}

	public boolean isFavoritableMenu() {
		return isMenuType("favoritable");
	}

	public boolean isPoiMenu() {
		return isMenuType("poi");
	}

	public boolean isTour() {
		return isMenuType("tour");
	}

	public boolean isLocalRss() {
		return isMenuType("localrss");
	}

	private boolean isMenuType(String type) {
		return getType("menutype").equalsIgnoreCase(type);
	}

	private String getType(String propertyName) {
		String value = getValue(propertyName);
		return value == null ? "" : value.trim();
	}
}

/*
 * Wraps a location as an overlay item of the legacy Maps API that carries a name, an integer id
 * and a bound type string naming how its marker drawable is anchored. Items are built from a
 * GeoPoint or from an AmpLocation, whose degrees are multiplied by 1E6 and truncated to
 * microdegrees, so 45.1234567 becomes 45123456. The static factories look for a parent menu of the
 * location's item id and, when one exists, take the marker drawable and bound type from that menu.
 * getMarker applies the stored bound type each time the overlay asks for the marker.
 */
package com.zenvevia.amp.lib.map.gps_map.locations;

import android.graphics.drawable.Drawable;

import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class LocationItem extends OverlayItem
{
	private String name;
	private int id;
	private String markerBoundType;

	/**
	 * Constructor for non-customed map markers.
	 */
	public LocationItem(GeoPoint point, String name, int id)
	{
		this(point, name, id, null);
	}
	
	/**
	 * Constructor for arbitrary drawable use. This will set a bottom-aligned anchor.
	 */
	public LocationItem(GeoPoint point, String name, int id, Drawable markerDrawable)
	{
		this(point, name, id, markerDrawable, LocationsOverlay.DEFAULT_MARKER_BOUND_TYPE);
	}


	/**
	 * Constructor for custom drawables with the ability to set an anchor point. Default anchor is still bottom.
	 * @param markerBoundType - defines how the marker image is bound to it's anchor point
	 */
	public LocationItem(GeoPoint point, String name, int id, Drawable markerDrawable, String markerBoundType)
	{
		// The snippet is always the empty string; name is kept in its own field as well.
		super(point, name, "");
		this.name = name;
		this.id = id;
		setMarker(markerDrawable);
		this.setMarkerBoundType(markerBoundType);
	}

	public LocationItem(AmpLocation location)
	{
		// Uses no custom marker and the default bound type.
		this(new GeoPoint((int) (location.getLatitude()*1E6), (int) (location.getLongitude()*1E6)), location.getName(), location.getItemId());
	}
	
	public static LocationItem getLocationItemFromAmpLocation(AmpLocation location, Drawable markerDrawable, String markerBoundType)
	{
		GeoPoint point = new GeoPoint((int) (location.getLatitude()*1E6), (int) (location.getLongitude()*1E6));
		// When no parent menu is found the markerDrawable argument is not used and the item gets
		// no marker of its own.
		Drawable markerDrawableToUse = null;
		String markerBoundTypeToUse = markerBoundType;

		Item parentMenu = ItemManager.getParentMenuWithPinPath(location.getItemId());
		if(parentMenu != null)
		{
			markerDrawableToUse = LocationInfoManager.getCustomMapMarker(parentMenu.getId(),markerDrawable);
			// The bound type comes from the parent menu's "centeroffset" setting, falling back to
			// the given markerBoundType.
			markerBoundTypeToUse = SettingsManager.getStringSetting(parentMenu.getId(),LocationsOverlay.ADS_MAP_MARKER_BOUND_TYPE,markerBoundType);
		}
		
		return new LocationItem(point, location.getName(), location.getItemId(), markerDrawableToUse, markerBoundTypeToUse);
	}

	/**
	 * Same as the factory above except that bottomPadding is passed on to the custom marker
	 * lookup.
	 */
	public static LocationItem getLocationItemFromAmpLocation(AmpLocation location, Drawable markerDrawable, String markerBoundType, int bottomPadding)
	{
		GeoPoint point = new GeoPoint((int) (location.getLatitude()*1E6), (int) (location.getLongitude()*1E6));
		Drawable markerDrawableToUse = null;
		String markerBoundTypeToUse = markerBoundType;

		Item parentMenu = ItemManager.getParentMenuWithPinPath(location.getItemId());
		if(parentMenu != null)
		{
			markerDrawableToUse = LocationInfoManager.getCustomMapMarker(parentMenu.getId(),markerDrawable,bottomPadding);
			markerBoundTypeToUse = SettingsManager.getStringSetting(parentMenu.getId(),LocationsOverlay.ADS_MAP_MARKER_BOUND_TYPE,markerBoundType);
		}
		
		return new LocationItem(point, location.getName(), location.getItemId(), markerDrawableToUse, markerBoundTypeToUse);
	}
	
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public Drawable getMarker(int stateBitset) {
        Drawable d = mMarker;
        // boundDrawable sets bounds on the stored drawable itself, so these are recomputed on
        // every call.
        if (d != null) d = LocationsOverlay.boundDrawable(d,  this.markerBoundType);
        return d;
    }

	public String getMarkerBoundType() 
	{
		return markerBoundType;
	}

	public void setMarkerBoundType(String markerBoundType) 
	{
		this.markerBoundType = markerBoundType;
	}

	
}

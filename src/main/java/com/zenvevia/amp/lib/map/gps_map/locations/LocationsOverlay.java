/*
 * Draws location pins on a legacy Maps view as an itemized overlay backed by the list mOverlays,
 * and shows one inflated info view (name text, optional walking icon, optional directions marker)
 * beside the tapped pin. Items enter through addOverlay, addOverlayNoPopulate or addLocations;
 * populate must run after the list changes so the base class re-reads size and createItem, which
 * is why bulk adds skip it per item and call it once at the end. A tap goes to onTap and then
 * markSelected, which records lastSelected, places the info view in the fragment's main layout and
 * wires its click listeners. Those listeners open the item's page, a social tour stop, walking
 * directions or the fragment's direction handling.
 */
package com.zenvevia.amp.lib.map.gps_map.locations;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.AbstractGpsMapFragment;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.zenvevia.amp.lib.tour.SocialTourStopActivity;
import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;
import java.util.List;

public class LocationsOverlay extends ItemizedOverlay<LocationItem>
{
	private final String TAG = "LocationsOverlay";
	
	/**
	 * Bound type strings are matched case-insensitively by boundDrawable; any other value,
	 * including "bottom", anchors at bottom center.
	 */
	public static final String MAP_MARKER_BOUND_BOTTOM_CENTER = "bottom";
	public static final String MAP_MARKER_BOUND_BOTTOM_LEFT = "bottomLeft";
	public static final String MAP_MARKER_BOUND_CENTER = "center";
	public static final String DEFAULT_MARKER_BOUND_TYPE = "bottom";
	public static final int BOUND_CENTER_BOTTOM = 1;
	public static final int BOUND_CENTER = 2;

	// Map pin settings
	public static final String ADS_MAP_PIN_PATH = "mappinpath";
	/**
	 * Settings key for the per-menu bound type read by LocationItem's factories.
	 */
	public static final String ADS_MAP_MARKER_BOUND_TYPE = "centeroffset";
	public static final String ADS_MAP_PIN_MAX_DIMENSION = "mappinmaxdimension";
	public static final Integer MAP_PIN_DEFAULT_WIDTH = 42;
	
	/**
	 * Backing list indexed by createItem; items already present by contains are not added again.
	 */
	protected List<LocationItem> mOverlays = new ArrayList<LocationItem>();
	/**
	 * Set by markSelected and read when the walking icon is clicked; null until a pin is selected.
	 */
	private LocationItem lastSelected = null;

	protected LinearLayout infoView = null;
	protected TextView infoTextView = null;
	private ImageView infoWalkingView;
	private ImageView directionsMarker = null;
	private boolean showDirectionsMarker = false;
	/**
	 * Pixel margin kept between the info view and the screen's right and bottom edges.
	 */
	private final int INFO_BUFFER_X = 50;
	private final int INFO_BUFFER_Y = 50;
	protected AbstractGpsMapFragment fragment = null;
	private Drawable marker;

	/**
	 * show switch for walking man
	 */
	boolean showWalking;

	public LocationsOverlay(Drawable defaultMarker, AbstractGpsMapFragment fragment)
	{
		this(defaultMarker, fragment, DEFAULT_MARKER_BOUND_TYPE, true);
	}
	
	public LocationsOverlay(Drawable defaultMarker, AbstractGpsMapFragment fragment, boolean doPopulate)
	{
		this(defaultMarker, fragment, DEFAULT_MARKER_BOUND_TYPE, doPopulate);
	}
	
	public LocationsOverlay(Drawable defaultMarker, AbstractGpsMapFragment fragment, String btype)
	{
		this(defaultMarker, fragment, btype, true);
	}
	
	public LocationsOverlay(Drawable defaultMarker, AbstractGpsMapFragment fragment, String btype, boolean doPopulate)
	{
		this(false, defaultMarker, fragment, btype, doPopulate);
	}
	
	public LocationsOverlay(boolean show, Drawable defaultMarker, AbstractGpsMapFragment fragment)
	{
		this(show, defaultMarker, fragment, DEFAULT_MARKER_BOUND_TYPE, true);
	}
	
	public LocationsOverlay(boolean show, Drawable defaultMarker, AbstractGpsMapFragment fragment, String btype, boolean doPopulate)
	{
		// The base class gets the default marker with bounds already set for btype.
		super(boundDrawable(defaultMarker, btype));
		this.fragment = fragment;
		this.marker = defaultMarker;
		// Inflated once per overlay and attached to the layout only when a pin is first selected.
		infoView = (LinearLayout) View.inflate(fragment.getActivity(), R.layout.location_info, null);
		infoTextView = (TextView) infoView.findViewById(R.id.info_text);
		infoWalkingView = (ImageView) infoView.findViewById(R.id.info_walking);
		// Only when show is true is the directions marker looked up and made visible; otherwise it
		// stays null and setupInfoViewListener skips it.
		if(show)
		{
			showDirectionsMarker = show;
			directionsMarker = (ImageView) infoView.findViewById(R.id.directions_marker);
			directionsMarker.setVisibility(View.VISIBLE);
			Log.d(TAG, "show directions marker");
		}

		// The walking icon is shown and wired only when the resource flag is set and the fragment
		// is not already showing walking directions.
		showWalking = fragment.getResources().getBoolean(R.bool.show_walking_icon);
		if(fragment instanceof AbstractGpsMapFragment)
		{
			if(!fragment.isWalkingDirections() && showWalking)
			{
				infoWalkingView.setImageResource(R.drawable.walkingman);
				infoWalkingView.setVisibility(View.VISIBLE);
				doWalkingActionUp();
			}
		}

		// Passing false lets a caller add items first and populate once.
		if(doPopulate)
		{
			populate();
		}
	}
	
	
	/***
	 * Takes an existing marker (which defines the size and bitmap) and attaches it to the given anchor point.
	 */
    public static Drawable boundDrawable(Drawable marker, String boundType)
    {
    	// A null marker gives null; for a non-null marker boundType must be non-null. "CENTER"
    	// selects boundCenter, "bottomleft" selects boundBottomLeft, and "bottom" or any other
    	// string selects boundCenterBottom.
    	return (marker == null) ? null :  boundType.equalsIgnoreCase(MAP_MARKER_BOUND_CENTER) ? boundCenter(marker) : boundType.equalsIgnoreCase(MAP_MARKER_BOUND_BOTTOM_LEFT) ? boundBottomLeft(marker) : boundCenterBottom(marker);
    }
    
    private static Drawable boundBottomLeft(Drawable d) {
        // Set the drawable's bounds, where the anchor point is located at the
        // bottom-left pixel of the drawable.
        d.setBounds(0, -d.getIntrinsicHeight(), d.getIntrinsicWidth(), 0);
        return d;
    }
    

	/**
	 * Clears listeners only on the info view and its text; the walking icon and directions marker
	 * keep theirs.
	 */
	public void resetInfoListeners()
	{
		infoView.setOnClickListener(null);
		infoView.setOnTouchListener(null);
		infoTextView.setOnClickListener(null);
		infoTextView.setOnTouchListener(null);
	}

	@Override
	protected LocationItem createItem(int i)
	{
		// The base class calls this during populate for indices 0 to size() - 1.
		return mOverlays.get(i);
	}

	@Override
	public int size()
	{
		return mOverlays.size();
	}

	public void addOverlay(LocationItem overlay)
	{
		if (!mOverlays.contains(overlay))
		{
			mOverlays.add(overlay);
			// Populating after every single add repeats the base class's refresh; bulk paths use
			// addOverlayNoPopulate instead.
			populate();
		}
	}

	/**
	 * The caller must call populate afterwards or the base class will not see the new item.
	 */
	public void addOverlayNoPopulate(LocationItem overlay)
	{
		if (!mOverlays.contains(overlay))
		{			
			mOverlays.add(overlay);
		}
	}

	public void clearOverlays()
	{
		Log.d(TAG, "clearing locations Overlay");
		mOverlays.clear();
		// Populating after clearing makes the base class drop its items too.
		populate();
	}
	
	public void addLocations(List<AmpLocation> locations)
	{
		for(AmpLocation loc : locations)
		{
			// Custom markers come from the parent menu when one is found; no fallback drawable is
			// passed.
			LocationItem locItem = LocationItem.getLocationItemFromAmpLocation(loc, null, DEFAULT_MARKER_BOUND_TYPE);
			addOverlayNoPopulate(locItem);
		}
		
		populate();
	}
	
	public void addLocations(List<AmpLocation> locations, boolean customMarker)
	{
		// uses custom map marker
		if(customMarker)
		{
			addLocations(locations);
		}
		// uses default marker
		else
		{
			for(AmpLocation loc : locations)
			{
				// Default marker and default bound type, with no parent menu lookup.
				LocationItem locItem = new LocationItem(loc);
				addOverlayNoPopulate(locItem);
			}
			
			populate();
		}
	}

	/**
	 * The listeners capture this item, so each selection replaces them with ones for the newly
	 * selected pin.
	 */
	public void setupInfoViewListener(final LocationItem item)
	{
		infoTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "clicked textview");
				handleInfoViewClick(item);
			}
		});
		if(directionsMarker != null)
		{
			directionsMarker.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.d(TAG, "clicked directions Marker");
					fragment.handleDirectionMarkerClick(item);
					// The info view is hidden after the fragment handles the directions click.
					infoView.setVisibility(View.GONE);
				}				
			});
		}

	}
	
	public void handleInfoViewClick(LocationItem item){
		int itemId;
		//if we're a pbn app, get the true itemId
		if(fragment.getResources().getBoolean(R.bool.is_pbn))
		{
			Log.d(TAG, "getting item for location:"+item.getId());
			// Under the is_pbn flag the item's location id is mapped to a menu item id; otherwise
			// the two are the same.
			itemId = LocationInfoManager.getItemIdForLocation(item.getId());
		}
		else
		{
			//non-pbn item ids the same as their location ids, use item.getId();
			itemId = item.getId();
		}
		
		// Three outcomes: a social tour opens the stop screen; an itemId of 0 or a true
		// "bypasslocationpage" setting only hides the info view; anything else opens the item's
		// page.
		Log.d(TAG, "Item id is "+itemId);
		if (fragment.isSocialTour()) 
		{
			Intent launchStop = new Intent(fragment.getActivity(), SocialTourStopActivity.class);
			Factory.getNavigationManager().getIntentForItem(fragment.getActivity(), itemId);
			launchStop.setClass(fragment.getActivity(), SocialTourStopActivity.class);
			// The stop screen gets the location id, not the mapped itemId, and its description
			// comes from that id's "TourStopDescription" setting.
			launchStop.putExtra("Id", item.getId());
			launchStop.putExtra("TourId", fragment.getTourId());
			launchStop.putExtra("Description", SettingsManager.getStringSetting(item.getId(), "TourStopDescription", ""));
			launchStop.putExtra("Name", item.getName());
			fragment.startActivity(launchStop);
		} 
		else if(itemId == 0 || SettingsManager.getBooleanSetting(itemId, "bypasslocationpage", false))
		{
			//no menu item found for this location, OR location bypassed default behavior
			if(infoView != null)
				infoView.setVisibility(View.GONE);
		}
		else
		{		
			//non-tour item intent
			Intent launchItem = Factory.getNavigationManager().getIntentForItem(LibraryApplication.context, itemId);
			// Opens the intent the navigation manager builds for itemId from the application
			// context.
			fragment.startActivity(launchItem);
		}
		
	}	
	/**
	 * Attached once in the constructor; it reads lastSelected at click time, so it targets the pin
	 * selected most recently, and shows the loading dialog even when none is.
	 */
	private void doWalkingActionUp()
	{
		infoWalkingView.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "touched walking man");
				fragment.showLoadingDialog("Walking Directions");

				if (lastSelected != null)
				{
					int itemId = lastSelected.getId();
					Log.d(TAG,"itemId:"+itemId);
					// Opens the map that LocationInfoManager gives for the item, with extras
					// naming the landmark and asking for walking directions.
					Intent launchMap = Factory.getNavigationManager().getIntentForItem(fragment.getActivity(), LocationInfoManager.getMapId(itemId));
					launchMap.putExtra("LandmarkId", itemId);
					launchMap.putExtra("LandmarkName", lastSelected.getName());
					launchMap.putExtra("WalkingDirections", true);
					fragment.startActivity(launchMap);
				} else
				{
					Log.d(TAG, "last selected is null");
				}

			}
		});
	}	

	/**
	 * Shows the info view with the item's name at its pin, on the map's layout, and sets its
	 * listeners for this item. The info views of the map's other (and older) layers are hidden,
	 * so one shows at a time.
	 */
	public void markSelected(LocationItem item, GPSMapView map)
	{
		lastSelected = item;
		infoTextView.setText(item.getName());
		// The fragment's view must contain a RelativeLayout with id mainlayout.
		RelativeLayout mainLayout = (RelativeLayout) fragment.getView().findViewById(R.id.mainlayout);
		// Every child with the location_info id is hidden, this overlay's own view included; it is
		// made visible again below.
		for(int i = 0; i < mainLayout.getChildCount(); i++)
			if(mainLayout.getChildAt(i).getId() == R.id.location_info)
				mainLayout.getChildAt(i).setVisibility(View.GONE);
		// Attached only on the first selection; later selections reuse the attached view.
		if(infoView.getParent() == null)
			mainLayout.addView(infoView);
		// Placed at the pin's pixel position on the map, clamped by getInfoLayout.
		infoView.setLayoutParams(getInfoLayout(map.getProjection().toPixels(item.getPoint(), null)));
		infoView.setVisibility(View.VISIBLE);
		setupInfoViewListener(item);
	}

	@Override
	protected boolean onTap(int index)
	{
		markSelected(getItem(index), fragment.getMapView());
		// Returning true tells the base class the tap is handled.
		return true;
	}

	protected RelativeLayout.LayoutParams getInfoLayout(Point point)
	{
		// These are the info view's current laid-out size, which is zero before its first layout,
		// so the first placement is not clamped by its size.
		int iWidth = infoView.getWidth();
		int iHeight = infoView.getHeight();

		Log.d(TAG, "info size is width:" + iWidth + " height:" + iHeight);

		Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
		int sWidth = display.getWidth();
		int sHeight = display.getHeight();

		Log.d(TAG, "Screen size is width:" + sWidth + " height:" + sHeight);

		int x = point.x;
		int y = point.y;

		// Example: screen 1080 wide, view 300 wide and pin at x 900 gives 900 + 300 >= 1030, so x
		// becomes 1080 - 300 - 50 = 730. Left and top edges are not clamped.
		if (x + iWidth >= sWidth - INFO_BUFFER_X)
		{
			Log.d(TAG, "adjust x");
			x = sWidth - iWidth - INFO_BUFFER_X;
		}
		if (y + iHeight >= sHeight - INFO_BUFFER_Y)
		{
			Log.d(TAG, "adjust y");
			y = sHeight - iHeight - INFO_BUFFER_Y;
		}

		Log.d(TAG, "xPosition is " + x + " yPosition is " + y);

		RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(iWidth, iHeight);
		// The measured size passed above is overridden to wrap content, so only the margins
		// position the view.
		infoParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		infoParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

		infoParams.setMargins(x, y, 0, 0);
		return infoParams;
	}
}

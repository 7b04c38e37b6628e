package com.zenvevia.amp.lib.tour;

import android.content.Intent;
import android.os.Bundle;

import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuFormatter;

import java.util.List;

/**
 * A social tour: the tour's introduction as header, the map and start buttons, then its stops
 * from SocialTourManager. A stop opens SocialTourStopActivity, as its marker on the tour map does.
 */
public class SocialTourMenuFragment extends TourFragment {
	private static final String TAG = "SocialTourMenuFragment";

	/**
	 * The menu settings of the social tour shown last; the stop screens take their text colour
	 * from them.
	 */
	public static MenuFormatter.MenuSettings menuSettings;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The tour map opened from the buttons then opens stops as social tour stops.
		setSocialTour(true);
		menuSettings = new MenuFormatter(rootId).getMenuSettings();
	}

	@Override
	public List<Item> populateMenuItems(int itemId) {
		return SocialTourManager.getSocialTourLocations(getActivity(), itemId);
	}

	@Override
	public void handleItemClick(long id, int position) {
		// Rows 0 and 1 are the header and the buttons.
		if (position >= 2) {
			SocialTourItem stop = (SocialTourItem) menuItems.get(position - 2);
			Intent intent = new Intent(getActivity(), SocialTourStopActivity.class);
			intent.putExtra("Id", stop.getId());
			intent.putExtra("TourId", rootId);
			intent.putExtra("Description", stop.getShortDescription());
			intent.putExtra("Name", stop.getName());
			startActivity(intent);
		}
	}
}

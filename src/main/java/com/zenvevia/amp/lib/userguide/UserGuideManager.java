package com.zenvevia.amp.lib.userguide;

import android.content.Context;
import android.content.Intent;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

public class UserGuideManager {

	/**
	 * Gets the user guide ID
	 * 
	 * @param mapId
	 * 		Id of the map for which to get the user guide
	 * @return
	 * 		Id of the item that is the user guide, or -1 if this map doesn't have one
	 */
	private static int getUserGuideId(final int mapId) {
		// Returned unchanged when the map has no UserGuideId property.
		int userGuideId = -1;

		final DatabaseService database = Factory.getMainDatabase();

		try {
			// The lock is released in finally, so a non-numeric property that makes parseInt throw
			// still unlocks before the exception propagates.
			database.lock();

			final String userGuideString = database.getItemExtraProperty(mapId, "UserGuideId");

			if(userGuideString != null) {
				userGuideId = Integer.parseInt(userGuideString); 					
			}
		} finally {
			database.unlock();
		}

		return userGuideId;
	}

	/**
	 * Gets an intent launching the user guide
	 * 
	 * @return
	 * 		Intent that will launch the user guide
	 */
	public static Intent getUserGuideIntent(final Context ctx) {
		final int mapId = LocationInfoManager.getAdvancedMapId();
		
		final int userGuideId = getUserGuideId(mapId);
		
		final Intent intent;
		
		// Only positive ids open the item; -1 or a stored 0 falls back to the built-in
		// UserGuideActivity.
		if(userGuideId > 0) {
			intent = Factory.getNavigationManager().getIntentForItem(ctx, userGuideId);
		} else {
			intent = new Intent(ctx, UserGuideActivity.class);
		}
		
		//Override some information with specifics about the map and user guide
		intent.putExtra("mapId", mapId);
		intent.putExtra("Name", ctx.getString(R.string.user_guide));
		intent.putExtra("hidesponsor", true);
		
		return intent;
	}
}

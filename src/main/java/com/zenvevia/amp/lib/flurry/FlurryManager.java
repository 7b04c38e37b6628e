/*
 * Turns app actions into named analytics events. Each event is a fixed label, sometimes followed
 * by a name, and is logged at debug level before it is sent to FlurryAgent.
 */
package com.zenvevia.amp.lib.flurry;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.zenvevia.amp.lib.schedule.Event;

/**
 * Sends the app's analytics events to Flurry. Page views come through the injected singleton;
 * the user actions are static.
 */
public class FlurryManager {

	private static final String TAG = "FlurryManager";

	public void logPageView(String pageName) {
		// Page views come in pairs, for example "Page View: Map" and then "End Page View: Map".
		logEvent("Page View: " + pageName);
	}

	public void logEndPageView(String pageName) {
		logEvent("End Page View: " + pageName);
	}

	public static void addMyScheduleEvent(Event event) {
		logEvent("Add To My Schedule: " + event.getName());
	}

	public static void nearMePressed() {
		logEvent("Near Me Pressed");
	}

	public static void selectParkingLot(String lotName) {
		logEvent("Parking Lot Selected: " + lotName);
	}

	public static void facebookLogin() {
		logEvent("Facebook Login");
	}

	public static void twitterLogin() {
		logEvent("Twitter Login");
	}

	public static void snComment() {
		logEvent("Social Network Comment");
	}

	public static void snPhotoPosted() {
		logEvent("Social Network Photo Posted");
	}

	/**
	 * Every public method ends up here, so each event is logged and sent in the same way.
	 */
	private static void logEvent(String eventName) {
		Log.d(TAG, "event: " + eventName);
		FlurryAgent.onEvent(eventName);
	}
}

package com.zenvevia.amp.lib.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registers the app with the C2DM push service. The answer comes back as a REGISTRATION intent
 * to C2DMBroadcastReceiver, which hands it to C2DMReceiver.
 */
public class C2DMessaging
{
	private static final String TAG = "C2DMessaging";

	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public static final String GSF_PACKAGE = "com.google.android.gsf";

	/**
	 * Asks the push service for a registration id for this app and C2DMReceiver's sender id.
	 */
	public static void register(Context context)
	{
		Log.d(TAG, "registering with sender " + C2DMReceiver.SENDER_ID);
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra(EXTRA_SENDER, C2DMReceiver.SENDER_ID);
		context.startService(registrationIntent);
	}
}

package com.zenvevia.amp.lib.c2dm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import roboguice.service.RoboIntentService;

/**
 * Handles the intents of the C2DM push service on a worker thread: a REGISTRATION answer
 * (registration id, error or unregistered) and a RECEIVE message. Being a RoboIntentService, its
 * subclass gets its @Inject fields filled in onCreate.
 */
public abstract class C2DMBaseReceiver extends RoboIntentService
{
	private static final String TAG = "C2DMBaseReceiver";

	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_UNREGISTERED = "unregistered";

	public C2DMBaseReceiver(String senderId)
	{
		// The sender id names the worker thread.
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId) throws IOException;

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	/**
	 * Hands an intent of the push service to C2DMReceiver.
	 */
	public static void runIntentInService(Context context, Intent intent)
	{
		intent.setClass(context, C2DMReceiver.class);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = intent.getAction();
		Log.d(TAG, "handling " + action);
		if (REGISTRATION_CALLBACK_INTENT.equals(action))
		{
			handleRegistration(intent);
		}
		else if (C2DM_INTENT.equals(action))
		{
			onMessage(this, intent);
		}
	}

	private void handleRegistration(Intent intent)
	{
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
		if (unregistered != null)
		{
			Log.d(TAG, "unregistered from push service");
		}
		else if (error != null)
		{
			Log.e(TAG, "registration error " + error);
			onError(this, error);
		}
		else
		{
			try
			{
				onRegistered(this, registrationId);
			}
			catch (IOException e)
			{
				Log.e(TAG, "registration could not be handled", e);
			}
		}
	}
}

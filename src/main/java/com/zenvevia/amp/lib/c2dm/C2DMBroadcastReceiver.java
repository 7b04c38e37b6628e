/*
 * Forwards each received push broadcast to C2DMBaseReceiver.runIntentInService for handling in the
 * service, then reports the broadcast result as OK.
 */
package com.zenvevia.amp.lib.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class C2DMBroadcastReceiver extends BroadcastReceiver 
{
	/*
	 * Hands the received intent to the C2DM service.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("C2DM", "broadcast receiver received message");
		C2DMBaseReceiver.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null, null);
	}	
}

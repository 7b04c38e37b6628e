/*
 * Shows the licence text in a dialog unless the acceptance flag is already stored. Accepting
 * stores the flag, while refusing or cancelling finishes the activity that asked.
 */
package com.zenvevia.amp.lib.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.res.ResourceUtils;

/**
 * Shows the end user licence agreement (raw/eula) until the user accepts it once. Acceptance is
 * kept in SharedPreferences; refusing it closes the activity that asked.
 */
public class Eula {

	private static final String TAG = "Eula";
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	public static void show(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		// The default of false means a fresh install, or cleared app data, shows the dialog again.
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			return;
		}
		Log.d(TAG, "showing eula");

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(ResourceUtils.loadResToString(R.raw.eula, activity));
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// commit writes synchronously, so the flag is stored before the next show checks
				// it.
				preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		// The dialog is cancelable, so the back key dismisses it; treating that like refusal keeps
		// a user who has not accepted from going on.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		builder.show();
	}
}

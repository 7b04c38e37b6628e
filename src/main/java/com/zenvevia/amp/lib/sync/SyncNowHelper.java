/*
 * Asks the user to confirm a refresh; the positive button restarts LoadingActivity with a
 * ForceSync extra set to true, and the negative button only closes the dialog.
 */
package com.zenvevia.amp.lib.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.R;

public class SyncNowHelper {

	public static void showSyncAlert(final Activity activity) {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent loadingActivityIntent = new Intent(activity, LoadingActivity.class);
				loadingActivityIntent.putExtra("ForceSync",true);

				activity.startActivity(loadingActivityIntent);
				// Finishing the calling activity removes it from the back stack, so Back from the
				// reload does not return to it.
				activity.finish();
			}
		};

		AlertDialog.Builder refresh = new AlertDialog.Builder(activity);
		refresh.setTitle(R.string.refresh_title);
		refresh.setMessage(R.string.refresh_message);
		refresh.setPositiveButton(R.string.continue_dialog, clickListener);
		refresh.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//They canceled so do nothing
			}
		});
		refresh.show();
	}
}

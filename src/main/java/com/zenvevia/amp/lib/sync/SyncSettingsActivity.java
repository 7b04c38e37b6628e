package com.zenvevia.amp.lib.sync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.Date;

/**
 * Sync settings, started for result from the slide menu: whether the app syncs when it launches
 * (LaunchPrefs SyncLaunch, read by LoadingActivity), the time of the last sync, and a button that
 * clears the downloaded data (every row of the main database, revisions included, so the next sync
 * downloads everything again). Clearing answers MainActivity.RESULT_CLEAR_DATA; the home then
 * restarts the app through LoadingActivity with ResetDatabase.
 */
public class SyncSettingsActivity extends SherlockActivity {

	private static final String TAG = "SyncSettingsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_settings);
		setTitle(R.string.sync_settings);

		final SharedPreferences launchPrefs = getSharedPreferences(LoadingActivity.LAUNCH_PREFS, MODE_PRIVATE);

		CheckBox syncOnLaunch = (CheckBox) findViewById(R.id.sync_on_launch);
		syncOnLaunch.setChecked(launchPrefs.getBoolean(LoadingActivity.SYNC_LAUNCH_PREF, true));
		syncOnLaunch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				launchPrefs.edit().putBoolean(LoadingActivity.SYNC_LAUNCH_PREF, isChecked).commit();
			}
		});

		TextView lastSync = (TextView) findViewById(R.id.last_sync);
		long lastSyncTime = launchPrefs.getLong(LoadingActivity.LAST_SYNC_TIME, 0);
		if (lastSyncTime == 0) {
			lastSync.setText(getString(R.string.last_sync, getString(R.string.never)));
		} else {
			Date date = new Date(lastSyncTime);
			String when = DateFormat.getDateFormat(this).format(date) + " " + DateFormat.getTimeFormat(this).format(date);
			lastSync.setText(getString(R.string.last_sync, when));
		}

		Button clearData = (Button) findViewById(R.id.clear_data_button);
		clearData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showClearDataAlert();
			}
		});
	}

	private void showClearDataAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.clear_data);
		builder.setMessage(R.string.clear_data_message);
		builder.setPositiveButton(R.string.continue_dialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DatabaseService database = Factory.getMainDatabase();
				try {
					database.lock();
					database.deleteDatabase();
				} finally {
					database.unlock();
				}
				setResult(MainActivity.RESULT_CLEAR_DATA);
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}

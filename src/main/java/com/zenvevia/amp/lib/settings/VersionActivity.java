/*
 * Shows the app name and the installed package's version name and code, formatted through the
 * version_text string resource.
 */
package com.zenvevia.amp.lib.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.zenvevia.amp.lib.R;

/**
 * Shows the app's name and installed version; opened from the slide menu's Version row.
 */
public class VersionActivity extends SherlockActivity {

	private static final String TAG = "VersionActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version);
		setTitle(R.string.version);

		// Stays empty if the package info can't be read, so the version line is blank instead of
		// the screen failing.
		String version = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// versionName and then versionCode fill version_text as its format arguments, in that
			// order.
			version = getString(R.string.version_text, info.versionName, info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no package info for " + getPackageName());
		}

		((TextView) findViewById(R.id.app_name)).setText(R.string.app_name);
		((TextView) findViewById(R.id.version_name)).setText(version);
	}
}

package com.zenvevia.amp.lib.userguide;

import android.os.Bundle;
import android.webkit.WebView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.res.ResourceUtils;

/**
 * The built-in guide to the map screens (raw user_guide), shown when the map has no user guide
 * item of its own.
 */
public class UserGuideActivity extends AMPActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.user_guide);
		setTitle(getIntent().getStringExtra("Name"));

		WebView webview = (WebView) findViewById(R.id.webview);
		String html = ResourceUtils.loadResToString(R.raw.user_guide, this);
		webview.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
	}
}

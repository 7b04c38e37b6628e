package com.zenvevia.amp.lib.sn.twitter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;

/**
 * Shows a Twitter page: the account named by the "Content" extra, or "Content" itself when it is
 * a web address, as for the sign-in page that TwitterHelper opens. When a page goes to the
 * TwitterHelper callback address, this activity ends and answers with that address in the extra
 * "Url".
 */
public class TwitterActivity extends AMPActivity {
	private static final String TAG = "TwitterActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.twitter);
		setTitle(getIntent().getStringExtra("Name"));

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(TwitterHelper.CALLBACK_URL)) {
					Log.d(TAG, "callback " + url);
					Intent result = new Intent();
					result.putExtra("Url", url);
					setResult(RESULT_OK, result);
					finish();
					return true;
				}
				return false;
			}
		});

		String content = getIntent().getStringExtra("Content");
		String url = content.startsWith("http") ? content : getPageUrl(content);
		Log.d(TAG, "loading " + url);
		webview.loadUrl(url);
	}

	/**
	 * The page of the account name, with or without its leading "@".
	 */
	protected String getPageUrl(String content) {
		return getString(R.string.twitter_url) + content.replaceFirst("^@", "");
	}
}

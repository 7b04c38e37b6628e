/*
 * Checks that the two Twitter items load their web pages. It also checks the sign-in screen opened
 * with an authorize address: ordinary Twitter pages load in its web view, but the callback address
 * finishes the screen and is returned to the caller as the Url extra.
 */
package com.zenvevia.amp.lib.sn.twitter;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.SocialTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {
	@Rule
	public AppProcess host = AppProcess.notStarted();

	@Test
	public void twitterItemsShowTheAccountsOrTheHashtagsPage() throws Exception {
		SocialTestSupport.start(host);

		Activity account = host.open(4003);
		assertTrue(account instanceof TwitterActivity);
		assertEquals("Zoo on Twitter", account.getTitle());
		assertEquals("https://twitter.com/CincinnatiZoo", shadowOf((WebView) account.findViewById(R.id.webview)).getLastLoadedUrl());

		Activity hashtag = host.open(4004);
		assertTrue(hashtag instanceof TwitterHashTagActivity);
		assertEquals("https://twitter.com/hashtag/ZooBabies", shadowOf((WebView) hashtag.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void theSignInPageEndsOnTheCallbackAddressAndAnswersIt() {
		// as TwitterHelper.login opens it for a request token
		String authorize = "https://api.twitter.com/oauth/authorize?oauth_token=request-token";
		// The Content extra is the address the screen loads, as the check below shows.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class)
				.putExtra("Name", "Twitter Login").putExtra("Content", authorize);
		// setup runs the activity through create, start and resume, so the page has been loaded
		// when it returns.
		Activity signIn = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
		WebView page = (WebView) signIn.findViewById(R.id.webview);
		assertEquals(authorize, shadowOf(page).getLastLoadedUrl());
		WebViewClient client = shadowOf(page).getWebViewClient();

		// false lets the web view load this page itself, and the screen stays open.
		assertFalse(client.shouldOverrideUrlLoading(page, "https://api.twitter.com/login?redirect_after_login=authorize"));
		assertFalse(signIn.isFinishing());
		String callback = "amp://twitter?oauth_token=request-token&oauth_verifier=verifier";
		// true means the screen takes the address itself: it finishes with RESULT_OK and passes
		// the whole callback on, which is what ProfileTest feeds back through onActivityResult.
		assertTrue(client.shouldOverrideUrlLoading(page, callback));
		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals(callback, shadowOf(signIn).getResultIntent().getStringExtra("Url"));
	}
}

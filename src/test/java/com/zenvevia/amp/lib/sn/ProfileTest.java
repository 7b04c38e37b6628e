/*
 * Covers the social profile screen, first with no logins and then with logins from an earlier run.
 * With no logins, Facebook login goes to the SDK's login activity and Twitter login fails for want
 * of a request token. A refused sign-in leaves Twitter logged out, and Post needs a logged-in
 * network. With stored logins the screen shows both logins, logs Twitter out and clears its token
 * from the preferences.
 */
package com.zenvevia.amp.lib.sn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.zenvevia.amp.lib.AppProcess.nextStarted;
import static com.zenvevia.amp.lib.AppProcess.waitFor;
import static com.zenvevia.amp.lib.AppProcess.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Package-wide, so the other social tests can open the same profile item.
	 */
	static final int SOCIAL_PROFILE = 4001;

	@Rule
	public AppProcess host = AppProcess.notStarted();

	@Test
	public void theProfileHandsFacebookLoginToTheSdkAndTwitterLoginToTwittersSignInPage() throws Exception {
		SocialTestSupport.start(host);
		Activity profile = host.open(SOCIAL_PROFILE);

		assertTrue(profile instanceof PbnProfileActivity);
		assertEquals("Social Profile", profile.getTitle());
		assertTrue(host.getVisibleTexts().containsAll(java.util.Arrays.asList("Facebook", "Log in with Facebook", "Twitter", "Post")));
		// With no Twitter token stored, Twitter's button starts as Log In.
		assertEquals("Log In", text(profile, R.id.twitter_button));

		profile.findViewById(R.id.facebook_button).performClick();
		// Facebook login is handed to the SDK's own login activity, not to a screen of the app.
		assertEquals("com.facebook.LoginActivity", nextStarted(profile).getComponent().getClassName());

		// the sign-in page needs a request token from Twitter first, which does not answer here
		profile.findViewById(R.id.twitter_button).performClick();
		// The failure comes after the click returns, so the test waits for its toast, and no
		// sign-in screen is started.
		waitFor(() -> "Login failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(nextStarted(profile));
		// a sign-in the user refused comes back without a verifier
		((FragmentActivity) profile).getSupportFragmentManager().findFragmentById(R.id.layout)
				.onActivityResult(8933, Activity.RESULT_OK, new Intent().putExtra("Url", "amp://twitter?denied=request-token"));
		// A result whose address carries no verifier leaves the button at Log In.
		assertEquals("Log In", text(profile, R.id.twitter_button));

		// posting needs a network logged in
		profile.findViewById(R.id.post_button).performClick();
		// With neither network logged in, Post shows this alert and starts no post screen.
		assertEquals("Log in to Facebook or Twitter first.", SocialTestSupport.alertMessage(host));
		assertNull(nextStarted(profile));
	}

	@Test
	public void loginsOfAnEarlierRunAreShownAndTwitterLogsOut() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SocialTestSupport.cacheFacebookLogin(app, "publish_actions");
		SocialTestSupport.storeTwitterLogin(app, "zoofan");
		SocialTestSupport.start(host);
		Activity profile = host.open(SOCIAL_PROFILE);

		assertEquals("Log Out", text(profile, R.id.fb_login_text));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.facebook_status).getVisibility());
		assertEquals("Logged in as", text(profile, R.id.twitter_status));
		assertEquals("zoofan", text(profile, R.id.twitter_login_id));
		assertEquals("Log Out", text(profile, R.id.twitter_button));

		profile.findViewById(R.id.twitter_button).performClick();
		assertEquals("Log In", text(profile, R.id.twitter_button));
		assertEquals(View.GONE, profile.findViewById(R.id.twitter_login_id).getVisibility());
		// Logging out removes the stored token from the app's preferences file, not just from the
		// screen.
		assertFalse(app.getSharedPreferences(app.getString(R.string.prefs_file_name), Context.MODE_PRIVATE).contains("TwitterToken"));

		profile.findViewById(R.id.post_button).performClick();
		Intent post = nextStarted(profile);
		// Facebook is still logged in, so Post now opens the post screen.
		assertEquals(ProfilePostActivity.class.getName(), post.getComponent().getClassName());
	}

}

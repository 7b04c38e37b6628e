/*
 * Opens a page and drives its Share menu. With Twitter logged out, the alert's Log In button leads
 * to the social profile screen. With cached logins, sends to both Facebook and Twitter end in a
 * failure alert, because SocialTestSupport points both services where nothing answers. Logins must
 * be stored before SocialTestSupport.start so they are in place when the app starts.
 */
package com.zenvevia.amp.lib.sn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static com.zenvevia.amp.lib.AppProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A page's Share button hands Facebook and Twitter over to the social classes. */
@RunWith(RobolectricTestRunner.class)
public class PageShareTest {
	private static final int NEW_ARRIVALS = 4006;

	/**
	 * The rule does not start the app; each test calls SocialTestSupport.start itself, so it can
	 * store logins first.
	 */
	@Rule
	public AppProcess host = AppProcess.notStarted();

	@Test
	public void sharingWhileLoggedOutLeadsToTheSocialProfile() throws Exception {
		SocialTestSupport.start(host);
		Activity page = host.open(NEW_ARRIVALS);

		share(page, "Twitter");
		assertEquals("Log in to Twitter to share this page.", SocialTestSupport.alertMessage(host));
		Button login = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Log In", login.getText().toString());
		login.performClick();
		// follow gives the screen that the Log In button started, and its Id extra shows it is the
		// profile item's screen.
		Activity profile = host.follow();
		assertTrue(profile instanceof PbnProfileActivity);
		assertEquals(ProfileTest.SOCIAL_PROFILE, profile.getIntent().getIntExtra("Id", 0));
	}

	@Test
	public void aSharedPageIsPostedToFacebookOrTweetedAndAFailureIsTold() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SocialTestSupport.cacheFacebookLogin(app, "publish_actions");
		SocialTestSupport.storeTwitterLogin(app, "zoofan");
		SocialTestSupport.start(host);
		// the profile screen opens the Facebook session of the earlier login
		host.open(ProfileTest.SOCIAL_PROFILE);
		Activity page = host.open(NEW_ARRIVALS);

		assertTrue(page instanceof PageActivity);
		share(page, "Facebook");
		// The answer comes after the click returns, so waitFor polls until an alert is up.
		waitFor(() -> SocialTestSupport.alertMessage(host) != null);
		assertEquals("Your post could not be sent to Facebook. Please try again later.", SocialTestSupport.alertMessage(host));
		// Dismissing this alert lets the next wait see the Twitter alert; with the Facebook alert
		// still up, that wait would end at once on the old message.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		share(page, "Twitter");
		waitFor(() -> SocialTestSupport.alertMessage(host) != null);
		assertEquals("Your tweet could not be sent. Please try again later.", SocialTestSupport.alertMessage(host));
	}

	/**
	 * The Share button has the id email_button. The helper checks the four options in order and
	 * clicks the named one by its index in that list.
	 */
	private static void share(Activity page, String network) {
		page.findViewById(R.id.email_button).performClick();
		ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[Facebook, Twitter, Email, Cancel]", Arrays.toString(options.getItems()));
		options.clickOnItem(Arrays.asList(options.getItems()).indexOf(network));
	}
}

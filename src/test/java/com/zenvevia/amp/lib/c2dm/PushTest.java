/*
 * Tests push registration and delivery. setUp starts only the data service, then each test
 * launches the app and plays the push service's side through pushServiceSends. That helper
 * broadcasts the intent, runs the main looper so the receiver reacts, and then runs the
 * C2DMReceiver service it started. Results are awaited with waitFor because the posted
 * registration and the notification arrive later.
 */
package com.zenvevia.amp.lib.c2dm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.auth.AccountsScreens;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.accounts.PushRegistration;

import static com.zenvevia.amp.lib.AppProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering for push messages with the data service, and a push message opening its item. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Left not started so setUp can bring up the data service alone before the app launches.
	 */
	@Rule
	public AppProcess host = AppProcess.notStarted();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		host.startDataService();
	}

	/** What the push service sends to the app's receiver, handed on to C2DMReceiver as the app does. */
	private void pushServiceSends(Intent intent) {
		// The app's package name is added as the category, which addresses the push intent to this
		// app.
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the C2DMReceiver start the receiver made, and fails the test if it made none.
		AccountsScreens.runStartedService(C2DMReceiver.class);
	}

	@Test
	public void theStartRegistersAndTheRegistrationIdIsPostedToTheDataService() throws Exception {
		// The device id set here is what the registration posts as UDID.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("353918058381694");

		// the start hands the registration to the push service
		host.launch();
		// The first service the launch starts is the registration request to the push service.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("dummy@google.com", register.getStringExtra("sender"));

		pushServiceSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91bHun4MxP5egoKMwt2KZFBaFUH"));

		// The posted registration is the second device entry, so the wait is for two.
		waitFor(() -> PushRegistration.getDevices().size() == 2);
		JsonObject device = PushRegistration.getDevices().get(1);
		// The registration id sent in the broadcast becomes DeviceToken.
		assertEquals("{\"AppDomainId\":\"1\",\"DeviceToken\":\"APA91bHun4MxP5egoKMwt2KZFBaFUH\",\"DeviceType\":\"AndroidDevice\",\"UDID\":\"353918058381694\"}", device.toString());
	}

	@Test
	public void aMessageShowsANotificationThatOpensItsItem() throws Exception {
		host.launch();
		host.tap("Accept");

		pushServiceSends(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("payload", "{\"aps\":{\"alert\":\"Member Night is this Friday!\"},\"c\":{\"Path\":\"/1/40/10000/10006/\"}}"));

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The notification text is the alert inside aps.
		assertEquals("Member Night is this Friday!", notification.extras.getString(Notification.EXTRA_TEXT));

		// Sending the content intent does what tapping the notification does; following it shows
		// the page the message's path leads to.
		notification.contentIntent.send();
		host.follow();
		assertTrue(host.describe(), host.getActivity() instanceof PageActivity);
		assertEquals("Member Night", host.getActivity().getTitle().toString());
	}

	@Test
	public void aMessageWhosePathEndsInNoItemOpensTheHomeScreen() throws Exception {
		host.launch();
		host.tap("Accept");

		pushServiceSends(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("payload", "{\"aps\":{\"alert\":\"Zoo news\"},\"c\":{\"Path\":\"/news/spring-babies/\"}}"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// A path with no item in it gives item id 0, which opens the home screen.
		assertEquals(0, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("ItemIdToLoad", -1));

		notification.contentIntent.send();
		host.follow();
		assertTrue(host.describe(), host.getActivity() instanceof MainActivity);
	}
}

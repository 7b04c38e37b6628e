/*
 * Tests the friend finder screen against the data service the host runs. setUp opens the screen
 * from the Members menu and takes the FriendFinderManager from the app's injector, so friends()
 * reads that manager's list. Sharing goes through the screen and share, after which the test must
 * run the FriendFinderService the screen started and feed positions with host.locateAt. Other
 * devices are played by call, which posts straight to the service's friend-finder paths. waitFor
 * pumps the host until the service's or the manager's state matches.
 */
package com.zenvevia.amp.lib.ff;

import android.app.Activity;
import android.content.Intent;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.MainLegacyTabsActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.auth.AccountsScreens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing this device's position under a PIN and following friends by theirs. */
@RunWith(RobolectricTestRunner.class)
public class FriendFinderTest {
	@Rule
	public AppProcess host = new AppProcess();
	private String friendFinderUrl;
	private FriendFinderManager ffManager;

	@Before
	public void setUp() {
		AccountsScreens.toMembers(host);
		// Base of the friend-finder paths that call appends to.
		friendFinderUrl = host.base + "Content.svc/app/1/friendfinder/";
		host.tap("Find My Friends");
		ffManager = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(FriendFinderManager.class);
	}

	/** Shares under the name; the PIN shown and the service the screen starts. */
	private int share(String name) {
		host.type(R.id.ff_name, name);
		host.tap("Share My Location");
		// The visible texts are joined with newlines so one search covers all of them; the first
		// number after PIN is returned.
		Matcher m = Pattern.compile("Friends can follow you with PIN (\\d+)\\.").matcher(String.join("\n", host.getVisibleTexts()));
		assertTrue(host.describe(), m.find());
		return Integer.parseInt(m.group(1));
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 100 rounds of follow plus 50 ms, about five seconds, before the final assert
		// fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			host.follow();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** What another device or the test asks of the friend-finder service: status, or 404. */
	private String call(String method, String path, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(friendFinderUrl + path).openConnection();
		// Without a body the request stays a GET; any other method needs a body to be set.
		if (body != null) {
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (conn.getResponseCode() != 200) {
			// Every non-200 answer collapses to "404", which is what an unshared PIN returns.
			return "404";
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private String status(int pin) {
		try {
			return call("GET", "status/" + pin, null);
		} catch (IOException e) {
			// status is called inside waitFor lambdas, which can't throw a checked exception.
			throw new AssertionError(e);
		}
	}

	private List<String> friends() {
		List<String> friends = new ArrayList<String>();
		for (Friend friend : ffManager.getFriends()) {
			// Name, then the position as lat,lng, the form the assertions compare against.
			friends.add(friend.getName() + " " + friend.getLatitude() + "," + friend.getLongitude());
		}
		return friends;
	}

	@Test
	public void sharingUnderANameSendsThePositionUntilStopped() throws Exception {
		assertTrue(host.describe(), host.getVisibleTexts().contains("You are not sharing your location."));
		int pin = share("Maya");

		// The screen only starts the service; running it is what makes positions get sent.
		AccountsScreens.runStartedService(FriendFinderService.class);
		host.locateAt(39.1460, -84.5090);
		waitFor(() -> status(pin).equals("{\"Pin\":" + pin + ",\"Name\":\"Maya\",\"Latitude\":39.146,\"Longitude\":-84.509}"));
		// The service also keeps the last position it sent.
		assertEquals(39.146, FriendFinderService.getLastLocationSent().getLatitude(), 0);

		host.tap("Stop Sharing");
		// Stop Sharing stops the service, after which the PIN reads as 404.
		assertEquals(FriendFinderService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(host.describe(), host.getVisibleTexts().contains("You are not sharing your location."));
		assertEquals("404", status(pin));
	}

	@Test
	public void followedFriendsAreListedAndKeptFreshWhileSharing() throws Exception {
		host.type(R.id.ff_friend_pin, "1111");
		host.tap("Follow");
		// An unknown PIN is refused with a toast and isn't followed.
		assertEquals("No one shares PIN 1111.", ShadowToast.getTextOfLatestToast());
		host.type(R.id.ff_friend_pin, "4821");
		host.tap("Follow");
		host.type(R.id.ff_friend_pin, "7350");
		host.tap("Follow");
		assertTrue(host.describe(), host.getVisibleTexts().containsAll(List.of("Grandma Rose", "Scout Troop 12")));

		share("Maya");
		AccountsScreens.runStartedService(FriendFinderService.class);
		// Grandma walks on; the troop stops sharing.
		call("POST", "location", "{\"Pin\":4821,\"Name\":\"Grandma Rose\",\"Latitude\":39.1468,\"Longitude\":-84.5102}");
		call("POST", "stop", "{\"Pin\":7350}");
		// Locating while sharing makes the service send and refresh the followed friends: one has
		// moved, and the other no longer shares and drops out.
		host.locateAt(39.1460, -84.5090);

		waitFor(() -> friends().equals(List.of("Grandma Rose 39.1468,-84.5102")));
		// with the service out of reach for a while, the friends followed stay
		host.pointDataServiceAt("http://127.0.0.1:1/");
		ffManager.updateFriends();
		assertEquals(List.of("Grandma Rose 39.1468,-84.5102"), friends());
	}

	@Test
	public void theLegacyHomeFollowsTheFriendsStoredBefore() throws Exception {
		host.type(R.id.ff_friend_pin, "4821");
		host.tap("Follow");
		// Following fills in the friend's position at once.
		assertEquals(List.of("Grandma Rose 39.1451,-84.5087"), friends());
		call("POST", "location", "{\"Pin\":4821,\"Name\":\"Grandma Rose\",\"Latitude\":39.1468,\"Longitude\":-84.5102}");

		Activity ff = host.getActivity();
		// Opening the legacy home makes it refresh the friends stored earlier, which brings in the
		// posted position.
		ff.startActivity(new Intent(ff, MainLegacyTabsActivity.class));
		host.follow();

		waitFor(() -> friends().equals(List.of("Grandma Rose 39.1468,-84.5102")));
	}
}

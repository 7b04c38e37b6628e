/*
 * Exercises the login gate from the Members menu, which setUp opens before each test. Tapping a
 * gated item shows a login dialog, logIn fills it in, and the tests check what opens afterwards
 * and what Credentials keeps. Login state is read from Credentials with the current activity, so a
 * later tap uses the role stored earlier and skips the dialog.
 */
package com.zenvevia.amp.lib.auth;

import android.app.Dialog;
import android.widget.EditText;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login gate of items with an AccessLevel, the login screen and the member card. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Before
	public void setUp() {
		AccountsScreens.toMembers(host);
	}

	private void logIn(String userName, String password) {
		// Reads the dialog the host is showing now, so an item must have been tapped first.
		Dialog dialog = host.getDialog();
		((EditText) dialog.findViewById(R.id.login_user_name)).setText(userName);
		((EditText) dialog.findViewById(R.id.login_password)).setText(password);
		host.tap("Log In");
	}

	private void assertShown(String text) {
		assertTrue(host.describe(), host.getVisibleTexts().contains(text));
	}

	@Test
	public void theMemberCardAsksForALoginAndThenShowsTheMember() {
		host.tap("Member Card");
		assertShown("Member Login");

		logIn("ann.keller", "okapi-77");

		// A successful login goes straight on to the item that asked for it.
		assertTrue(host.describe(), host.getActivity() instanceof MemberCardActivity);
		List<String> texts = host.getVisibleTexts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Zoo Member", "Member Since 2019", "ann.keller", "CZ-204518")));

		// Once logged in, role 2 opens what needs role 2 without asking again.
		assertTrue(host.describe(), host.open(10003) instanceof PageActivity);
	}

	@Test
	public void aWrongPasswordOrTooLowARoleKeepsTheItemClosed() {
		host.tap("Keeper Chats");
		logIn("ann.keller", "wrong");
		assertShown("The user name or password was not accepted, or the login service could not be reached.");
		// A refused login stores nothing, so Credentials still reports logged out.
		assertFalse(Credentials.isLoggedIn(host.getActivity()));

		host.tap("Cancel");
		// Cancel dismisses the dialog and leaves the menu current.
		assertNull(host.describe(), host.getDialog());
		assertTrue(host.getActivity() instanceof MenuActivity);

		host.tap("Keeper Chats");
		logIn("BEN.ORTIZ", "giraffe22");
		// This login succeeds with role 1, below what the item needs, so the refusal follows
		// instead of the item.
		assertEquals(1, Credentials.getLoggedInRole(host.getActivity()));
		assertShown("Your membership does not include this content.");
		host.tap("OK");

		// Logged in with too low a role: no login dialog any more, only the refusal.
		host.tap("Keeper Chats");
		assertShown("Your membership does not include this content.");
		host.tap("OK");
		assertTrue(host.describe(), host.getActivity() instanceof MenuActivity);
	}

	@Test
	public void theLoginScreenLogsInAndOut() {
		host.tap("Member Login");
		assertShown("You are not logged in.");
		host.tap("Log In");
		logIn("ann.keller", "okapi-77");
		// The login screen reflects the new state without being reopened.
		assertShown("Logged in as ann.keller");

		host.tap("Log Out");
		assertShown("You are not logged in.");
		// Logging out clears the stored member id.
		assertNull(Credentials.getMemberId(host.getActivity()));
	}
}

/*
 * Registers a small ContentProvider under the old contacts authority "contacts" and checks what
 * ContactAPISdk3 builds from it. The provider answers by URI path: /people always lists both
 * people. /contact_methods/email and /phones return rows only when queried with selection "person
 * = ?" and first argument "1". Results are serialized with Gson, so each assertion compares a
 * whole structure, including field names, order and empty lists.
 */
package com.zenvevia.amp.lib.map.gps_map.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Reading the phone's contacts through the old contacts provider, here a small one in the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactAPISdk3Test {

	/** Two people; Ann has two e-mail addresses and a phone, Bob none. */
	public static class Contacts extends ContentProvider {
		/**
		 * Dispatches on the path alone. The projection and sort order are ignored.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			String path = uri.getPath();
			if (path.equals("/people")) {
				MatrixCursor people = new MatrixCursor(new String[] { "_id", "display_name" });
				people.addRow(new Object[] { "1", "Ann Lee" });
				people.addRow(new Object[] { "2", "Bob Ray" });
				return people;
			}
			// True only for a per-person query for id 1. Any other person gets empty email and
			// phone cursors.
			boolean ann = "person = ?".equals(selection) && "1".equals(args[0]);
			if (path.equals("/contact_methods/email")) {
				MatrixCursor emails = new MatrixCursor(new String[] { "_id", "person", "name", "identity", "data" });
				if (ann) {
					emails.addRow(new Object[] { "10", "1", "", "", "ann@example.com" });
					emails.addRow(new Object[] { "11", "1", "", "", "ann.lee@example.org" });
				}
				return emails;
			}
			// Every other path, /phones included, gets a phones cursor. Only /phones for person 1
			// has a row.
			MatrixCursor phones = new MatrixCursor(new String[] { "_id", "person", "number", "type" });
			if (ann && path.equals("/phones")) {
				phones.addRow(new Object[] { "20", "1", "513-555-0100", "2" });
			}
			return phones;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded. The write methods below are never
			// called by these tests.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void theContactListHoldsEveryPersonWithTheirEmailAddressesAndPhonesAreReadPerPerson() {
		Robolectric.setupContentProvider(Contacts.class, "contacts");
		ContactAPISdk3 api = new ContactAPISdk3();
		// The resolver must be set before any query method is called.
		api.setCr(RuntimeEnvironment.getApplication().getContentResolver());

		// Bob comes out with "email":[], not a missing field. Each email type is the empty string.
		assertEquals("{\"contacts\":[{\"id\":\"1\",\"displayName\":\"Ann Lee\",\"email\":[{\"address\":\"ann@example.com\",\"type\":\"\"},"
				+ "{\"address\":\"ann.lee@example.org\",\"type\":\"\"}]},{\"id\":\"2\",\"displayName\":\"Bob Ray\",\"email\":[]}]}",
				new Gson().toJson(api.newContactList()));
		assertEquals("[{\"number\":\"513-555-0100\",\"type\":\"2\"}]", new Gson().toJson(api.getPhoneNumbers("1")));
		// Person 2 matches no phone row, so the list is empty.
		assertEquals("[]", new Gson().toJson(api.getPhoneNumbers("2")));
	}
}

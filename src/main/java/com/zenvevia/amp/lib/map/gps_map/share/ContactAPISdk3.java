/*
 * Reads contacts through the older android.provider.Contacts API. newContactList queries the
 * People table and turns each row into a Contact holding its id, display name and the e-mail
 * addresses found by a second query per person. getPhoneNumbers runs the same kind of per-person
 * query against Phones. setCr must be called before any query method, because every query goes
 * through cr. The people cursor is kept in the cur field, while the e-mail and phone cursors are
 * closed once they have been read.
 */
package com.zenvevia.amp.lib.map.gps_map.share;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactAPISdk3 extends ContactAPI {

	public final String TAG = "ContactAPISdk3";
	private ContentResolver cr;
	private Cursor cur;

	@Override
	public Cursor getCur() {
		return cur;
	}

	@Override
	public void setCur(Cursor cur) {
		this.cur = cur;
	}

	@Override
	public ContentResolver getCr() {
		return cr;
	}

	@Override
	public void setCr(ContentResolver cr) {
		this.cr = cr;
	}

	@Override
	public Intent getContactIntent() {
		return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	}

	@Override
	public ContactList newContactList() {
		ContactList contacts = new ContactList();

		// The people cursor is stored in the shared cur field rather than a local, so getCur
		// returns it after this call; this method does not close it.
		cur = cr.query(Contacts.People.CONTENT_URI, null, null, null, null);
		// With zero rows the loop is skipped and an empty ContactList is returned.
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				Contact c = new Contact();
				// The row's _id serves both as the Contact id and as the person key for the e-mail
				// lookup below.
				String id = cur.getString(cur.getColumnIndex("_id"));
				c.setId(id);
				c.setDisplayName(cur.getString(cur.getColumnIndex("display_name")));

				// Each contact costs one extra query, so N people mean N+1 queries in all; phone
				// numbers are not fetched here.
				c.setEmail(getEmailAddresses(id));

				contacts.addContact(c);
			}
		}

		return contacts;
	}

	/**
	 * Returns all e-mail addresses of the given contact, using the older
	 * contacts API. The e-mail type is left blank.
	 */
	@Override
	public ArrayList<Email> getEmailAddresses(String id) {
		ArrayList<Email> emails = new ArrayList<Email>();

		Cursor emailCur = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null,
				"person = ?", new String[] { id }, null);
		while (emailCur.moveToNext()) {
			Log.d(TAG, "Column names: "+Arrays.toString(emailCur.getColumnNames()));
			Log.d(TAG, "email name name is data");
			Log.d(TAG, "email type column name is vnd.android.cursor.dir/email");
			Log.d(TAG, "email item type column name is vnd.android.cursor.item/email");
			Log.d(TAG, "email name = "+emailCur.getString(emailCur.getColumnIndex("name")));
			Log.d(TAG, "email identity = "+emailCur.getString(emailCur.getColumnIndex("identity")));
			Log.d(TAG, "email data = "+emailCur.getString(emailCur.getColumnIndex("data")));
			Log.d(TAG, "email _id = "+emailCur.getString(emailCur.getColumnIndex("_id")));
			Log.d(TAG, "email person = "+emailCur.getString(emailCur.getColumnIndex("person")));
			
			Log.d(TAG, "looking at emailCur object");
			Log.d(TAG, "data column index is "+emailCur.getColumnIndex("data"));
			Log.d(TAG, "email type column index is "+emailCur.getColumnIndex("vnd.android.cursor.dir/email"));
			
			Email e = new Email(emailCur.getString(emailCur.getColumnIndex("data")), "");
			emails.add(e);
		}
		emailCur.close();

		return emails;
	}

	@Override
	public ArrayList<Phone> getPhoneNumbers(String id) {
		ArrayList<Phone> phones = new ArrayList<Phone>();

		Cursor pCur = cr.query(Contacts.Phones.CONTENT_URI, null,
				"person = ?", new String[] { id }, null);
		while (pCur.moveToNext()) {
			// Both number and type are read as strings, so the type is passed to Phone as whatever
			// raw value the column stores.
			Phone p = new Phone(pCur.getString(pCur.getColumnIndex("number")), pCur.getString(pCur
					.getColumnIndex("type")));
			phones.add(p);
		}
		pCur.close();

		return phones;
	}
}

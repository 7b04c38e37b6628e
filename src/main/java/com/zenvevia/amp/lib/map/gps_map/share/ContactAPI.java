package com.zenvevia.amp.lib.map.gps_map.share;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Access to the phone's contacts: a picker intent, the contact list with e-mail addresses, and a
 * contact's phone numbers.
 */
public abstract class ContactAPI {

	public abstract Cursor getCur();

	public abstract void setCur(Cursor cur);

	public abstract ContentResolver getCr();

	public abstract void setCr(ContentResolver cr);

	public abstract Intent getContactIntent();

	public abstract ContactList newContactList();

	public abstract ArrayList<Email> getEmailAddresses(String id);

	public abstract ArrayList<Phone> getPhoneNumbers(String id);
}

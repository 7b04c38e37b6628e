package com.zenvevia.amp.lib.map.gps_map.share;

import java.util.ArrayList;

/**
 * The contacts read from the phone, in the order they were added.
 */
public class ContactList {

	private ArrayList<Contact> contacts = new ArrayList<Contact>();

	public void addContact(Contact contact) {
		contacts.add(contact);
	}
}

package com.zenvevia.amp.lib.map.gps_map.share;

import java.util.ArrayList;

/**
 * One contact: its id, display name and e-mail addresses.
 */
public class Contact {

	private String id;
	private String displayName;
	private ArrayList<Email> email;

	public void setId(String id) {
		this.id = id;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setEmail(ArrayList<Email> email) {
		this.email = email;
	}
}

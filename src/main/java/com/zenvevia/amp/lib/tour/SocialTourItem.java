package com.zenvevia.amp.lib.tour;

import com.zenvevia.amp.lib.item.Item;

/**
 * A stop of a social tour: an item with its location and a short description (the stop's
 * tourstopdescription property, or its content).
 */
public class SocialTourItem extends Item {

	private String shortDescription;

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
}

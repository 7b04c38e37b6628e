package com.zenvevia.amp.lib.web;

import com.zenvevia.amp.lib.item.Item;

/**
 * A saved web link: a row of the user database's Favorites table that holds a Url and a Name.
 */
public class Bookmark extends Item {

	private String url;

	public Bookmark() {
		setItemType("url");
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

/*
 * Stand-in for the RSS reader's article (com.tmm.android.rssreader.util.Article), which no registry serves:
 * one <item> of an RSS 2.0 feed as RssReader reads it.
 */
package com.tmm.android.rssreader.util;

import java.net.URL;

public class Article {

	private String title;
	private String description;
	private URL url;

	public Article(String title, String description, URL url) {
		this.title = title;
		this.description = description;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The item's link, or null when the feed gives none or not a valid one.
	 */
	public URL getUrl() {
		return url;
	}
}

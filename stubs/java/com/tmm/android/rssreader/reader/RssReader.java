/*
 * Stand-in for the RSS reader (com.tmm.android.rssreader.reader.RssReader), which no registry serves: fetches an
 * RSS 2.0 feed over HTTP and reads the title, description and link of each <item>.
 */
package com.tmm.android.rssreader.reader;

import android.util.Log;
import android.util.Xml;

import com.tmm.android.rssreader.util.Article;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RssReader {

	private static final String TAG = "RssReader";

	/**
	 * Reads the feed at feedUrl. Blocks on the network, so it must not run on the main thread. A feed that
	 * cannot be fetched or parsed gives the articles read so far (none if it could not be fetched).
	 */
	public static List<Article> getLatestRssFeed(String feedUrl) {
		List<Article> articles = new ArrayList<Article>();
		InputStream in = null;
		try {
			in = new URL(feedUrl).openStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);

			boolean inItem = false;
			String title = "";
			String description = "";
			String link = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("item".equals(name)) {
						inItem = true;
						title = "";
						description = "";
						link = null;
					} else if (inItem && "title".equals(name)) {
						title = parser.nextText().trim();
					} else if (inItem && "description".equals(name)) {
						description = parser.nextText().trim();
					} else if (inItem && "link".equals(name)) {
						link = parser.nextText().trim();
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
					inItem = false;
					articles.add(new Article(title, description, toUrl(link)));
				}
				event = parser.next();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not read feed " + feedUrl, e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Could not parse feed " + feedUrl, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "Could not close feed " + feedUrl, e);
				}
			}
		}
		Log.d(TAG, "Read " + articles.size() + " articles from " + feedUrl);
		return articles;
	}

	private static URL toUrl(String link) {
		if (link == null) {
			return null;
		}
		try {
			return new URL(link);
		} catch (MalformedURLException e) {
			Log.d(TAG, "Not a valid link: " + link);
			return null;
		}
	}
}

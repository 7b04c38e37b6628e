package com.zenvevia.amp.lib.radio;

/**
 * One entry of a play list: the URL to play and whether it is a live stream.
 */
public class PlaylistEntry {
	public final long id;
	public final String url;
	public final String title;
	public final boolean isStream;
	public final int order;

	public PlaylistEntry(long id, String url, String title, boolean isStream, int order) {
		this.id = id;
		this.url = url;
		this.title = title;
		this.isStream = isStream;
		this.order = order;
	}
}

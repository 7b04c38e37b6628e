package com.zenvevia.amp.lib.poi;

import com.zenvevia.amp.lib.item.Item;

/**
 * A media item together with the address of its media file (the item's mediaurl property).
 */
public class MediaItem extends Item {

	private String mediaUrl;

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}
}

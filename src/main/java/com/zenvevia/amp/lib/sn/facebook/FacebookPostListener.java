package com.zenvevia.amp.lib.sn.facebook;

/**
 * Told when a Facebook feed post has finished. A null response means the post failed.
 */
public interface FacebookPostListener {

	public void finishedFacebookRequest(String response);
}

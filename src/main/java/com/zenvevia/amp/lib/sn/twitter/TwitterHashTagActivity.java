package com.zenvevia.amp.lib.sn.twitter;

import com.zenvevia.amp.lib.R;

/**
 * Shows the Twitter page of the hashtag in the "Content" extra, with or without its leading "#".
 */
public class TwitterHashTagActivity extends TwitterActivity {

	@Override
	protected String getPageUrl(String content) {
		return getString(R.string.twitter_hashtag_url) + content.replaceFirst("^#", "");
	}
}

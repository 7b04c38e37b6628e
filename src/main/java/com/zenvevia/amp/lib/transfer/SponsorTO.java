package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of Sponsor: one ad. AdType ("banner", "fullscreen") and ImageSizingMode are kept in lower
 * case, as they are compared.
 */
public class SponsorTO extends ObjectTO {
	private String imageUrl;
	private String navigateUrl;
	private String adType;
	private int displayTime;
	private String imageSizingMode;
	private int timer;

	@Override
	public void canonicalize() {
		adType = lowerCase(adType);
		imageSizingMode = lowerCase(imageSizingMode);
	}

	@Override
	protected void putValues(ContentValues values) {
		values.put("[ImageUrl]", imageUrl);
		values.put("[NavigateUrl]", navigateUrl);
		values.put("[AdType]", adType);
		values.put("[DisplayTime]", displayTime);
		values.put("[ImageSizingMode]", imageSizingMode);
		values.put("[Timer]", timer);
	}
}

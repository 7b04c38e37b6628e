package com.zenvevia.amp.lib.sponsor;

import android.graphics.drawable.Drawable;

/**
 * One sponsor ad (a row of Sponsor): its image, the link a tap opens and the views and clicks not
 * yet uploaded. itemId is the item a static ad belongs to, 0 for rotating banners.
 */
public class AdItem {

	public enum AdType {
		BANNER,
		FULL_SCREEN
	}

	private int id;
	private int itemId;
	private Drawable bannerImage;
	private String imageUrl;
	private String imageName;
	private String navigateUrl;
	private AdType adType = AdType.BANNER;
	private String sizingMode;
	private int displayOrder;
	/**
	 * Seconds the ad stays on screen.
	 */
	private int displayTime;
	private int viewCount;
	private int clickCount;

	public AdItem(int id, int itemId, Drawable bannerImage, String imageUrl, String imageName, String navigateUrl) {
		this.id = id;
		this.itemId = itemId;
		this.bannerImage = bannerImage;
		this.imageUrl = imageUrl;
		this.imageName = imageName;
		this.navigateUrl = navigateUrl;
	}

	public int getId() {
		return id;
	}

	public int getItemId() {
		return itemId;
	}

	public Drawable getBannerImage() {
		return bannerImage;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getNavigateUrl() {
		return navigateUrl;
	}

	public AdType getAdType() {
		return adType;
	}

	/**
	 * Takes the Sponsor.AdType column: "fullscreen" gives FULL_SCREEN, anything else BANNER.
	 */
	public void setAdType(String adType) {
		if ("fullscreen".equalsIgnoreCase(adType)) {
			this.adType = AdType.FULL_SCREEN;
		} else {
			this.adType = AdType.BANNER;
		}
	}

	public void setSizingMode(String sizingMode) {
		this.sizingMode = sizingMode;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public int getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public void incrementViewCount() {
		viewCount++;
	}

	public void decrementViewCount() {
		viewCount--;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public void incrementClickCount() {
		clickCount++;
	}

	public void decrementClickCount() {
		clickCount--;
	}
}

/*
 * A survey answer item that also holds the drawable resource id for its checkbox state, unchecked
 * or checked.
 */
package com.zenvevia.amp.lib.survey;

import com.zenvevia.amp.lib.item.Item;

public class SurveyAnswer extends Item
{
	private int checkmarkDrawable;

	public void setCheckmarkDrawable(int checkmarkDrawable) {
		this.checkmarkDrawable = checkmarkDrawable;
	}

	public int getCheckmarkDrawable() {
		return this.checkmarkDrawable;
	}
}

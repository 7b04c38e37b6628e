package com.zenvevia.amp.lib.transfer;

/**
 * Response of the ItemKeywords service.
 */
public class ItemKeywordResponseTO extends AbstractResponseTO<ItemKeywordTO> {
}

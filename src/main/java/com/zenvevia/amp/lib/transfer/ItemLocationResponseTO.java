package com.zenvevia.amp.lib.transfer;

/**
 * Response of the ItemLocation service.
 */
public class ItemLocationResponseTO extends AbstractResponseTO<ItemLocationTO> {
}

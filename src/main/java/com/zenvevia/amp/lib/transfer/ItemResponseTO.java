package com.zenvevia.amp.lib.transfer;

/**
 * Response of the Item service.
 */
public class ItemResponseTO extends AbstractResponseTO<ItemTO> {
}

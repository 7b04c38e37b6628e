package com.zenvevia.amp.lib.transfer;

/**
 * Response of the ItemExtraProperties service.
 */
public class ItemExtraPropertyResponseTO extends AbstractResponseTO<ItemExtraPropertyTO> {
}

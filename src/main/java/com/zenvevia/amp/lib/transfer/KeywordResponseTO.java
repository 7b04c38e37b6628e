package com.zenvevia.amp.lib.transfer;

/**
 * Response of the Keywords service.
 */
public class KeywordResponseTO extends AbstractResponseTO<KeywordTO> {
}

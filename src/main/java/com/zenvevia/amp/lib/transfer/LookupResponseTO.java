package com.zenvevia.amp.lib.transfer;

/**
 * Response of the Lookup service.
 */
public class LookupResponseTO extends AbstractResponseTO<LookupTO> {
}

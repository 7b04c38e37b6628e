package com.zenvevia.amp.lib.transfer;

/**
 * Response of the Sponsor service.
 */
public class SponsorResponseTO extends AbstractResponseTO<SponsorTO> {
}

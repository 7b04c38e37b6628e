package com.zenvevia.amp.lib.transfer;

/**
 * Response of the SponsorOrder service.
 */
public class SponsorOrderResponseTO extends AbstractResponseTO<SponsorOrderTO> {
}

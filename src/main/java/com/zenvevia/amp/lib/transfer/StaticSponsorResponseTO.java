package com.zenvevia.amp.lib.transfer;

/**
 * Response of the StaticSponsor service.
 */
public class StaticSponsorResponseTO extends AbstractResponseTO<StaticSponsorTO> {
}

package com.zenvevia.amp.lib.transfer;

/**
 * Response of the Location service.
 */
public class LocationResponseTO extends AbstractResponseTO<LocationTO> {
}

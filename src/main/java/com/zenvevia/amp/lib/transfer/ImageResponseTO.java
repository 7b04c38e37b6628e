package com.zenvevia.amp.lib.transfer;

/**
 * Response of the Image service.
 */
public class ImageResponseTO extends AbstractResponseTO<ImageTO> {
}

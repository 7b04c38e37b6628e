package com.zenvevia.amp.lib.transfer;

/**
 * Response of the Event service.
 */
public class EventResponseTO extends AbstractResponseTO<EventTO> {
}

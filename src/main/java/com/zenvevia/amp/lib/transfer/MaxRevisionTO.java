package com.zenvevia.amp.lib.transfer;

/**
 * One entry of the maxrevisions answer: {"Key":"<service name>","Value":<revision>}.
 */
public class MaxRevisionTO {
	private String key;
	private int value;

	public String getKey() {
		return key;
	}

	public int getValue() {
		return value;
	}
}

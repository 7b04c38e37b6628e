package com.zenvevia.amp.lib.billing;

/**
 * A billing operation that failed; the result tells why.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	private final IabResult result;

	public IabException(int response, String message) {
		super(message);
		this.result = new IabResult(response, message);
	}

	public IabResult getResult() {
		return result;
	}
}

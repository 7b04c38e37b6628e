package com.zenvevia.amp.lib.billing;

/**
 * Outcome of an in-app billing operation: the billing response code (IabHelper's
 * BILLING_RESPONSE_RESULT_* or IABHELPER_* codes) and a message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}

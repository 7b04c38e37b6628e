package com.zenvevia.amp.lib.tickets;

/**
 * Represents an exception for a {@link com.zenvevia.amp.lib.tickets.AccessoRequest AccessoRequest} which contained a failure status.
 */
public class AmpTicketsFailureResponseException extends AmpTicketsException {

	private static final long serialVersionUID = 1L;

	/**
	 * The parsed response that carried the failure status, stored exactly as passed to the
	 * constructor.
	 */
	private final AccessoResponse response;
	
	public AmpTicketsFailureResponseException(String message, AccessoResponse response) {
		super(message);
		this.response = response;
	}
	
	public AmpTicketsFailureResponseException(String message, AccessoResponse response, Throwable cause) {
		super(message, cause);
		this.response = response;
	}
	

	public AccessoResponse getResponse() {
		return response;
	}
	
}

package com.zenvevia.amp.lib.tickets;

/**
 * Represents an exception for an invalid response from the Accesso web service.
 */
public class AmpTicketsResponseException extends AmpTicketsException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The String parameter is the message text; the Throwable is the actual cause.
	 */
	public AmpTicketsResponseException(String cause, Throwable e) {
		super(cause, e);
	}
	
	public AmpTicketsResponseException(String cause) {
		super(cause);
	}
	
	
}

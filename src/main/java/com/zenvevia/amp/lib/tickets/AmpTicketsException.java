package com.zenvevia.amp.lib.tickets;

/**
 * Represents an exception thrown anywhere in the Amp Ticket communication flow.
 */
public class AmpTicketsException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Base type for every ticket error here, so catching it covers all the subclasses.
	 */
	public AmpTicketsException(String message) {
		super(message);
	}
	
	public AmpTicketsException(String message, Throwable cause) {
		super(message, cause);
	}
	
}

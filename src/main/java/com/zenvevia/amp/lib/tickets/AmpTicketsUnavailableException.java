package com.zenvevia.amp.lib.tickets;

/**
 * Represents an exception for scenarios in which Accesso web service functionality was unavailable.
 */
public class AmpTicketsUnavailableException extends AmpTicketsException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Thrown when there is no network connection, or when reading the web service response fails.
	 */
	public AmpTicketsUnavailableException(String message) {
		super(message);
	}

	public AmpTicketsUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}

}

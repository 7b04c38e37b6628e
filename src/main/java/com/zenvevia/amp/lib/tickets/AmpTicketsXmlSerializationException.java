package com.zenvevia.amp.lib.tickets;

/**
 * Represents an exception which occurred while serializing or deserializing XML.
 */
public class AmpTicketsXmlSerializationException extends AmpTicketsException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Wraps failures from the XmlPull serializer in one checked type.
	 */
	public AmpTicketsXmlSerializationException(String message) {
		super(message);
	}
	
	public AmpTicketsXmlSerializationException(String message, Throwable cause) {
		super(message, cause);
	}

}

package com.zenvevia.amp.lib.tickets;

/**
 * Represents an object that can serialize itself to a given {@link AmpXmlSerializer}.
 */
public interface AmpXmlSerializable {
	
	/**
	 * Adds the appropriate start tag, attributes, child entries, close tag based on the serialization
	 * of the specific object.
	 * 
	 * @throws AmpTicketsXmlSerializationException If an error occurs.
	 */
	public void addYourself(AmpXmlSerializer xmlSerializer) throws AmpTicketsXmlSerializationException;
	
	/**
	 * Adds any XML attributes for the start tag using the given {@link AmpXmlSerializer}
	 * 
	 * @throws AmpTicketsXmlSerializationException If an error occurs.
	 */
	public void addXmlAttributes(AmpXmlSerializer xmlSerializer) throws AmpTicketsXmlSerializationException;
	
	/**
	 * Adds any child entries to the start tag using the given {@link AmpXmlSerializer}
	 * 
	 * @throws AmpTicketsXmlSerializationException If an error occurs.
	 */
	public void addXmlChildren(AmpXmlSerializer xmlSerializer) throws AmpTicketsXmlSerializationException;

}

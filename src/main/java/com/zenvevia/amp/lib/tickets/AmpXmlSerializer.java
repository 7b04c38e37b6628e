/*
 * Builds one XML document in memory for a request body. An AmpXmlSerializable object is passed to
 * addEntry, which opens its tag, lets it add attributes and then child entries, and closes the
 * tag. Everything is written through Android's pull serializer into a StringWriter. toXmlString
 * flushes and returns the text, and the instance cannot be used after that. Helper methods turn
 * lists, booleans and doubles into attribute strings, and null attribute values are skipped.
 * Failures are logged through AccessoTicketServices and rethrown as
 * AmpTicketsXmlSerializationException.
 */
package com.zenvevia.amp.lib.tickets;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Custom XML Serializer implementation for the Amp tickets library specific to the Accesso web service 
 * request/response handling.  Provides quick and simple methods to generate XML for the web service-specific
 * scenario.
 */
public class AmpXmlSerializer {

	private final static String LOG_TAG = AmpXmlSerializer.class.getSimpleName();
	
	/**
	 * Not final because toXmlString sets it to null.
	 */
	private XmlSerializer xmlSerializer;
	private final Writer writer;
	
	public AmpXmlSerializer() throws AmpTicketsXmlSerializationException {
		try {
			xmlSerializer = Xml.newSerializer();
			writer = new StringWriter();
			xmlSerializer.setOutput(writer);
		} catch (Exception ex) {
			AccessoTicketServices.logError(LOG_TAG, "Error while creating XmlSerializer", ex);
			throw new AmpTicketsXmlSerializationException("Error while creating XmlSerializer", ex);
		}
	}
	
	/**
	 * Attributes must come before any child entry, because the serializer only accepts attributes
	 * while a start tag is still open. Any exception is wrapped, including one from a nested
	 * addEntry, so the cause chain names each enclosing tag in turn.
	 */
	public void addEntry(AmpXmlSerializable ampObject, String ampObjectXmlTag) throws AmpTicketsXmlSerializationException {
		try {
			startTag(ampObjectXmlTag);
			ampObject.addXmlAttributes(this);
			ampObject.addXmlChildren(this);
			endTag(ampObjectXmlTag);
		} catch (Exception ex) {
			String errorMsg = "Error while adding XML entry for tag = " + ampObjectXmlTag;
			AccessoTicketServices.logError(LOG_TAG, errorMsg, ex);
			throw new AmpTicketsXmlSerializationException(errorMsg, ex);
		}
	}
	
	void startTag(String tagName) throws AmpTicketsXmlSerializationException {
		try {
			xmlSerializer.startTag(null, tagName);
		} catch (Exception ex) {
			String errorMsg = "Error while writing start tag = " + tagName;
			AccessoTicketServices.logError(LOG_TAG, errorMsg, ex);
			throw new AmpTicketsXmlSerializationException(errorMsg, ex);
		}
	}
	
	void endTag(String tagName) throws AmpTicketsXmlSerializationException {
		try {
			// Writing empty text closes the pending start tag. An element with no children is then
			// written as <T ...></T> rather than self-closed.
			xmlSerializer.text("");
			xmlSerializer.endTag(null, tagName);
		} catch (Exception ex) {
			String errorMsg = "Error while writing close tag = " + tagName;
			AccessoTicketServices.logError(LOG_TAG, errorMsg, ex);
			throw new AmpTicketsXmlSerializationException(errorMsg, ex);
		}
	}

	/**
	 * Single use: any later startTag, endTag or toXmlString call hits the nulled serializer. No
	 * endDocument is written; only the flushed buffer is returned.
	 */
	public String toXmlString() throws AmpTicketsXmlSerializationException {
		String requestBody = null;
		try {
			// Flush the serializer
			xmlSerializer.flush();
		} catch(IOException e) {
			AccessoTicketServices.logError(LOG_TAG, "Error while flushing the XmlSerializer", e);
			throw new AmpTicketsXmlSerializationException("Error while flushing the XmlSerializer", e);
		} finally {
			// Runs even when flush fails, so a failed instance is unusable too.
			xmlSerializer = null;
		}
		
		// Save the generated request body
		requestBody = writer.toString();
		
		// Return the body
		return requestBody;
	}

	/**
	 * A null value leaves the attribute out. If this is called after a child or text has been
	 * written, the serializer throws IllegalStateException, which is not caught here but is
	 * wrapped by addEntry.
	 */
	protected void addXmlAttribute(String attributeName, String attributeValue) throws AmpTicketsXmlSerializationException {
		if(attributeValue != null) {
			try {
				xmlSerializer.attribute(null, attributeName, attributeValue);
			} catch (IOException e) {
				String errorMsg = "Error while adding XML attribute = " + attributeName + ", value = " + attributeValue;
				AccessoTicketServices.logError(LOG_TAG, errorMsg, e);
				throw new AmpTicketsXmlSerializationException(errorMsg, e);
			}
		}	
	}
	
	protected void addXmlAttribute(String attributeName, Integer attributeValue) throws AmpTicketsXmlSerializationException {
		String stringValue = null;
		if(attributeValue != null) {
			stringValue = attributeValue.toString();
		}
		addXmlAttribute(attributeName, stringValue);
	}
	
	protected void addXmlAttribute(String attributeName, Long attributeValue) throws AmpTicketsXmlSerializationException {
		String stringValue = null;
		if(attributeValue != null) {
			stringValue = attributeValue.toString();
		}
		addXmlAttribute(attributeName, stringValue);
	}
	
	/**
	 * Uses Double.toString without truncation: 2.5 gives "2.5" and 1.0E7 gives "1.0E7". Amounts go
	 * through doubleToString instead.
	 */
	protected void addXmlAttribute(String attributeName, Double attributeValue) throws AmpTicketsXmlSerializationException {
		String stringValue = null;
		if(attributeValue != null) {
			stringValue = attributeValue.toString();
		}
		addXmlAttribute(attributeName, stringValue);
	}
	
	/**
	 * Joins the list with commas, so ["A","B"] gives "A,B". A null element appears as "null", and
	 * a null list throws NullPointerException.
	 */
	public String commaSepList(List<String> stringList) {
		StringBuilder sb = new StringBuilder();
		for(String string : stringList) {
			sb.append(string).append(",");
		}
        String returnValue = sb.toString();
        // An empty list gives "" rather than null, so the attribute is still written with an empty
        // value.
        if(returnValue.length() > 0) {
            // pull off the last comma
            returnValue = returnValue.substring(0, returnValue.length() - 1);
        }
        return returnValue;
	}
	
	public String toYN(Boolean booleanValue) {
		if(booleanValue == null) {
			// "" is not null, so an attribute built from a null Boolean is still written, but
			// empty.
			return "";
		} else {
			return booleanValue == true ? "Y" : "N";
		}
	}
	
	public String to01(Boolean booleanValue) {
		if(booleanValue == null) {
			return "";
		} else {
			return booleanValue == true ? "1" : "0";
		}
	}
	
	/**
	 * Keeps two decimals by truncating, not rounding: 12.5 -> "12.50", and 3.456 ->
	 * "3.45". Null returns null, which omits the attribute.
	 */
	public String doubleToString(Double doubleValue) {
		String doubleString = null;
		if(doubleValue != null) {
			// Converting through Double.toString avoids binary noise: 0.1 gives "0.10", not a long
			// expansion. toPlainString avoids exponents, so 1.0E7 gives "10000000.00".
			doubleString = new BigDecimal(Double.toString(doubleValue)).setScale(2, RoundingMode.DOWN).toPlainString();
		}
		return doubleString;
	}
	
}

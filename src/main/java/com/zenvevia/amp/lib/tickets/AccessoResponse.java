/*
 * Holds the parts of an Accesso web service response common to every response type, plus the
 * parsing helpers subclasses use. A subclass gets a parser from createResponseXmlPullParser, which
 * leaves it on the root SERVICE tag. parseResponse then copies that tag's request type, session ID
 * and status and collects any error code and message. Nested tags can be read with the same error
 * helper, skipped with advanceParserToNextEndTag, or turned into ShippingMethod values. isSuccess
 * is true only once a status of OK has been parsed.
 */
package com.zenvevia.amp.lib.tickets;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class represents a web service response from Accesso.
 */
public abstract class AccessoResponse {
    // Logging constants;
    private static final String LOG_TAG = AccessoResponse.class.getName();

    /**
     * Matched case-insensitively against the root tag name, so service or Service is accepted too.
     */
    static final String XML_TAG_SERVICE = "SERVICE";

    static final String XML_ATTRIBUTE_SERVICE_REQUEST_TYPE = "request_type";
    static final String XML_ATTRIBUTE_SERVICE_SESSION_ID = "session_id";
    static final String XML_ATTRIBUTE_SERVICE_STATUS = "status";
    static final String XML_ATTRIBUTE_ERROR_CODE = "error_code";
    static final String XML_ATTRIBUTE_ERROR_MESSAGE = "error_msg";

    protected static final String XML_PARSING_ERROR_FORMAT = "Error parsing response XML: %s";
    protected static final String UNEXPECTED_XML_TAG_FORMAT = "Unexpected tag '%s' encountered while parsing XML response; ignoring this tag";

    public static enum Status {
        OK,
        FAILED,
        UNKNOWN;

        /**
         * Compares names ignoring case, so "ok" gives OK; a null, empty or unrecognised value such
         * as "pending" gives UNKNOWN rather than throwing.
         */
        static final Status getInstance(String name) {
            for (Status status : values()) {
                if (status.name().equalsIgnoreCase(name))
                    return status;
            }

            return UNKNOWN;
        }
    }

    private final AccessoRequest request;
    private String requestType;
    /**
     * Stays null until parseResponse runs; isSuccess treats null as not successful.
     */
    private Status status;
    private String sessionId;
    /**
     * Error codes and messages are collected separately, so the two lists need not have the same
     * length or line up by index.
     */
    private final List<String> errorCodes;
    private final List<String> errorMessages;

    protected AccessoResponse(AccessoRequest request) {
        this.request = request;
        this.errorCodes = new ArrayList<String>();
        this.errorMessages = new ArrayList<String>();
    }

    /**
     * FAILED, UNKNOWN and an unparsed response all count as failure.
     */
    public final boolean isSuccess() {
        return (status == null ? false : status.equals(Status.OK));
    }

    public final boolean isFailure() {
        return !isSuccess();
    }

    /**
     * Independent of status: a response may report OK and still carry error attributes, or fail
     * with none.
     */
    public final boolean hasFailureInfo() {
        return (!errorCodes.isEmpty() || !errorMessages.isEmpty());
    }

    public final AccessoRequest getRequest() {
        return request;
    }

    public final String getRequestType() {
        return requestType;
    }

    public final Status getStatus() {
        return status;
    }

    public final String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the list itself, not a copy, so callers see later additions and can change it.
     */
    public final List<String> getErrorCodes() {
        return errorCodes;
    }

    public final List<String> getErrorMessages() {
        return errorMessages;
    }

    protected static final XmlPullParser createResponseXmlPullParser(String xml)
            throws XmlPullParserException, IOException, IllegalArgumentException {

        // Create a parser instance.
        XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();

        // Point it to the response XML.
        xmlPullParser.setInput(new StringReader(xml));

        // Move to the start of the document.
        int eventType = xmlPullParser.getEventType();
        if (eventType != XmlPullParser.START_DOCUMENT) {
            throw new IllegalArgumentException(String.format("Expected event type START_DOCUMENT (%s), but got '%s'", XmlPullParser.START_DOCUMENT, eventType));
        }

        // Move to the root "SERVICE" tag.
        eventType = xmlPullParser.next();
        // The first event after the document start must be the root element; text or any other
        // event there causes IllegalArgumentException.
        if (eventType != XmlPullParser.START_TAG) {
            throw new IllegalArgumentException(String.format("Expected event type START_TAG (%s), but got '%s'", XmlPullParser.START_TAG, eventType));
        }
        String tagName = xmlPullParser.getName();
        if (!tagName.equalsIgnoreCase(XML_TAG_SERVICE)) {
            throw new IllegalArgumentException(String.format("Expected name of start tage to be '%s', not '%s'", XML_TAG_SERVICE, tagName));
        }

        // Returned while still positioned on the SERVICE start tag, so parseResponse can read its
        // attributes straight away.
        return xmlPullParser;
    }

    /**
     * Utility helper method for advancing the parser to the next END_TAG event, including when nested
     * tag levels are present.
     */
    protected static final void advanceParserToNextEndTag(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        // Expects to start on a START_TAG and consumes everything up to its matching END_TAG,
        // recursing once per nested start tag. For <A><B><C/></B></A> starting at A, B recurses
        // and C recurses, returning on its own end tag. B's end tag then ends B's loop, and A's
        // end tag ends the outer loop.
        int eventType = xmlPullParser.next();

        // END_DOCUMENT also ends the loop, so truncated XML stops the walk instead of looping
        // forever.
        while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                advanceParserToNextEndTag(xmlPullParser);
            }
            eventType = xmlPullParser.next();
        }
    }

    /**
     * Utility helper method for parsing monetary values to doubles.
     */
    protected static final Double parseMonetaryValue(String value) throws NumberFormatException {
        // Null passes through as null so absent attributes stay absent; "12.50" gives 12.5 and a
        // non-numeric string throws NumberFormatException.
        return (value == null ? null : Double.parseDouble(value));
    }

    /**
     * Utility helper method for parsing integer values.
     */
    protected static final Integer parseIntegerValue(String value) throws NumberFormatException {
        return (value == null ? null : Integer.parseInt(value));
    }

    /**
     * Utility helper method for parsing long values.
     */
    protected static final Long parseLongValue(String value) throws NumberFormatException {
        return (value == null ? null : Long.parseLong(value));
    }

    protected static final boolean parseBooleanFromYN(String value) {
        // Only "Y" or "y" gives true; null, "N" or anything else gives false.
        return (value == null ? false : value.equalsIgnoreCase("Y"));
    }

    protected static final boolean parseBooleanFrom01(String value) {
        // Only exactly "1" gives true; "01", "true" and null give false.
        return (value == null ? false : value.equalsIgnoreCase("1"));
    }

    /**
     * Utility top-level response parsing method for handling response tags common across all responses.
     */
    protected void parseResponse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        // Get the response's request type.
        this.requestType = xmlPullParser.getAttributeValue(null, XML_ATTRIBUTE_SERVICE_REQUEST_TYPE);

        if (!requestType.equalsIgnoreCase(request.getRequestType())) {
        }

        // Get the response's session ID.
        this.sessionId = xmlPullParser.getAttributeValue(null, XML_ATTRIBUTE_SERVICE_SESSION_ID);

        // Set the value of the response status.
        this.status = Status.getInstance(xmlPullParser.getAttributeValue(null, XML_ATTRIBUTE_SERVICE_STATUS));

        // Check for presence of error information in the SERVICE root tag.
        addErrorInfoIfPresent(xmlPullParser);
    }

    /**
     * Reads error_code and error_msg from whatever tag the parser is on, adding each one
     * separately when present, so it serves nested tags as well as the root.
     */
    protected final void addErrorInfoIfPresent(XmlPullParser xmlPullParser) {

        // Extract any error code that may be present.
        String errorCode = xmlPullParser.getAttributeValue(null, XML_ATTRIBUTE_ERROR_CODE);
        if (errorCode != null) {
            addErrorCode(errorCode);
        }

        // If there was a non-null error code, there should also be a non-null error message, but
        // we'll be safe.
        String errorMessage = xmlPullParser.getAttributeValue(null, XML_ATTRIBUTE_ERROR_MESSAGE);
        if (errorMessage != null) {
            addErrorMessage(errorMessage);
        }
    }

    protected final void addErrorMessage(String errorMessage) {
        errorMessages.add(errorMessage);
    }

    protected final void addErrorCode(String errorCode) {
        errorCodes.add(errorCode);
    }

    /**
     * One shipping option read from the attributes of a single tag; it can be built only through
     * newInstance because the constructor is private.
     */
    public static final class ShippingMethod {
        static final String XML_ATTRIBUTE_SHIPPING_METHOD = "ship_method";
        static final String XML_ATTRIBUTE_SHIPPING_METHOD_LONG_DESCRIPTION = "long_desc";
        static final String XML_ATTRIBUTE_SHIPPING_METHOD_DESCRIPTION1 = "desc";
        static final String XML_ATTRIBUTE_SHIPPING_METHOD_DESCRIPTION2 = "ship_desc";
        static final String XML_ATTRIBUTE_SHIPPING_METHOD_PRICE = "price";

        private String shippingMethodType;
        private String description;
        private String longDescription;
        private Double price;

        public final String getShippingMethodType() {
            return shippingMethodType;
        }

        public final String getDescription() {
            return description;
        }

        public final String getLongDescription() {
            return longDescription;
        }

        public final Double getPrice() {
            return price;
        }

        /**
         * Reads attributes only and leaves the parser on the same tag, so the caller still has to
         * move past its end.
         */
        static final ShippingMethod newInstance(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException, NumberFormatException {
            ShippingMethod shippingMethod = new ShippingMethod();
            shippingMethod.parseContents(xmlPullParser);
            return shippingMethod;
        }

        private ShippingMethod() {
        }

        private void parseContents(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException, NumberFormatException {

            // The description comes from desc, or from ship_desc when desc is absent; if both are
            // absent it stays null.
            this.description = xmlPullParser.getAttributeValue(null, XML_ATTRIBUTE_SHIPPING_METHOD_DESCRIPTION1);

            if (description == null) {
                this.description = xmlPullParser.getAttributeValue(null, XML_ATTRIBUTE_SHIPPING_METHOD_DESCRIPTION2);
            }

            this.longDescription = xmlPullParser.getAttributeValue(null, XML_ATTRIBUTE_SHIPPING_METHOD_LONG_DESCRIPTION);
            // A missing price stays null, while a non-numeric one throws NumberFormatException out
            // of newInstance.
            this.price = parseMonetaryValue(xmlPullParser.getAttributeValue(null, XML_ATTRIBUTE_SHIPPING_METHOD_PRICE));
            this.shippingMethodType = xmlPullParser.getAttributeValue(null, XML_ATTRIBUTE_SHIPPING_METHOD);
        }
    }
}

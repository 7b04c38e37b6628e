package com.zenvevia.amp.lib.tickets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Accesso API XML response for an order_search request.
 * @see OrderSearchRequest
 */

public class OrderSearchResponse extends AccessoResponse
{
	/**
	 * Container for order summary data returned by the API in response to an order_search request and made available
	 * via {@link OrderSearchResponse#getOrders()}
	 * @see OrderSearchResponse#getOrders()
	 */
	
	public static final class OrderSummary
	{
		///////////////////////////////////////////////////////////////////////////
		// XML tag constants
		///////////////////////////////////////////////////////////////////////////
		
		static final String XML_ATTRIBUTE_MATCH_CUSTOMER_NAME = "customer_name";
		/**
		 * Attribute names are looked up with no namespace, so they must appear unprefixed on the
		 * MATCH element.
		 */
		static final String XML_ATTRIBUTE_MATCH_ORDER_DATE = "order_date";
		static final String XML_ATTRIBUTE_MATCH_ORDER_ID = "order_id";
		
		
		///////////////////////////////////////////////////////////////////////////
		// Public property accessors
		///////////////////////////////////////////////////////////////////////////
	
		/**
		 * @return the name of the customer who placed the order
		 */
		
		public final String getCustomerName() { return customerName; }
		/**
		 * Null when the MATCH element has no customer_name attribute; the same holds for the other
		 * two fields.
		 */
		private String customerName;
		
		
		/**
		 * @return the date on which the order was placed
		 */
		
		public final String getOrderDate() { return orderDate; }
		private String orderDate;
		
		
		/**
		 * @return the ID of the order
		 */
	
		public final String getOrderId() { return orderId; }
		private String orderId;
		
		
		///////////////////////////////////////////////////////////////////////////
		// Constructor
		///////////////////////////////////////////////////////////////////////////
		
		/**
		 * Create a new {@link OrderSummary} instance from the given {@link XmlPullParser}
		 * @param xpp an XML pull parser positioned on a match element of valid API response XML
		 * @return an initialized {@link OrderSummary} instance representing the contents of the match element
		 * @throws XmlPullParserException if there is an error parsing the given XML
		 * @throws IOException if there is an I/O error reading the given XML
		 */
		
		static final OrderSummary newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException
		{
			// Summaries are only built here, so every instance has had its attributes read from a
			// MATCH element.
			OrderSummary summary = new OrderSummary();
			summary.parseContents(xpp);
			return summary;
		}


		/**
		 * Create a new, empty {@link OrderSummary} instance.
		 * The {@link #parseContents(XmlPullParser)} method must be called after this constructor.
		 */
		
		private OrderSummary()
		{
		}
		
		
		/**
		 * Parse and store the contents of this order summary
		 * @param xpp an XML pull parser positioned on a match element
		 */
		
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException
		{
			// Attributes are only readable while the parser sits on the start tag, so all three
			// reads must come before the parser is advanced.
			customerName = xpp.getAttributeValue(null, XML_ATTRIBUTE_MATCH_CUSTOMER_NAME);
			orderDate = xpp.getAttributeValue(null, XML_ATTRIBUTE_MATCH_ORDER_DATE);
			orderId = xpp.getAttributeValue(null, XML_ATTRIBUTE_MATCH_ORDER_ID);
			
			// Moves the parser on from this element, so the caller's loop continues from there
			// rather than re-reading this MATCH.
			advanceParserToNextEndTag(xpp);
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// XML tag constants
	///////////////////////////////////////////////////////////////////////////
	
	static final String XML_TAG_MATCH = "MATCH";
	
	
	///////////////////////////////////////////////////////////////////////////
	// Logging TAG
	///////////////////////////////////////////////////////////////////////////
	
	private static final String LOG_TAG = OrderSearchResponse.class.getName();
	
	
	///////////////////////////////////////////////////////////////////////////
	// Public property accessors
	///////////////////////////////////////////////////////////////////////////

	/**
	 * @return the list of orders matching the search criteria from the original {@link OrderSearchRequest}
	 */
	
	public final List<OrderSummary> getOrders() { return orders; }
	/**
	 * Stays empty when the response holds no MATCH elements. getOrders hands back this same list,
	 * not a copy.
	 */
	private final List<OrderSummary> orders = new ArrayList<OrderSummary>();

	
	///////////////////////////////////////////////////////////////////////////
	// Factory methods
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Return an initialized instance of {@link OrderSearchResponse} representing the Accesso API order_search response
	 * XML contained in the given string
	 * @param responseXML an Accesso API XML response from an order_search request
	 * @param request the original request that the response XML is a response to
	 * @throws AmpTicketsResponseException if there is an error parsing the given response XML
	 */
	
	static final OrderSearchResponse newInstance(final String responseXML, final OrderSearchRequest request)
		throws AmpTicketsResponseException
	{
		// Any exception, runtime ones included, reaches the caller only as
		// AmpTicketsResponseException, with the original as its cause.
		try
		{
			XmlPullParser xpp = createResponseXmlPullParser(responseXML);
			OrderSearchResponse response = new OrderSearchResponse(request);
			response.parseResponse(xpp);
			return response;
		}
		catch (Exception ex)
		{
			// Convert all exceptions to AmpTicketsResponseException
			throw new AmpTicketsResponseException(String.format("Error parsing response XML: %s", ex.getMessage()), ex);
		}
	}
	

	///////////////////////////////////////////////////////////////////////////
	// Construction and initialization
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Create a new {@link OrderSearchResponse} instance with the given {@link OrderSearchRequest} as its parent request.
	 * The {@link #parseResponse(XmlPullParser)} method must be called after this constructor.
	 */
	
	private OrderSearchResponse(final OrderSearchRequest request)
	{
		super(request);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// XML parsing
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Parse and store the contents of this response
	 * @param xpp an XML pull parser opened over the response XML
	 */

	@Override
	protected void parseResponse(final XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		// Let base class process first
		super.parseResponse(xpp);
		
		// Advance to next element and process tag
		for (int eventType = xpp.next(); (eventType != XmlPullParser.END_DOCUMENT); eventType = xpp.next())
		{
			// Only start tags are acted on; text, end tags and other events fall through and the
			// loop reads on to END_DOCUMENT.
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
				
					// Process start tag
					final String tagName = xpp.getName();
					
					// The match ignores case, so MATCH, match and Match all yield an order
					// summary.
					if (tagName.equalsIgnoreCase(XML_TAG_MATCH))
						orders.add(OrderSummary.newInstance(xpp));
					else
					{
						// The tag name is read for the warning before the parser moves off this
						// start tag.
						AccessoTicketServices.logWarning(LOG_TAG,
							String.format("Unexpected tag '%s' encountered while parsing XML response; ignoring this tag", xpp.getName()));
						// Skips the unexpected element so that its nested tags are not read as
						// orders.
						advanceParserToNextEndTag(xpp);
					}
					
					break;
			}
		}
	}
}

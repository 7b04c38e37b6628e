/*
 * Turns the XML reply to a cart check into an object graph: the root element's attributes become
 * the cart totals and validity flag, and its child elements become lists of tickets, fees and cart
 * adjustments plus one shipping record. newInstance builds the parser, creates the response bound
 * to its request and runs parseResponse. parseResponse walks the document and hands each
 * recognised container to a helper. Each helper, or each nested class's newInstance, reads the
 * attributes of the current start tag and then moves the parser past that element. Every field and
 * list is filled during that single parse and is not written again by the shown code afterwards.
 */
package com.zenvevia.amp.lib.tickets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CheckCartResponse
	extends AccessoResponse {

	/**
	 * Tag names are compared with equalsIgnoreCase, so "tickets" or "Tickets" match as well. The
	 * row elements inside the containers are the short tags T, F and CA.
	 */
	static final String XML_TAG_TICKETS = "TICKETS";
	static final String XML_TAG_TICKET = "T";
	static final String XML_TAG_SHIPPING = "SHIPPING";
	static final String XML_TAG_FEES = "FEES";
	static final String XML_TAG_FEE = "F";
	static final String XML_TAG_CART_ADJUSTMENTS = "CART_ADJUSTMENTS";
	static final String XML_TAG_CART_ADJUSTMENT = "CA";

	/**
	 * Attributes read from the element the parser is on right after super.parseResponse returns;
	 * getAttributeValue yields null for any attribute that is absent.
	 */
	static final String XML_ATTRIBUTE_SERVICE_MERCHANT_ID = "merchant_id";
	static final String XML_ATTRIBUTE_SERVICE_VALID = "valid";
	static final String XML_ATTRIBUTE_SERVICE_RETAIL_TOTAL = "retail_total";
	static final String XML_ATTRIBUTE_SERVICE_SUBTOTAL = "subtotal";
	static final String XML_ATTRIBUTE_SERVICE_FEE_TOTAL = "fee_total";
	static final String XML_ATTRIBUTE_SERVICE_TAX_TOTAL = "tax_total";
	static final String XML_ATTRIBUTE_SERVICE_CART_ADJUSTMENT_TOTAL = "cart_adjustment_total";
	static final String XML_ATTRIBUTE_SERVICE_PAYMENT_DUE = "payment_due";

	private static final String LOG_TAG = CheckCartResponse.class.getName();

	//***********************************
	//		XML Parsing Data
	//***********************************
	private String merchantId;
	/**
	 * Set from the valid attribute through parseBooleanFrom01; it is false until parsing runs.
	 */
	private boolean isValid;
	/**
	 * Boxed, and null until parsing sets each total from the matching root attribute through
	 * parseMonetaryValue.
	 */
	private Double retailTotal;
	private Double subTotal;
	private Double taxTotal;
	private Double feeTotal;
	private Double cartAdjustmentTotal;
	private Double paymentDue;
	/**
	 * Filled in document order, one entry per recognised row element. The getters hand out these
	 * same list instances, so a caller that edits a returned list edits the response.
	 */
	private final List<Ticket> tickets = new ArrayList<Ticket>();
	private final List<Fee> fees = new ArrayList<Fee>();
	private final List<CartAdjustment> cartAdjustments = new ArrayList<CartAdjustment>();
	/**
	 * Stays null when no SHIPPING element appears; if several appear, the last one parsed replaces
	 * the earlier ones.
	 */
	private Shipping shipping;

	//***********************************
	//		Methods
	//***********************************
	/**
	 * @return the merchantId
	 */
	public final String getMerchantId() {
		return merchantId;
	}
	/**
	 * @return the isValid
	 */
	public final boolean isValid() {
		return isValid;
	}
	/**
	 * @return the retailTotal
	 */
	public final Double getRetailTotal() {
		return retailTotal;
	}
	/**
	 * @return the subTotal
	 */
	public final Double getSubTotal() {
		return subTotal;
	}
	/**
	 * @return the taxTotal
	 */
	public final Double getTaxTotal() {
		return taxTotal;
	}
	/**
	 * @return the feeTotal
	 */
	public final Double getFeeTotal() {
		return feeTotal;
	}
	/**
	 * @return the cartAdjustmentTotal
	 */
	public final Double getCartAdjustmentTotal() {
		return cartAdjustmentTotal;
	}
	/**
	 * @return the paymentDue
	 */
	public final Double getPaymentDue() {
		return paymentDue;
	}
	/**
	 * @return the tickets
	 */
	public final List<Ticket> getTickets() {
		return tickets;
	}
	/**
	 * @return the fees
	 */
	public final List<Fee> getFees() {
		return fees;
	}
	/**
	 * @return the cartAdjustments
	 */
	public final List<CartAdjustment> getCartAdjustments() {
		return cartAdjustments;
	}
	/**
	 * @return the shipping
	 */
	public final Shipping getShipping() {
		return shipping;
	}

	/**
	 * Any exception from building the parser or from parsing, checked or unchecked (for example a
	 * NumberFormatException from a malformed amount), is wrapped in AmpTicketsResponseException.
	 * Its message is "Error parsing response XML: " followed by the cause's message, so callers
	 * see one exception type and never receive a partly parsed response.
	 */
	static final CheckCartResponse newInstance(final String responseXml, final CheckCartRequest request)
		throws AmpTicketsResponseException {
		try {
			final XmlPullParser responseParser = createResponseXmlPullParser(responseXml);
			final CheckCartResponse response = new CheckCartResponse(request);
			response.parseResponse( responseParser );
			return response;
		} catch( Exception e ) {
			throw new AmpTicketsResponseException( String.format( "Error parsing response XML: %s", e.getMessage() ), e );
		}
	}

	private CheckCartResponse( final CheckCartRequest request ) {
		super( request );
	}

	@Override
	protected void parseResponse( final XmlPullParser parser )
		throws XmlPullParserException, IOException, NumberFormatException {
		// The base class runs first. The attribute reads below rely on the parser still sitting on
		// the start tag that carries the cart totals when it returns, because getAttributeValue
		// only reads the current start tag.
		super.parseResponse(parser);

		merchantId = parser.getAttributeValue( null, XML_ATTRIBUTE_SERVICE_MERCHANT_ID );
		isValid = parseBooleanFrom01( parser.getAttributeValue( null, XML_ATTRIBUTE_SERVICE_VALID ) );
		retailTotal = parseMonetaryValue( parser.getAttributeValue( null, XML_ATTRIBUTE_SERVICE_RETAIL_TOTAL ) );
		subTotal = parseMonetaryValue( parser.getAttributeValue( null, XML_ATTRIBUTE_SERVICE_SUBTOTAL ) );
		feeTotal = parseMonetaryValue( parser.getAttributeValue( null, XML_ATTRIBUTE_SERVICE_FEE_TOTAL ) );
		taxTotal = parseMonetaryValue( parser.getAttributeValue( null, XML_ATTRIBUTE_SERVICE_TAX_TOTAL ) );
		cartAdjustmentTotal = parseMonetaryValue( parser.getAttributeValue( null, XML_ATTRIBUTE_SERVICE_CART_ADJUSTMENT_TOTAL ) );
		paymentDue = parseMonetaryValue( parser.getAttributeValue( null, XML_ATTRIBUTE_SERVICE_PAYMENT_DUE ) );

		// Loops to the end of the whole document, not just to an end tag, so it handles every
		// container it meets. Events other than START_TAG, such as text and end tags, fall through
		// the switch untouched.
		for( int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next() ) {
			switch( eventType ) {
			case XmlPullParser.START_TAG:
				// Each recognised container is handed off with the parser on its start tag. Its
				// helper returns with the parser on that container's end tag, so the next call to
				// next() resumes after it.
				if( parser.getName().equalsIgnoreCase( XML_TAG_TICKETS ) ) {
					parseTickets( parser );
				}
				else if( parser.getName().equalsIgnoreCase( XML_TAG_SHIPPING ) ) {
					shipping = Shipping.newInstance( parser );
				}
				else if( parser.getName().equalsIgnoreCase( XML_TAG_FEES ) ) {
					parseFees( parser );
				}
				else if( parser.getName().equalsIgnoreCase( XML_TAG_CART_ADJUSTMENTS ) ) {
					parseCartAdjustments( parser );
				}
				else {
					AccessoTicketServices.logWarning( LOG_TAG,
							String.format( "Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									parser.getName() ) );
					// Unknown tags are logged and then passed to advanceParserToNextEndTag instead
					// of failing the parse.
					advanceParserToNextEndTag( parser );
				}
				break;
			}
		}
	}

	/**
	 * Reads the children of TICKETS. The loop stops at the first END_TAG it sees, which must be
	 * TICKETS's own, so Ticket.newInstance and the skip branch each have to consume their element
	 * up to its end tag. If one stopped short, that child's end tag would end this loop, and later
	 * T rows would reach parseResponse and be logged there as unexpected tags.
	 */
	private void parseTickets( final XmlPullParser parser )
			throws XmlPullParserException, IOException, NumberFormatException {
		for( int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next() ) {
			switch( eventType ) {
			case XmlPullParser.START_TAG:
				if( parser.getName().equalsIgnoreCase( XML_TAG_TICKET ) ) {
					tickets.add( Ticket.newInstance( parser ) );
				}
				else {
					AccessoTicketServices.logWarning( LOG_TAG,
							String.format( "Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									parser.getName() ) );
					advanceParserToNextEndTag( parser );
				}
				break;
			}
		}
	}

	/**
	 * Uses the same pattern as parseTickets for FEES, appending one Fee per F child in order. An
	 * empty FEES element produces END_TAG on the first next(), so the loop ends at once and adds
	 * nothing.
	 */
	private void parseFees( final XmlPullParser parser )
			throws XmlPullParserException, IOException, NumberFormatException {
		for( int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next() ) {
			switch( eventType ) {
			case XmlPullParser.START_TAG:
				if( parser.getName().equalsIgnoreCase( XML_TAG_FEE ) ) {
					fees.add( Fee.newInstance( parser ) );
				}
				else {
					AccessoTicketServices.logWarning( LOG_TAG,
							String.format( "Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									parser.getName() ) );
					advanceParserToNextEndTag( parser );
				}
				break;
			}
		}
	}

	/**
	 * Uses the same pattern for CART_ADJUSTMENTS, appending one CartAdjustment per CA child.
	 * Repeated CART_ADJUSTMENTS containers keep adding to the same list.
	 */
	private void parseCartAdjustments( final XmlPullParser parser )
			throws XmlPullParserException, IOException, NumberFormatException {
		for( int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next() ) {
			switch( eventType ) {
			case XmlPullParser.START_TAG:
				if( parser.getName().equalsIgnoreCase( XML_TAG_CART_ADJUSTMENT ) ) {
					cartAdjustments.add( CartAdjustment.newInstance( parser ) );
				}
				else {
					AccessoTicketServices.logWarning( LOG_TAG,
							String.format( "Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									parser.getName() ) );
					advanceParserToNextEndTag( parser );
				}
				break;
			}
		}
	}

	/**
	 * One CA row, holding its amount, id and name attributes.
	 */
	public static final class CartAdjustment {

		static final String XML_ATTRIBUTE_CART_ADJUSTMENT_AMOUNT = "amount";
		static final String XML_ATTRIBUTE_CART_ADJUSTMENT_ID = "id";
		static final String XML_ATTRIBUTE_CART_ADJUSTMENT_NAME = "name";

		//***********************************
		//		XML Parsing Data
		//***********************************
		private Double amount;
		private String id;
		private String name;

		//***********************************
		//		Methods
		//***********************************
		/**
		 * @return the amount
		 */
		public final Double getAmount() {
			return amount;
		}
		/**
		 * @return the id
		 */
		public final String getId() {
			return id;
		}
		/**
		 * @return the name
		 */
		public final String getName() {
			return name;
		}

		/**
		 * Must be called with the parser on a CA start tag. parseCartAdjustments relies on the
		 * advanceParserToNextEndTag call at the end of parseContents to keep its loop on the
		 * container's children.
		 */
		static final CartAdjustment newInstance( final XmlPullParser parser )
			throws XmlPullParserException, IOException, NumberFormatException {
			final CartAdjustment instance = new CartAdjustment();
			instance.parseContents( parser );
			return instance;
		}

		private CartAdjustment() { }

		private void parseContents( final XmlPullParser parser )
				throws XmlPullParserException, IOException, NumberFormatException {
			// Attributes have to be read before advancing, since the parser only exposes the
			// attributes of its current start tag. id and name stay null when absent.
			amount = parseMonetaryValue( parser.getAttributeValue( null, XML_ATTRIBUTE_CART_ADJUSTMENT_AMOUNT ) );
			id = parser.getAttributeValue( null, XML_ATTRIBUTE_CART_ADJUSTMENT_ID );
			name = parser.getAttributeValue( null, XML_ATTRIBUTE_CART_ADJUSTMENT_NAME );
			advanceParserToNextEndTag( parser );
		}
	}

	/**
	 * One F row of the fee list, holding the fee's amount and name.
	 */
	public static final class Fee {

		static final String XML_ATTRIBUTE_FEE_AMOUNT = "amount";
		static final String XML_ATTRIBUTE_FEE_NAME = "name";

		//***********************************
		//		XML Parsing Data
		//***********************************
		private Double amount;
		private String name;

		//***********************************
		//		Methods
		//***********************************
		/**
		 * @return the amount
		 */
		public final Double getAmount() {
			return amount;
		}
		/**
		 * @return the name
		 */
		public final String getName() {
			return name;
		}

		static final Fee newInstance( final XmlPullParser parser )
			throws XmlPullParserException, IOException, NumberFormatException {
			final Fee instance = new Fee();
			instance.parseContents( parser );
			return instance;
		}

		private Fee() { }

		private void parseContents( final XmlPullParser parser )
				throws XmlPullParserException, IOException, NumberFormatException {
			// Follows the same order as CartAdjustment: it reads amount and name while on the F
			// start tag, then advances.
			amount = parseMonetaryValue( parser.getAttributeValue( null, XML_ATTRIBUTE_FEE_AMOUNT ) );
			name = parser.getAttributeValue( null, XML_ATTRIBUTE_FEE_NAME );
			advanceParserToNextEndTag( parser );
		}
	}

	/**
	 * The SHIPPING element, holding its status attribute and an optional S child.
	 */
	public static final class Shipping {

		static final String XML_TAG_SHIPPING_METHOD = "S";

		static final String XML_ATTRIBUTE_SHIPPING_STATUS = "status";

		//***********************************
		//		XML Parsing Data
		//***********************************
		private ShippingMethod shippingMethod;
		private Status status;

		/**
		 * A separate log tag, so warnings about unknown children of SHIPPING carry this nested
		 * class's name.
		 */
		private static final String LOG_TAG = Shipping.class.getName();

		//***********************************
		//		Methods
		//***********************************
		/**
		 * @return the status
		 */
		public final Status getStatus() {
			return status;
		}
		/**
		 * @return the shippingMethod
		 */
		public final ShippingMethod getShippingMethod() {
			return shippingMethod;
		}

		static final Shipping newInstance( final XmlPullParser parser )
			throws XmlPullParserException, IOException {
			final Shipping instance = new Shipping();
			instance.parseContents( parser );
			return instance;
		}

		private Shipping() { }

		private void parseContents( final XmlPullParser parser ) throws XmlPullParserException, IOException {
			// Status is taken from the SHIPPING start tag before the loop moves the parser. The
			// loop then ends at SHIPPING's end tag. If several S children appear, only the last
			// one is kept; with none, shippingMethod stays null.
			status = Status.getInstance( parser.getAttributeValue( null, XML_ATTRIBUTE_SHIPPING_STATUS ) );
			for( int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next() ) {
				switch( eventType ) {
				case XmlPullParser.START_TAG:
					if( parser.getName().equalsIgnoreCase( XML_TAG_SHIPPING_METHOD ) ) {
						shippingMethod = ShippingMethod.newInstance( parser );
					}
					else {
						AccessoTicketServices.logWarning( LOG_TAG,
								String.format( "Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
										parser.getName() ) );
						advanceParserToNextEndTag( parser );
					}
					break;
				}
			}
		}
	}

	/**
	 * One T row: the customer type and package it names, a quantity, retail, fee and tax amounts,
	 * an action value, and any error code and message attached to that row.
	 */
	public static final class Ticket {

		static final String XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE = "customer_type";
		static final String XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE_NAME = "customer_type_name";
		static final String XML_ATTRIBUTE_TICKET_PACKAGE_ID = "package_id";
		static final String XML_ATTRIBUTE_TICKET_PACKAGE_NAME = "package_name";
		static final String XML_ATTRIBUTE_TICKET_QUANTITY = "qty";
		static final String XML_ATTRIBUTE_TICKET_RETAIL_AMOUNT = "retail_amount";
		static final String XML_ATTRIBUTE_TICKET_FEE_AMOUNT = "fee_amount";
		static final String XML_ATTRIBUTE_TICKET_TAX_AMOUNT = "tax_amount";
		static final String XML_ATTRIBUTE_TICKET_ACTION = "action";

		//***********************************
		//		XML Parsing Data
		//***********************************
		private String customerType;
		private String customerTypeName;
		private String packageId;
		private String packageName;
		private Integer quantity;
		private Double retailAmount;
		private Double feeAmount;
		private Double taxAmount;
		private String action;
		/**
		 * Filled from the attributes error_code and error_msg, which are named by literals rather
		 * than constants; both stay null when the row carries no such attributes.
		 */
		private String errorCode;
		private String errorMessage;

		//***********************************
		//		Methods
		//***********************************
		/**
		 * @return the customerType
		 */
		public final String getCustomerType() {
			return customerType;
		}
		/**
		 * @return the customerTypeName
		 */
		public final String getCustomerTypeName() {
			return customerTypeName;
		}
		/**
		 * @return the packageId
		 */
		public final String getPackageId() {
			return packageId;
		}
		/**
		 * @return the packageName
		 */
		public final String getPackageName() {
			return packageName;
		}
		/**
		 * @return the quantity
		 */
		public final Integer getQuantity() {
			return quantity;
		}
		/**
		 * @return the retailAmount
		 */
		public final Double getRetailAmount() {
			return retailAmount;
		}
		/**
		 * @return the feeAmount
		 */
		public final Double getFeeAmount() {
			return feeAmount;
		}
		/**
		 * @return the taxAmount
		 */
		public final Double getTaxAmount() {
			return taxAmount;
		}
		/**
		 * @return the action
		 */
		public final String getAction() {
			return action;
		}
		/**
		 * @return the errorCode
		 */
		public final String getErrorCode() {
			return errorCode;
		}
		/**
		 * @return the errorMessage
		 */
		public final String getErrorMessage() {
			return errorMessage;
		}

		static final Ticket newInstance( final XmlPullParser parser )
			throws XmlPullParserException, IOException, NumberFormatException {
			final Ticket instance = new Ticket();
			instance.parseContents( parser );
			return instance;
		}

		private Ticket() { }

		private void parseContents( final XmlPullParser parser )
				throws XmlPullParserException, IOException, NumberFormatException {
			customerType = parser.getAttributeValue( null, XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE );
			customerTypeName = parser.getAttributeValue( null, XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE_NAME );
			packageId = parser.getAttributeValue( null, XML_ATTRIBUTE_TICKET_PACKAGE_ID );
			packageName = parser.getAttributeValue( null, XML_ATTRIBUTE_TICKET_PACKAGE_NAME );
			quantity = parseIntegerValue( parser.getAttributeValue( null, XML_ATTRIBUTE_TICKET_QUANTITY ) );
			retailAmount = parseMonetaryValue( parser.getAttributeValue( null, XML_ATTRIBUTE_TICKET_RETAIL_AMOUNT ) );
			feeAmount = parseMonetaryValue( parser.getAttributeValue( null, XML_ATTRIBUTE_TICKET_FEE_AMOUNT ) );
			taxAmount = parseMonetaryValue( parser.getAttributeValue( null, XML_ATTRIBUTE_TICKET_TAX_AMOUNT ) );
			action = parser.getAttributeValue( null, XML_ATTRIBUTE_TICKET_ACTION );
			errorCode = parser.getAttributeValue( null, "error_code" );
			errorMessage = parser.getAttributeValue( null, "error_msg" );
			// Advancing comes last because every attribute has to be captured while the parser is
			// still on the T start tag.
			advanceParserToNextEndTag( parser );
		}
	}
}

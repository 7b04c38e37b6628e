/*
 * Parses a purchase reply from XML into order details plus its payment, item and ticket entries.
 * newInstance creates a pull parser over the raw XML and lets the superclass read the common data.
 * parseResponse then reads the order attributes from the current tag and walks the rest of the
 * document, handing each PAYMENT, ITEM or TICKET start tag to the matching nested parser. Item and
 * Ticket each read attributes from their own start tag and then call advanceParserToNextEndTag.
 * Any failure during parsing is rethrown as AmpTicketsResponseException.
 */
package com.zenvevia.amp.lib.tickets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PurchaseResponse extends AccessoResponse {

	/**
	 * Used as the log tag for warnings about skipped tags.
	 */
	private final static String LOG_TAG = PurchaseResponse.class.getSimpleName();

	// Tags
	final static String XML_TAG_ITEM = "ITEM";
	/**
	 * Tag names are matched with equalsIgnoreCase, so "payment" and "PAYMENT" are treated the
	 * same.
	 */
	final static String XML_TAG_PAYMENT = "PAYMENT";
	final static String XML_TAG_TICKET = "TICKET";
	// Properties of the RESPONSE tag
	private static final String XML_ATTRIBUTE_CUSTOMER_ID = "customer_id";
	private final static String XML_ATTRIBUTE_ORDER_DATE = "order_date";
	private final static String XML_ATTRIBUTE_ORDER_ID = "order_id";
	private final static String XML_ATTRIBUTE_TOTAL_AMOUNT = "total_amount";
	// Response
	private String customerId;
	private String orderDate;
	private String orderId;
	private Double totalAmount;

	/**
	 * Set from a PAYMENT element. If several appear, the last one replaces the earlier ones, and
	 * the field stays null when none appears.
	 */
	private PaymentResponseEntry payment;

	/**
	 * Filled in document order, one entry per TICKET start tag, and left empty when the reply has
	 * none.
	 */
	private final List<Ticket> tickets = new ArrayList<Ticket>();

	private final List<Item> items = new ArrayList<Item>();

	public String getCustomerId() {
		return this.customerId;
	}

	public String getOrderDate() {
		return this.orderDate;
	}

	public String getOrderId() {
		return this.orderId;
	}

	public Double getTotalAmount() {
		return this.totalAmount;
	}

	public PaymentResponseEntry getPayment() {
		return this.payment;
	}

	/**
	 * Returns the backing list itself rather than a copy, so changes the caller makes alter this
	 * response.
	 */
	public final List<Ticket> getTickets() {
		return this.tickets;
	}

	public final List<Item> getItems() {
		return this.items;
	}

	/**
	 * @param xml
	 * @param request
	 * @return parsed instance of PurchaseResponse
	 * @throws AmpTicketsResponseException
	 */
	final static PurchaseResponse newInstance(String xml,
			PurchaseRequest request) throws AmpTicketsResponseException {
		// Catches every Exception, including NumberFormatException from amount parsing in the
		// nested parsers, and wraps it with its message so callers handle a single checked type.
		try {
			XmlPullParser parser = AccessoResponse
					.createResponseXmlPullParser(xml);
			// The constructor is private, so this factory is the only way to get an instance, and
			// it always holds the originating request.
			PurchaseResponse response = new PurchaseResponse(request);
			response.parseResponse(parser);
			return response;
		} catch (Exception e) {
			throw new AmpTicketsResponseException(String.format(
					"Error parsing response XML: %s", e.getMessage()), e);
		}
	}

	private PurchaseResponse(PurchaseRequest purchaseRequest) {
		super(purchaseRequest);
	}

	@Override
	protected void parseResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Call superclass method for common tags
		super.parseResponse(parser);

		// Parse attributes of the entire response
		this.customerId = parser.getAttributeValue(null,
				XML_ATTRIBUTE_CUSTOMER_ID);
		// These reads must come before the first parser.next(), since getAttributeValue only sees
		// the start tag the parser is on, which super.parseResponse must leave on the response
		// root. An absent attribute yields null.
		this.orderDate = parser.getAttributeValue(null,
				XML_ATTRIBUTE_ORDER_DATE);
		this.orderId = parser.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ID);
		this.totalAmount = parseMonetaryValue(parser
				.getAttributeValue(null, XML_ATTRIBUTE_TOTAL_AMOUNT));

		// Parse response body
		int eventType = parser.next();

		// Only START_TAG events are acted on. Text, end tags and other events fall through the
		// switch, and the loop simply advances until END_DOCUMENT.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equalsIgnoreCase(XML_TAG_PAYMENT)) {
					// Each nested newInstance reads the start tag the parser is on now and
					// finishes with advanceParserToNextEndTag, and the loop's next() resumes from
					// wherever that leaves the parser.
					this.payment = PaymentResponseEntry.newInstance(parser);

				} else if (parser.getName().equalsIgnoreCase(XML_TAG_ITEM)) {
					this.items.add(Item.newInstance(parser));
				} else if (parser.getName().equalsIgnoreCase(XML_TAG_TICKET)) {
					this.tickets.add(Ticket.newInstance(parser));
				} else {
					// Unexpected tag, warn and discard
					AccessoTicketServices.logWarning(LOG_TAG, this.getClass()
							.getSimpleName()
							+ " encountered unexpected tag in XML and will omit it: "
							+ parser.getName());
					// An unknown tag is logged and passed to the same advanceParserToNextEndTag
					// call the nested parsers end with, instead of failing the whole parse.
					advanceParserToNextEndTag(parser);
				}
				break;
			// No default
			}
			eventType = parser.next();
		}
	}

	/**
	 * Object type corresponding to an XML tag named ITEM.
	 */
	public final static class Item {

		// Properties of the ITEM tag
		private final static String XML_ATTRIBUTE_ITEM_ACTION = "action";
		private final static String XML_ATTRIBUTE_ITEM_CUSTOMER_TYPE = "customer_type";
		private final static String XML_ATTRIBUTE_ITEM_ITEM_ID = "item_id";
		private final static String XML_ATTRIBUTE_ITEM_ITEM_TIME = "item_time";
		private final static String XML_ATTRIBUTE_ITEM_MASTER_TICKET_ID = "master_ticket_id";
		private final static String XML_ATTRIBUTE_ITEM_OBJECT_RELATED_ID = "object_related_id";
		private final static String XML_ATTRIBUTE_ITEM_REF_ID = "ref_id";
		private final static String XML_ATTRIBUTE_ITEM_RETAIL_AMOUNT = "retail_amount";
		private final static String XML_ATTRIBUTE_ITEM_TAX_AMOUNT = "tax_amount";
		private final static String XML_ATTRIBUTE_ITEM_TYPE = "type";

		// Item
		private String action;
		private String customerType;
		private String itemId;
		private String itemTime;
		private String masterTicketId;
		private String objectRelatedId;
		private String refId;
		private Double retailAmount;
		private Double taxAmount;
		private String type;

		public String getAction() {
			return this.action;
		}

		public String getCustomerType() {
			return this.customerType;
		}

		public String getItemId() {
			return this.itemId;
		}

		public String getItemTime() {
			return this.itemTime;
		}

		public String getMasterTicketId() {
			return this.masterTicketId;
		}

		public String getObjectRelatedId() {
			return this.objectRelatedId;
		}

		public String getRefId() {
			return this.refId;
		}

		public final Double getRetailAmount() {
			return this.retailAmount;
		}

		public final Double getTaxAmount() {
			return this.taxAmount;
		}

		public final String getType() {
			return this.type;
		}

		/**
		 * @param xmlPullParser
		 *            an XML pull parser positioned on the "<ITEM" opening tag;
		 *            must not be null
		 * @return a parsed Item
		 */
		final static Item newInstance(XmlPullParser xmlPullParser)
				throws XmlPullParserException, IOException {
			final Item item = new Item();
			item.parseContents(xmlPullParser);
			return item;
		}

		/**
		 * Private constructor, so Items are only created by newInstance from a parser.
		 */
		private Item() {
		}

		/**
		 * Reads the attributes off the ITEM start tag. Absent string attributes stay null, and
		 * amounts go through parseMonetaryValue. advanceParserToNextEndTag must stay the last
		 * call, because once the parser leaves the start tag its attributes can no longer be read.
		 */
		private void parseContents(XmlPullParser parser)
				throws XmlPullParserException, IOException,
				NumberFormatException {

			// Parse the attributes of the ITEM tag
			this.action = parser.getAttributeValue(null,
					XML_ATTRIBUTE_ITEM_ACTION);
			this.customerType = parser.getAttributeValue(null,
					XML_ATTRIBUTE_ITEM_CUSTOMER_TYPE);
			this.itemId = parser
					.getAttributeValue(null, XML_ATTRIBUTE_ITEM_ITEM_ID);
			this.itemTime = parser.getAttributeValue(null,
					XML_ATTRIBUTE_ITEM_ITEM_TIME);
			this.masterTicketId = parser.getAttributeValue(null,
					XML_ATTRIBUTE_ITEM_MASTER_TICKET_ID);
			this.objectRelatedId = parser.getAttributeValue(null,
					XML_ATTRIBUTE_ITEM_OBJECT_RELATED_ID);
			this.refId = parser.getAttributeValue(null,
					XML_ATTRIBUTE_ITEM_REF_ID);
			this.retailAmount = AccessoResponse.parseMonetaryValue(parser
					.getAttributeValue(null,
							XML_ATTRIBUTE_ITEM_RETAIL_AMOUNT));
			this.taxAmount = AccessoResponse.parseMonetaryValue(parser
					.getAttributeValue(null, XML_ATTRIBUTE_ITEM_TAX_AMOUNT));
			this.type = parser
					.getAttributeValue(null, XML_ATTRIBUTE_ITEM_TYPE);

			// Consume any additional tags belonging to this element
			AccessoResponse.advanceParserToNextEndTag(parser);
		}
	}

	/**
	 * Object type corresponding to an XML tag named TICKET.
	 */
	public final static class Ticket {

		private final static String XML_ATTRIBUTE_TICKET_BARCODE = "barcode";
		private final static String XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE = "customer_type";
		private final static String XML_ATTRIBUTE_TICKET_FEE_AMOUNT = "fee_amount";
		private final static String XML_ATTRIBUTE_TICKET_ID = "ticket_id";
		private final static String XML_ATTRIBUTE_TICKET_PACKAGE_ID = "package_id";
		private final static String XML_ATTRIBUTE_TICKET_RETAIL_AMOUNT = "retail_amount";
		private final static String XML_ATTRIBUTE_TICKET_TAX_AMOUNT = "tax_amount";

		/**
		 * The barcode is the only numeric identifier here, converted by parseLongValue, while
		 * ticketId and packageId stay as raw strings.
		 */
		private Long barcode;
		private String customerType;
		private Double feeAmount;
		private String packageId;
		private Double retailAmount;
		private Double taxAmount;
		private String ticketId;

		public final String getCustomerType() {
			return this.customerType;
		}

		public final String getTicketId() {
			return this.ticketId;
		}

		public final String getPackageId() {
			return this.packageId;
		}

		public final Long getBarcode() {
			return this.barcode;
		}

		public final Double getRetailAmount() {
			return this.retailAmount;
		}

		public final Double getFeeAmount() {
			return this.feeAmount;
		}

		public final Double getTaxAmount() {
			return this.taxAmount;
		}

		/**
		 * @param parser
		 *            an XML pull parser positioned on the "<TICKET" opening
		 *            tag; must not be null
		 * @return a parsed Ticket
		 */
		final static Ticket newInstance(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			final Ticket ticket = new Ticket();
			ticket.parseContents(parser);
			return ticket;
		}

		private Ticket() {
		}

		/**
		 * Follows the same pattern as Item.parseContents: all attribute reads first, then
		 * advanceParserToNextEndTag. Any NumberFormatException from barcode or amount parsing
		 * reaches PurchaseResponse.newInstance and is wrapped there.
		 */
		private void parseContents(XmlPullParser parser)
				throws XmlPullParserException, IOException,
				NumberFormatException {

			// Parse the the attributes of the TICKET tag
			this.barcode = parseLongValue(parser.getAttributeValue(null,
					XML_ATTRIBUTE_TICKET_BARCODE));
			this.customerType = parser.getAttributeValue(null,
					XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE);
			this.packageId = parser.getAttributeValue(null,
					XML_ATTRIBUTE_TICKET_PACKAGE_ID);
			this.ticketId = parser.getAttributeValue(null,
					XML_ATTRIBUTE_TICKET_ID);
			this.retailAmount = AccessoResponse.parseMonetaryValue(parser
					.getAttributeValue(null,
							XML_ATTRIBUTE_TICKET_RETAIL_AMOUNT));
			this.feeAmount = AccessoResponse.parseMonetaryValue(parser
					.getAttributeValue(null, XML_ATTRIBUTE_TICKET_FEE_AMOUNT));
			// This is the last attribute read; moving any read after the advance call would make
			// it return values from a different tag.
			this.taxAmount = AccessoResponse.parseMonetaryValue(parser
					.getAttributeValue(null, XML_ATTRIBUTE_TICKET_TAX_AMOUNT));

			// Consume any additional tags belonging to this element
			AccessoResponse.advanceParserToNextEndTag(parser);
		}
	}
}

/*
 * Turns the XML text of a view-order reply into a tree of objects that hold the order status, line
 * items and totals, customer details, order and call history, tickets and payments. newInstance
 * builds a pull parser, runs parseResponse over the whole document and wraps any failure in
 * AmpTicketsResponseException. Parsing is a recursive descent over one shared XmlPullParser. Each
 * parse method starts on a start tag, reads that tag's attributes, then pulls events and hands
 * each recognised child start tag to a nested parser, logging and skipping unknown ones. Every
 * handler must leave the parser on the closing tag of the element it was given, because the
 * calling loop stops at the first END_TAG it sees. Results build up in fields of the new instance;
 * lists and maps start empty and are filled in document order.
 */
package com.zenvevia.amp.lib.tickets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The constructor is private, so instances come only from newInstance, which fills every field by
 * parsing before it hands the object out. Nested record classes below follow the same pattern: a
 * static newInstance, a private constructor and a private parseContents that reads from the
 * parser's current start tag.
 */
public class ViewOrderResponse extends AccessoResponse {

	/**
	 * The fully qualified class name is used as the tag for warnings about unexpected elements.
	 * Customer's parser also logs under this tag, while Ticket declares its own.
	 */
	private static final String LOG_TAG = ViewOrderResponse.class.getName();

	/**
	 * Element names of the reply. Every comparison against them uses equalsIgnoreCase, so an
	 * element written as view_order_reply or Item matches just as the upper-case form does.
	 */
	static final String XML_TAG_VIEW_ORDER_REPLY = "VIEW_ORDER_REPLY";
	static final String XML_TAG_ORDER_STATUS_REPLY = "ORDER_STATUS_REPLY";
	static final String XML_TAG_ORDER_ITEMS_REPLY = "ORDER_ITEMS_REPLY";
	/**
	 * Each child tag is looked for only inside its own section: ITEM and TOTALS inside
	 * ORDER_ITEMS_REPLY, ACTION inside ORDER_HISTORY_REPLY, CALL inside CALL_HISTORY_REPLY, TICKET
	 * inside TICKET_DETAILS_REPLY, CUSTOMER inside CUSTOMER_DETAILS_REPLY and PAYMENT inside
	 * PAYMENT_DETAILS. The same name met anywhere else is logged as unexpected and skipped.
	 */
	static final String XML_TAG_ORDER_ITEM = "ITEM";
	static final String XML_TAG_ORDER_HISTORY_REPLY = "ORDER_HISTORY_REPLY";
	static final String XML_TAG_ORDER_HISTORY_ACTION = "ACTION";
	static final String XML_TAG_CALL_HISTORY_REPLY = "CALL_HISTORY_REPLY";
	static final String XML_TAG_CALL_HISTORY_CALL = "CALL";
	static final String XML_TAG_TICKET_DETAILS_REPLY = "TICKET_DETAILS_REPLY";
	/**
	 * The ticket access section has a tag name but no child tag constants, because only its
	 * attributes are kept.
	 */
	static final String XML_TAG_TICKET_ACCESS_DETAILS_REPLY = "TICKET_ACCESS_DETAILS_REPLY";
	static final String XML_TAG_PAYMENT_DETAILS = "PAYMENT_DETAILS";
	static final String XML_TAG_TICKET = "TICKET";
	static final String XML_TAG_CUSTOMER_DETAILS_REPLY = "CUSTOMER_DETAILS_REPLY";
	static final String XML_TAG_CUSTOMER = "CUSTOMER";
	static final String XML_TAG_PAYMENT = "PAYMENT";
	static final String XML_TAG_ORDER_TOTALS = "TOTALS";

	/**
	 * This attribute is read from each reply section tag and from ORDER_STATUS_REPLY, then passed
	 * through Status.getInstance. When the attribute is absent, getAttributeValue returns null,
	 * and that null is what getInstance receives.
	 */
	static final String XML_ATTRIBUTE_REPLY_STATUS = "status";

	/**
	 * Each reply section has one status, taken from that section's status attribute. A field stays
	 * null when its section never appears in the response. The order status section keeps its
	 * status inside the OrderStatus object rather than here.
	 */
	private Status statusViewOrderReply;
	private Status statusOrderItemsReply;
	private Status statusOrderHistoryReply;
	private Status statusCallHistoryReply;
	private Status statusTicketDetailsReply;
	private Status statusTicketAccessDetailsReply;
	private Status statusPaymentDetailsReply;
	private Status statusCustomerDetailsReply;

	/**
	 * These hold the raw error_msg attribute of the call history and ticket access reply tags.
	 * Each is null when its section is missing or the section tag has no such attribute.
	 */
	private String callHistoryDetailsErrorMessage;
	private String ticketAccessDetailsErrorMessage;

	/**
	 * These are single-valued results. A repeated TOTALS or ORDER_STATUS_REPLY element replaces
	 * the earlier object, so the last one in the document wins; each stays null if its element
	 * never appears.
	 */
	private OrderTotals orderTotals;
	private OrderStatus orderStatus;

	/**
	 * This is set from the CUSTOMER child of CUSTOMER_DETAILS_REPLY. With several CUSTOMER
	 * children only the last is kept, and it stays null when there are none.
	 */
	private Customer customer;

	/**
	 * The constructor creates these lists empty, and parsing only appends to them. They are
	 * therefore never null: an absent section leaves an empty list. Entries keep the order in
	 * which their elements appear in the XML.
	 */
	private final List<OrderItem> orderItems;
	private final List<OrderHistoryAction> orderHistory;
	private final List<CallHistoryCall> callHistory;
	private final List<Ticket> ticketDetails;
	private final List<Payment> payments;

	/**
	 * Returns null when no ORDER_STATUS_REPLY element was parsed.
	 */
	public final OrderStatus getOrderStatus() {
		return this.orderStatus;
	}
	
	public final Status getStatusViewOrderReply() {
		return this.statusViewOrderReply;
	}

	public final Status getStatusOrderItemsReply() {
		return this.statusOrderItemsReply;
	}

	public final Status getStatusOrderHistoryReply() {
		return this.statusOrderHistoryReply;
	}

	public final Status getStatusCallHistoryReply() {
		return this.statusCallHistoryReply;
	}

	public final Status getStatusTicketDetailsReply() {
		return this.statusTicketDetailsReply;
	}
	
	public final Status getStatusTicketAccessDetailsReply() {
		return this.statusTicketAccessDetailsReply;
	}
	
	public final Status getStatusPaymentDetailsReply() {
		return this.statusPaymentDetailsReply;
	}

	public final Status getStatusCustomerDetailsReply() {
		return this.statusCustomerDetailsReply;
	}

	public final Customer getCustomer() {
		return this.customer;
	}
	
	/**
	 * Returns the internal list itself rather than a copy built here, so a caller that adds or
	 * removes entries changes this response. The other list getters behave the same way.
	 */
	public final List<OrderItem> getOrderItems() {
		return this.orderItems;
	}
	
	/**
	 * Returns null unless a TOTALS element appeared inside ORDER_ITEMS_REPLY; totals have no reply
	 * section or status of their own.
	 */
	public final OrderTotals getOrderTotals() {
		return this.orderTotals;
	}
	
	/**
	 * Each entry was parsed together with its nested season pass, event and characteristics.
	 */
	public final List<Ticket> getTicketDetails() {
		return this.ticketDetails;
	}
	
	public final List<Payment> getPayments() {
		return this.payments;
	}
	
	public final List<OrderHistoryAction> getOrderHistory() {
		return this.orderHistory;
	}
	
	public final List<CallHistoryCall> getCallHistory() {
		return this.callHistory;
	}
	
	public final String getCallHistoryDetailsErrorMessage() {
		return this.callHistoryDetailsErrorMessage;
	}
	
	public final String getTicketAccessDetailsErrorMessage() {
		return this.ticketAccessDetailsErrorMessage;
	}
	
	/**
	 * Builds the parser from the raw text, creates an empty response bound to the request, and
	 * runs parseResponse over the whole document. The catch takes any exception on the way,
	 * checked or runtime, including the NumberFormatException the parse methods declare, and wraps
	 * it. A caller therefore either gets a fully parsed response or an
	 * AmpTicketsResponseException, never a partly filled object.
	 */
	static final ViewOrderResponse newInstance(final String responseXmlString, final ViewOrderRequest accessoRequest)
			throws AmpTicketsResponseException {
		try {
			XmlPullParser xmlPullParser = AccessoResponse.createResponseXmlPullParser(responseXmlString);
			ViewOrderResponse viewOrderResponse = new ViewOrderResponse(accessoRequest);
			viewOrderResponse.parseResponse(xmlPullParser);
			return viewOrderResponse;
		} catch (Exception e) {
			// The cause's message follows the fixed prefix. For example, a cause with message
			// "unexpected EOF" gives "Error parsing response XML: unexpected EOF". If getMessage()
			// returns null, String.format writes the text "null". The cause is kept so the
			// original stack trace stays reachable.
			throw new AmpTicketsResponseException(String.format("Error parsing response XML: %s", e.getMessage()), e);
		}
	}

	/**
	 * Hands the request to AccessoResponse and allocates the five result lists. This allocation is
	 * what lets the list getters return empty lists rather than null even for a response with no
	 * sections at all.
	 */
	private ViewOrderResponse(final ViewOrderRequest accessoRequest) {
		super(accessoRequest);
		this.orderItems = new ArrayList<OrderItem>();
		this.orderHistory = new ArrayList<OrderHistoryAction>();
		this.callHistory = new ArrayList<CallHistoryCall>();
		this.ticketDetails = new ArrayList<Ticket>();
		this.payments = new ArrayList<Payment>();
	}

	/**
	 * Lets AccessoResponse handle the parser first, then pulls events until the end of the
	 * document. Only start tags matter here: VIEW_ORDER_REPLY goes to parseViewOrderReply, and any
	 * other start tag reached at this level is logged and skipped. Text, end tags and other event
	 * types fall to the default branch and are ignored.
	 */
	@Override
	protected void parseResponse(XmlPullParser xpp) throws XmlPullParserException, IOException {
		super.parseResponse(xpp);
		int evt = xpp.next();
		// Because this loop runs to END_DOCUMENT instead of stopping after one reply, a second
		// VIEW_ORDER_REPLY would also be parsed. Its status would overwrite the first, and its
		// items, history, tickets and payments would be appended to the same lists.
		while (evt != XmlPullParser.END_DOCUMENT) {
			switch (evt) {
			case XmlPullParser.START_TAG:
				if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_VIEW_ORDER_REPLY)) {
					this.parseViewOrderReply(xpp);
				} else {
					AccessoTicketServices.logWarning(LOG_TAG,
							String.format(
									"Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									xpp.getName()));
					// Skipping moves the parser past the unknown element, so its content is not
					// examined and the loop resumes with whatever follows it.
					AccessoResponse.advanceParserToNextEndTag(xpp);
				}
				break;
			default:
				break;
			}
			evt = xpp.next();
		}
	}

	/**
	 * Called with the parser on the VIEW_ORDER_REPLY start tag. Reads that tag's status, then
	 * consumes children until the reply's own closing tag. Each known child is handed to its
	 * section parser. Sections may appear in any order, any of them may be absent, and each one
	 * sets its own status field when present.
	 */
	private void parseViewOrderReply(final XmlPullParser xpp) throws XmlPullParserException, IOException,
			NumberFormatException {
		// The status must be read before next() is called, because a pull parser exposes
		// attributes only while it sits on the start tag that carries them.
		this.statusViewOrderReply = Status.getInstance(xpp.getAttributeValue(null, XML_ATTRIBUTE_REPLY_STATUS));
		int evt = xpp.next();
		// This test only finds the reply's own closing tag because every handler below returns
		// with the parser on its child's END_TAG, and the next() at the bottom of the loop steps
		// past it. A handler that stopped one event short would end this loop at the child's
		// closing tag, and the rest of the reply would fall back to parseResponse.
		while (evt != XmlPullParser.END_TAG) {
			switch (evt) {
			case XmlPullParser.START_TAG:
				if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_ORDER_STATUS_REPLY)) {
					// ORDER_STATUS_REPLY carries its data as attributes on the tag itself.
					// OrderStatus therefore reads from the current position and then skips the
					// element, instead of having a section loop of its own.
					this.orderStatus = OrderStatus.newInstance(xpp);
				} else if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_ORDER_ITEMS_REPLY)) {
					this.parseOrderItems(xpp);
				} else if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_CUSTOMER_DETAILS_REPLY)) {
					this.parseCustomerDetails(xpp);
				} else if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_ORDER_HISTORY_REPLY)) {
					this.parseOrderHistory(xpp);
				} else if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_CALL_HISTORY_REPLY)) {
					this.parseCallHistory(xpp);
				} else if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_TICKET_DETAILS_REPLY)) {
					this.parseTicketDetails(xpp);
				} else if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_TICKET_ACCESS_DETAILS_REPLY)) {
					// Unlike the other sections, ticket access details keep only the two
					// attributes of the section tag; nothing nested inside it is stored.
					this.parseTicketAccessDetails(xpp);
				} else if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_PAYMENT_DETAILS)) {
					this.parsePaymentDetails(xpp);
				} else {
					AccessoTicketServices.logWarning(LOG_TAG,
							String.format(
									"Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									xpp.getName()));
					AccessoResponse.advanceParserToNextEndTag(xpp);
				}
				break;
			default:
				break;
			}
			evt = xpp.next();
		}
	}

	/**
	 * Reads the ORDER_ITEMS_REPLY status, then its children: each ITEM appends one OrderItem and
	 * TOTALS sets orderTotals. For example, ITEM, ITEM, TOTALS inside the section leaves two items
	 * and one totals object. With two TOTALS elements only the second survives. An empty section
	 * still records its status and leaves the list empty.
	 */
	private void parseOrderItems(final XmlPullParser xpp) throws XmlPullParserException, IOException,
			NumberFormatException {
		this.statusOrderItemsReply = Status.getInstance(xpp.getAttributeValue(null,
				ViewOrderResponse.XML_ATTRIBUTE_REPLY_STATUS));
		int evt = xpp.next();
		while (evt != XmlPullParser.END_TAG) {
			switch (evt) {
			case XmlPullParser.START_TAG:
				if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_ORDER_ITEM)) {
					OrderItem orderItem = OrderItem.newInstance(xpp);
					// Items are appended rather than replaced, so list order follows document
					// order. Each OrderItem.newInstance call leaves the parser on the ITEM closing
					// tag, ready for this loop's next().
					this.orderItems.add(orderItem);
				} else if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_ORDER_TOTALS)) {
					this.orderTotals = OrderTotals.newInstance(xpp);
				} else {
					AccessoTicketServices.logWarning(LOG_TAG,
							String.format(
									"Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									xpp.getName()));
					AccessoResponse.advanceParserToNextEndTag(xpp);
				}
				break;
			default:
				break;
			}
			evt = xpp.next();
		}
	}

	/**
	 * Has the same loop shape as parseOrderItems, with ACTION children becoming OrderHistoryAction
	 * entries in document order. Any other child is logged and skipped. For example, a NOTE child
	 * produces the warning "Unexpected tag 'NOTE' encountered while parsing XML response; ignoring
	 * this tag" and adds nothing.
	 */
	private void parseOrderHistory(final XmlPullParser xpp) throws XmlPullParserException, IOException,
			NumberFormatException {
		this.statusOrderHistoryReply = Status.getInstance(xpp.getAttributeValue(null,
				ViewOrderResponse.XML_ATTRIBUTE_REPLY_STATUS));
		int evt = xpp.next();
		while (evt != XmlPullParser.END_TAG) {
			switch (evt) {
			case XmlPullParser.START_TAG:
				if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_ORDER_HISTORY_ACTION)) {
					OrderHistoryAction orderHistoryAction = OrderHistoryAction.newInstance(xpp);
					this.orderHistory.add(orderHistoryAction);
				} else {
					AccessoTicketServices.logWarning(LOG_TAG,
							String.format(
									"Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									xpp.getName()));
					AccessoResponse.advanceParserToNextEndTag(xpp);
				}
				break;
			default:
				break;
			}
			evt = xpp.next();
		}
	}

	/**
	 * Reads both the status and the error_msg attribute from the CALL_HISTORY_REPLY tag before the
	 * first next(), while those attributes are still available. Then each CALL child becomes one
	 * CallHistoryCall, appended in order. An error message and calls can both be present, since
	 * neither read depends on the other.
	 */
	private void parseCallHistory(final XmlPullParser xpp) throws XmlPullParserException, IOException,
			NumberFormatException {
		this.statusCallHistoryReply = Status.getInstance(xpp.getAttributeValue(null,
				ViewOrderResponse.XML_ATTRIBUTE_REPLY_STATUS));
		// error_msg is read by a literal name here and in parseTicketAccessDetails; no constant is
		// declared for it. It is null when the attribute is absent.
		this.callHistoryDetailsErrorMessage = xpp.getAttributeValue(null, "error_msg");
		int evt = xpp.next();
		while (evt != XmlPullParser.END_TAG) {
			switch (evt) {
			case XmlPullParser.START_TAG:
				if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_CALL_HISTORY_CALL)) {
					CallHistoryCall callHistoryCall = CallHistoryCall.newInstance(xpp);
					this.callHistory.add(callHistoryCall);
				} else {
					AccessoTicketServices.logWarning(LOG_TAG,
							String.format(
									"Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									xpp.getName()));
					AccessoResponse.advanceParserToNextEndTag(xpp);
				}
				break;
			default:
				break;
			}
			evt = xpp.next();
		}
	}

	/**
	 * Reads the TICKET_DETAILS_REPLY status and turns each TICKET child into a Ticket, appended in
	 * document order; other children are logged and skipped.
	 */
	private void parseTicketDetails(final XmlPullParser xpp) throws XmlPullParserException, IOException,
			NumberFormatException {
		this.statusTicketDetailsReply = Status.getInstance(xpp.getAttributeValue(null,
				ViewOrderResponse.XML_ATTRIBUTE_REPLY_STATUS));
		int evt = xpp.next();
		while (evt != XmlPullParser.END_TAG) {
			switch (evt) {
			case XmlPullParser.START_TAG:
				if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_TICKET)) {
					// Ticket.newInstance runs its own child loop. This call therefore returns only
					// after the ticket's nested SEASON_PASS, EVENT and CHARACS elements have been
					// consumed and the parser sits on the TICKET closing tag.
					Ticket ticket = Ticket.newInstance(xpp);
					this.ticketDetails.add(ticket);
				} else {
					AccessoTicketServices.logWarning(LOG_TAG,
							String.format(
									"Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									xpp.getName()));
					AccessoResponse.advanceParserToNextEndTag(xpp);
				}
				break;
			default:
				break;
			}
			evt = xpp.next();
		}
	}
	
	/**
	 * Keeps only the status and error_msg attributes of TICKET_ACCESS_DETAILS_REPLY. Both are read
	 * before the skip, because the skip moves the parser off the start tag that carries them. The
	 * section has no list and no record class.
	 */
	private void parseTicketAccessDetails(final XmlPullParser xpp) throws XmlPullParserException, IOException,
			NumberFormatException {
		this.statusTicketAccessDetailsReply = Status.getInstance(xpp.getAttributeValue(null,
				ViewOrderResponse.XML_ATTRIBUTE_REPLY_STATUS));
		this.ticketAccessDetailsErrorMessage = xpp.getAttributeValue(null, "error_msg");
		// the nested contents of this tag are skipped
		advanceParserToNextEndTag(xpp);
	}
	
	/**
	 * Reads the PAYMENT_DETAILS status, and each PAYMENT child appends one Payment in document
	 * order. A PAYMENT whose amount fails to convert stops the whole parse through the exception
	 * path, rather than being dropped from the list.
	 */
	private void parsePaymentDetails(final XmlPullParser xpp) throws XmlPullParserException, IOException,
			NumberFormatException {
		this.statusPaymentDetailsReply = Status.getInstance(xpp.getAttributeValue(null,
				ViewOrderResponse.XML_ATTRIBUTE_REPLY_STATUS));
		int evt = xpp.next();
		while (evt != XmlPullParser.END_TAG) {
			switch (evt) {
			case XmlPullParser.START_TAG:
				if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_PAYMENT)) {
					Payment payment = Payment.newInstance(xpp);
					this.payments.add(payment);
				} else {
					AccessoTicketServices.logWarning(LOG_TAG,
							String.format(
									"Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									xpp.getName()));
					AccessoResponse.advanceParserToNextEndTag(xpp);
				}
				break;
			default:
				break;
			}
			evt = xpp.next();
		}
	}
	
	/**
	 * Reads the CUSTOMER_DETAILS_REPLY status, then sets customer from a CUSTOMER child.
	 * Customer.newInstance descends into addresses, phones and emails before returning on the
	 * CUSTOMER closing tag.
	 */
	private void parseCustomerDetails(final XmlPullParser xpp) throws XmlPullParserException, IOException {
		this.statusCustomerDetailsReply = Status.getInstance(xpp.getAttributeValue(null,
				ViewOrderResponse.XML_ATTRIBUTE_REPLY_STATUS));
		int evt = xpp.next();
		while (evt != XmlPullParser.END_TAG) {
			switch (evt) {
			case XmlPullParser.START_TAG:
				if (xpp.getName().equalsIgnoreCase(ViewOrderResponse.XML_TAG_CUSTOMER)) {
					this.customer = Customer.newInstance(xpp);
				} else {
					AccessoTicketServices.logWarning(LOG_TAG,
							String.format(
									"Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									xpp.getName()));
					AccessoResponse.advanceParserToNextEndTag(xpp);
				}
				break;
			default:
				break;
			}
			evt = xpp.next();
		}
	}
	
	/**
	 * A flat record of the ORDER_STATUS_REPLY attributes, including that tag's own status. Every
	 * other value is kept as the raw attribute string, with no date or number conversion, and an
	 * attribute that is absent leaves its field null.
	 */
	public static final class OrderStatus {
		static final String XML_ATTRIBUTE_ORDER_STATUS_CUSTOMER_NAME = "customer_name";
		static final String XML_ATTRIBUTE_ORDER_STATUS_MASTER_MERCHANT_ID = "master_merchant_id";
		static final String XML_ATTRIBUTE_ORDER_STATUS_MASTER_MERCHANT_NAME = "master_merchant_name";
		static final String XML_ATTRIBUTE_ORDER_STATUS_MERCHANT_ID = "merchant_id";
		static final String XML_ATTRIBUTE_ORDER_STATUS_MERCHANT_NAME = "merchant_name";
		static final String XML_ATTRIBUTE_ORDER_STATUS_MERCHANT_UID = "merchant_uid";
		static final String XML_ATTRIBUTE_ORDER_STATUS_ORDER_DATE = "order_date";
		static final String XML_ATTRIBUTE_ORDER_STATUS_ORDER_ID = "order_id";	
		static final String XML_ATTRIBUTE_ORDER_STATUS_ORDER_STATUS = "order_status";
		static final String XML_ATTRIBUTE_ORDER_STATUS_ORDER_STATUS_CATEGORY_ID = "order_status_category_id";
		static final String XML_ATTRIBUTE_ORDER_STATUS_ORDER_STATUS_ID = "order_status_id";
		static final String XML_ATTRIBUTE_ORDER_STATUS_RECEIPT_ADD_TEXT = "receipt_add_text";
		static final String XML_ATTRIBUTE_ORDER_STATUS_RECEIPT_URL = "receipt_url";
		static final String XML_ATTRIBUTE_ORDER_STATUS_SALES_AGENT_ID = "sales_agent_id";
		static final String XML_ATTRIBUTE_ORDER_STATUS_SALES_AGENT_NAME = "sales_agent_name";
		static final String XML_ATTRIBUTE_ORDER_STATUS_SALES_MACHINE_ID = "sales_machine_id";
		static final String XML_ATTRIBUTE_ORDER_STATUS_SALES_MACHINE_NAME = "sales_machine_name";
		static final String XML_ATTRIBUTE_ORDER_STATUS_SHIPPING_METHOD = "ship_method";
		static final String XML_ATTRIBUTE_ORDER_STATUS_SHIPPING_METHOD_DESCRIPTION = "ship_method_desc";

		/**
		 * This is the status of the order status section, read from the same tag as the fields
		 * below and exposed through getStatusOrderStatusReply rather than on the outer response.
		 */
		private Status statusOrderStatusReply;
		private String customerName;
		private String masterMerchantId;
		private String masterMerchantName;
		private String merchantId;
		private String merchantName;
		private String merchantUid;
		private String orderDate;
		private String orderId;
		private String orderStatus;
		private String orderStatusCategoryId;
		private String orderStatusId;
		private String receiptAddText;
		private String receiptUrl;
		private String salesAgentId;
		private String salesAgentName;
		private String salesMachineId;
		private String salesMachineName;
		private String shippingMethod;
		private String shippingMethodDescription;
		
		public final Status getStatusOrderStatusReply() {
			return this.statusOrderStatusReply;
		}

		public final String getCustomerName() {
			return this.customerName;
		}
		
		public final String getMasterMerchantId() {
			return this.masterMerchantId;
		}
		
		public final String getMasterMerchantName() {
			return this.masterMerchantName;
		}
		
		public final String getMerchantId() {
			return this.merchantId;
		}
		
		public final String getMerchantName() {
			return this.merchantName;
		}
		
		public final String getMerchantUid() {
			return this.merchantUid;
		}
		
		public final String getOrderDate() {
			return this.orderDate;
		}
		
		public final String getOrderId() {
			return this.orderId;
		}
		
		public final String getOrderStatus() {
			return this.orderStatus;
		}
		
		public final String getOrderStatusCategoryId() {
			return this.orderStatusCategoryId;
		}
		
		public final String getOrderStatusId() {
			return this.orderStatusId;
		}
		
		public final String getReceiptAddText() {
			return this.receiptAddText;
		}
		
		public final String getReceiptUrl() {
			return this.receiptUrl;
		}
		
		public final String getSalesAgentId() {
			return this.salesAgentId;
		}
		
		public final String getSalesAgentName() {
			return this.salesAgentName;
		}
		
		public final String getSalesMachineId() {
			return this.salesMachineId;
		}
		
		public final String getSalesMachineName() {
			return this.salesMachineName;
		}
		
		public final String getShippingMethod() {
			return this.shippingMethod;
		}
		
		public final String getShippingMethodDescription() { 
			return this.shippingMethodDescription;
		}
		
		/**
		 * Expects the parser on the ORDER_STATUS_REPLY start tag. It returns with the parser moved
		 * off that element by advanceParserToNextEndTag, the position parseViewOrderReply's loop
		 * relies on.
		 */
		static final OrderStatus newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			OrderStatus orderStatus = new OrderStatus();
			orderStatus.parseContents(xpp);
			return orderStatus;
		}
		
		private OrderStatus() {
		}
		
		/**
		 * Every read happens before the parser advances, since attributes are available only on
		 * the start tag. Nothing nested inside the element is stored.
		 */
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			// With a null namespace, getAttributeValue matches the attribute by name alone,
			// without checking any namespace.
			this.statusOrderStatusReply = Status.getInstance(xpp.getAttributeValue(null, ViewOrderResponse.XML_ATTRIBUTE_REPLY_STATUS));

			this.customerName = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_CUSTOMER_NAME);
			this.masterMerchantId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_MASTER_MERCHANT_ID);
			this.masterMerchantName = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_MASTER_MERCHANT_NAME);
			this.merchantId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_MERCHANT_ID);
			this.merchantName = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_MERCHANT_NAME);
			this.merchantUid = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_MERCHANT_UID);
			this.orderDate = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_ORDER_DATE);
			this.orderId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_ORDER_ID);
			this.orderStatus = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_ORDER_STATUS);
			this.orderStatusCategoryId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_ORDER_STATUS_CATEGORY_ID);
			this.orderStatusId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_ORDER_STATUS_ID);
			this.receiptAddText = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_RECEIPT_ADD_TEXT);
			this.receiptUrl = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_RECEIPT_URL);
			this.salesAgentId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_SALES_AGENT_ID);
			this.salesAgentName = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_SALES_AGENT_NAME);
			this.salesMachineId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_SALES_MACHINE_ID);
			this.salesMachineName = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_SALES_MACHINE_NAME);
			this.shippingMethod = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_SHIPPING_METHOD);
			this.shippingMethodDescription = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_STATUS_SHIPPING_METHOD_DESCRIPTION);

			// Skips the rest of the element so the caller's loop continues after
			// ORDER_STATUS_REPLY rather than inside it.
			AccessoResponse.advanceParserToNextEndTag(xpp);
		}
	}
	
	/**
	 * Holds one ITEM line. Fifteen attributes are copied as raw strings and three monetary
	 * attributes are converted to Double through parseMonetaryValue. The element's content is
	 * skipped.
	 */
	public static final class OrderItem {
		static final String XML_ATTRIBUTE_ORDER_ITEM_ACTION = "action";
		static final String XML_ATTRIBUTE_ORDER_ITEM_AGENT_NAME = "agent_name";
		static final String XML_ATTRIBUTE_ORDER_ITEM_CART_ADJUSTMENT_ID = "cart_adjustment_id";
		static final String XML_ATTRIBUTE_ORDER_ITEM_CART_ADJUSTMENT_NAME = "cart_adjustment_name";
		static final String XML_ATTRIBUTE_ORDER_ITEM_CUSTOMER_TYPE = "customer_type";
		static final String XML_ATTRIBUTE_ORDER_ITEM_ITEM_ID = "item_id";
		static final String XML_ATTRIBUTE_ORDER_ITEM_ITEM_TIME = "item_time";
		static final String XML_ATTRIBUTE_ORDER_ITEM_MACHINE_NAME = "machine_name";
		static final String XML_ATTRIBUTE_ORDER_ITEM_ORDER_ID = "order_id";
		static final String XML_ATTRIBUTE_ORDER_ITEM_ORIGINAL = "original";
		static final String XML_ATTRIBUTE_ORDER_ITEM_PACKAGE_ID = "package_id";
		static final String XML_ATTRIBUTE_ORDER_ITEM_PACKAGE_NAME = "package_name";
		static final String XML_ATTRIBUTE_ORDER_ITEM_REFUNDABLE = "refundable";
		static final String XML_ATTRIBUTE_ORDER_ITEM_RETAIL_AMOUNT = "retail_amount";
		static final String XML_ATTRIBUTE_ORDER_ITEM_TAX_AMOUNT = "tax_amount";
		static final String XML_ATTRIBUTE_ORDER_ITEM_TICKET_ID = "ticket_id";
		static final String XML_ATTRIBUTE_ORDER_ITEM_TYPE = "type";
		static final String XML_ATTRIBUTE_ORDER_ITEM_VALUE = "value";
		
		private String action;
		private String agentName;
		private String customerType;
		private String itemId;
		private String itemTime;
		private String machineName;
		private String orderId;
		private String original;
		private String packageId;
		private String packageName;
		/**
		 * This is kept as the raw attribute text; no boolean conversion happens here.
		 */
		private String refundable;
		private String ticketId;
		private String type;
		private String cartAdjustmentId;
		private String cartAdjustmentName;
		/**
		 * These are boxed Double values, so a field can hold null. Whatever parseMonetaryValue
		 * returns for an absent or empty attribute is stored as is.
		 */
		private Double retailAmount;
		private Double taxAmount;
		private Double value;
		
		public final String getAction() {
			return this.action;
		}
	
		public final String getAgentName() {
			return this.agentName;
		}
		
		public final String getCustomerType() {
			return this.customerType;
		}
		
		public final String getItemId() {
			return this.itemId;
		}
		
		public final String getItemTime() {
			return this.itemTime;
		}
		
		public final String getMachineName() {
			return this.machineName;
		}
		
		public final String getOrderId() {
			return this.orderId;
		}
		
		public final String getOriginal() {
			return this.original;
		}
		
		public final String getPackageId() {
			return this.packageId;
		}
		
		public final String getPackageName() {
			return this.packageName;
		}
		
		public final String getRefundable() {
			return this.refundable;
		}
		
		public final String getTicketId() {
			return this.ticketId;
		}
		
		public final String getType() {
			return this.type;
		}
		
		public final String getCartAdjustmentId() {
			return this.cartAdjustmentId;
		}
		
		public final String getCartAdjustmentName() {
			return this.cartAdjustmentName;
		}
		
		public final Double getRetailAmount() {
			return this.retailAmount;
		}
		
		public final Double getTaxAmount() {
			return this.taxAmount;
		}
		
		public final Double getValue() {
			return this.value;
		}
		
		/**
		 * Expects the parser on an ITEM start tag and returns with the element skipped, as
		 * parseOrderItems' loop requires.
		 */
		static final OrderItem newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			OrderItem orderItem = new OrderItem();
			orderItem.parseContents(xpp);
			return orderItem;
		}
		
		private OrderItem() {
		}
		
		/**
		 * String attributes are read first, then the monetary ones. If parseMonetaryValue throws,
		 * the exception leaves this method before the skip, and ViewOrderResponse.newInstance
		 * wraps it, so the whole response fails rather than this one item.
		 */
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			this.action = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_ACTION);
			this.agentName = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_AGENT_NAME);
			this.customerType = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_CUSTOMER_TYPE);
			this.itemId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_ITEM_ID);
			this.itemTime = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_ITEM_TIME);
			this.machineName = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_MACHINE_NAME);
			this.orderId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_ORDER_ID);
			this.original = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_ORIGINAL);
			this.packageId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_PACKAGE_ID);
			this.packageName = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_PACKAGE_NAME);
			this.refundable = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_REFUNDABLE);
			this.ticketId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_TICKET_ID);
			this.type = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_TYPE);
			this.cartAdjustmentId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_CART_ADJUSTMENT_ID);
			this.cartAdjustmentName = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_CART_ADJUSTMENT_NAME);
			this.retailAmount = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_RETAIL_AMOUNT));
			this.taxAmount = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_TAX_AMOUNT));
			this.value = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_ITEM_VALUE));
			AccessoResponse.advanceParserToNextEndTag(xpp);
		}
	}
	
	/**
	 * Holds the totals of an order: nineteen monetary attributes of TOTALS, each converted through
	 * parseMonetaryValue. No nested elements are read. The object is reached through
	 * ViewOrderResponse.getOrderTotals, since TOTALS sits inside ORDER_ITEMS_REPLY.
	 */
	public static final class OrderTotals {
		static final String XML_ATTRIBUTE_ORDER_TOTALS_CART_ADJUSTMENT_TOTAL = "cart_adjustment_total";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_CURRENT_TOTAL = "current_total";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_FEE_TOTAL = "fee_total";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_RETAIL_TOTAL = "retail_total";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_SHIPPING_TOTAL = "shipping_total";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_SUB_TOTAL = "sub_total";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TAX_TOTAL = "tax_total";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ADJUSTMENTS = "total_adjustments";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_CART_ADJUSTMENT_ADJUSTMENTS = "total_cart_adjustment_adjustments";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_FEE_ADJUSTMENTS = "total_fee_adjustments";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL = "total_original";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL_CART_ADJUSTMENTS = "total_original_cart_adjustments";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL_FEES = "total_original_fees";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL_SHIPPING = "total_original_shipping";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL_TAX = "total_original_tax";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL_TICKET_RETAIL = "total_original_ticket_retail";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_RETAIL_ADJUSTMENTS = "total_retail_adjustments";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_SHIPPING_ADJUSTMENTS = "total_shipping_adjustments";
		static final String XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_TAX_ADJUSTMENTS = "total_tax_adjustments";
		
		private Double cartAdjustmentTotal;
		private Double currentTotal;
		private Double feeTotal;
		private Double retailTotal;
		private Double shippingTotal;
		private Double subTotal;
		private Double taxTotal;
		private Double totalAdjustments;
		private Double totalCartAdjustmentAdjustments;
		private Double totalFeeAdjustments;
		private Double totalOriginal;
		private Double totaloriginalCartAdjustments;
		private Double totalOriginalFees;
		private Double totalOriginalShipping;
		private Double totalOriginalTax;
		private Double totalOriginalTicketRetail;
		private Double totalRetailAdjustments;
		private Double totalShippingAdjustments;
		private Double totalTaxAdjustments;
		
		public final Double getCartAdjustmentTotal() {
			return this.cartAdjustmentTotal;
		}

		public final Double getCurrentTotal() {
			return this.currentTotal;
		}
		
		public final Double getFeeTotal() {
			return this.feeTotal;
		}
		
		public final Double getRetailTotal() {
			return this.retailTotal;
		}
		
		public final Double getShippingTotal() {
			return this.shippingTotal;
		}
		
		public final Double getSubTotal() {
			return this.subTotal;
		}
		
		public final Double getTaxTotal() {
			return this.taxTotal;
		}
		
		public final Double getTotalAdjustments() {
			return this.totalAdjustments;
		}
		
		public final Double getTotalCartAdjustmentAdjustments() {
			return this.totalCartAdjustmentAdjustments;
		}
		
		public final Double getTotalFeeAdjustments() {
			return this.totalFeeAdjustments;
		}
		
		public final Double getTotalOriginal() {
			return this.totalOriginal;
		}
		
		public final Double getTotaloriginalCartAdjustments() {
			return this.totaloriginalCartAdjustments;
		}
		
		public final Double getTotalOriginalFees() {
			return this.totalOriginalFees;
		}
		
		public final Double getTotalOriginalShipping() {
			return this.totalOriginalShipping;
		}
		
		public final Double getTotalOriginalTax() {
			return this.totalOriginalTax;
		}
		
		public final Double getTotalOriginalTicketRetail() {
			return this.totalOriginalTicketRetail;
		}
		
		public final Double getTotalRetailAdjustments() {
			return this.totalRetailAdjustments;
		}
		
		public final Double getTotalShippingAdjustments() {
			return this.totalShippingAdjustments;
		}
		
		public final Double getTotalTaxAdjustments() {
			return this.totalTaxAdjustments;
		}
		
		/**
		 * Expects the parser on the TOTALS start tag and leaves it at the element's end for the
		 * caller's loop.
		 */
		static final OrderTotals newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			OrderTotals orderTotals = new OrderTotals();
			orderTotals.parseContents(xpp);
			return orderTotals;
		}
		
		private OrderTotals() {
		}
		
		/**
		 * All nineteen conversions run in order. The first one that throws aborts the whole
		 * response through newInstance's catch, so the fields are never seen half filled.
		 */
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			this.cartAdjustmentTotal = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_CART_ADJUSTMENT_TOTAL));
			this.currentTotal = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_CURRENT_TOTAL));
			this.feeTotal = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_FEE_TOTAL));
			this.retailTotal = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_RETAIL_TOTAL));
			this.shippingTotal = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_SHIPPING_TOTAL));
			this.subTotal = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_SUB_TOTAL));
			this.taxTotal = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TAX_TOTAL));
			this.totalAdjustments = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ADJUSTMENTS));
			this.totalCartAdjustmentAdjustments = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_CART_ADJUSTMENT_ADJUSTMENTS));
			this.totalFeeAdjustments = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_FEE_ADJUSTMENTS));
			this.totalOriginal = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL));
			this.totaloriginalCartAdjustments = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL_CART_ADJUSTMENTS));
			this.totalOriginalFees = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL_FEES));
			this.totalOriginalShipping = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL_SHIPPING));
			this.totalOriginalTax = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL_TAX));
			this.totalOriginalTicketRetail = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_ORIGINAL_TICKET_RETAIL));
			this.totalRetailAdjustments = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_RETAIL_ADJUSTMENTS));
			this.totalShippingAdjustments = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_SHIPPING_ADJUSTMENTS));
			this.totalTaxAdjustments = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_TOTALS_TOTAL_TAX_ADJUSTMENTS));
			AccessoResponse.advanceParserToNextEndTag(xpp);
		}
	}
	
	/**
	 * Holds one ACTION entry of the order history as four raw attribute strings; nested content is
	 * skipped.
	 */
	public static final class OrderHistoryAction {
		static final String XML_ATTRIBUTE_ORDER_HISTORY_ACTION_AGENT = "agent";
		static final String XML_ATTRIBUTE_ORDER_HISTORY_ACTION_AGENT_ID = "agent_id";
		static final String XML_ATTRIBUTE_ORDER_HISTORY_ACTION_DATE_TIME = "date_time";
		/**
		 * This uses the same attribute name as the reply-level status, but here the value is kept
		 * as a plain string rather than passed to Status.getInstance.
		 */
		static final String XML_ATTRIBUTE_ORDER_HISTORY_ACTION_STATUS = "status";
		
		private String agent;
		private String agentId;
		private String dateTime;
		private String status;
		
		public final String getAgent() {
			return this.agent;
		}

		public final String getAgentId() {
			return this.agentId;
		}
	
		public final String getDateTime() {
			return this.dateTime;
		}
		
		public final String getStatus() {
			return this.status;
		}
		
		/**
		 * Expects the parser on an ACTION start tag and returns with the element skipped.
		 */
		static final OrderHistoryAction newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			final OrderHistoryAction orderHistoryAction = new OrderHistoryAction();
			orderHistoryAction.parseContents(xpp);
			return orderHistoryAction;
		}
		
		private OrderHistoryAction() {
		}
		
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			this.agent = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_HISTORY_ACTION_AGENT);
			this.agentId = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_HISTORY_ACTION_AGENT_ID);
			this.dateTime = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_HISTORY_ACTION_DATE_TIME);
			this.status = xpp.getAttributeValue(null, XML_ATTRIBUTE_ORDER_HISTORY_ACTION_STATUS);
			AccessoResponse.advanceParserToNextEndTag(xpp);
		}
	}
	
	/**
	 * Holds one CALL entry of the call history as five raw attribute strings; nested content is
	 * skipped.
	 */
	public static final class CallHistoryCall {
		static final String XML_ATTRIBUTE_CALL_HISTORY_CALL_AGENT = "agent";
		static final String XML_ATTRIBUTE_CALL_HISTORY_CALL_AGENT_ID = "agent_id";
		static final String XML_ATTRIBUTE_CALL_HISTORY_CALL_COMMENT = "comment";
		static final String XML_ATTRIBUTE_CALL_HISTORY_CALL_DATE_TIME = "date_time";
		static final String XML_ATTRIBUTE_CALL_HISTORY_CALL_CALL_TYPE = "call_type";
		
		private String agent;
		private String agentId;
		private String comment;
		private String dateTime;
		private String callType;
		
		public final String getAgent() {
			return this.agent;
		}

		public final String getAgentId() {
			return this.agentId;
		}
	
		public final String getComment() {
			return this.comment;
		}
		
		public final String getDateTime() {
			return this.dateTime;
		}
		
		public final String getCallType() {
			return this.callType;
		}
		
		/**
		 * Expects the parser on a CALL start tag and returns with the element skipped, so
		 * parseCallHistory can continue with the next sibling.
		 */
		static final CallHistoryCall newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			final CallHistoryCall callHistoryCall = new CallHistoryCall();
			callHistoryCall.parseContents(xpp);
			return callHistoryCall;
		}
		
		private CallHistoryCall() {
		}
		
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			this.agent = xpp.getAttributeValue(null, XML_ATTRIBUTE_CALL_HISTORY_CALL_AGENT);
			this.agentId = xpp.getAttributeValue(null, XML_ATTRIBUTE_CALL_HISTORY_CALL_AGENT_ID);
			this.callType = xpp.getAttributeValue(null, XML_ATTRIBUTE_CALL_HISTORY_CALL_CALL_TYPE);
			this.comment = xpp.getAttributeValue(null, XML_ATTRIBUTE_CALL_HISTORY_CALL_COMMENT);
			this.dateTime = xpp.getAttributeValue(null, XML_ATTRIBUTE_CALL_HISTORY_CALL_DATE_TIME);
			AccessoResponse.advanceParserToNextEndTag(xpp);
		}
	}
	
	/**
	 * Holds a ticket: the string and monetary attributes of TICKET plus the optional nested
	 * SEASON_PASS, EVENT and CHARACS children, gathered by its own child loop. Any other child is
	 * logged and skipped.
	 */
	public static final class Ticket {
		static final String XML_TAG_CHARACTERISTICS = "CHARACS";
		static final String XML_TAG_EVENT = "EVENT";
		static final String XML_TAG_SEASON_PASS = "SEASON_PASS";

		static final String XML_ATTRIBUTE_TICKET_BARCODE = "barcode";
		static final String XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE = "customer_type";
		static final String XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE_ID = "customer_type_id";
		static final String XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE_NAME = "customer_type_name";
		static final String XML_ATTRIBUTE_TICKET_MAGDATA = "magdata";
		static final String XML_ATTRIBUTE_TICKET_ORDER_ID = "order_id";
		static final String XML_ATTRIBUTE_TICKET_PACKAGE_CLASS = "package_class";
		static final String XML_ATTRIBUTE_TICKET_PACKAGE_ID = "package_id";
		static final String XML_ATTRIBUTE_TICKET_PACKAGE_NAME = "package_name";
		static final String XML_ATTRIBUTE_TICKET_PLU = "plu";
		static final String XML_ATTRIBUTE_TICKET_PREFIX = "prefix";
		static final String XML_ATTRIBUTE_TICKET_PRINT_AT_HOME_FLAG = "print_at_home_flag";
		static final String XML_ATTRIBUTE_TICKET_PRINTABLE = "printable";
		static final String XML_ATTRIBUTE_TICKET_PRINT_MOVIE = "print_movie";
		static final String XML_ATTRIBUTE_TICKET_SHIPPING_TYPE_FLAG = "shipping_type_flag";
		static final String XML_ATTRIBUTE_TICKET_TICKET_ID = "ticket_id";
		static final String XML_ATTRIBUTE_TICKET_TICKET_STATUS = "ticket_status";
		static final String XML_ATTRIBUTE_TICKET_TICKET_STATUS_CATEGORY_ID = "ticket_status_category_id";
		static final String XML_ATTRIBUTE_TICKET_TYPE = "type";
		static final String XML_ATTRIBUTE_TICKET_URL_ENCODE_PACKAGE_NAME = "urlencode_package_name";
		static final String XML_ATTRIBUTE_TICKET_USE_RECEIPT = "use_receipt";
		static final String XML_ATTRIBUTE_TICKET_VALID_TO = "valid_to";
		static final String XML_ATTRIBUTE_TICKET_VENDOR_TICKET_ID = "vendor_ticket_id";
		static final String XML_ATTRIBUTE_TICKET_VENDOR_TICKET_NAME = "vendor_ticket_name";
		static final String XML_ATTRIBUTE_TICKET_VENDOR_TICKET_CODE = "vendor_ticket_code";
		static final String XML_ATTRIBUTE_TICKET_ORIGINAL_TAX = "original_tax";
		static final String XML_ATTRIBUTE_TICKET_RETAIL = "retail";
		static final String XML_ATTRIBUTE_TICKET_TAX_AMOUNT = "tax_amount";
		static final String XML_ATTRIBUTE_TICKET_VALUE = "value";

		/**
		 * Warnings about unknown children of TICKET are logged under this class's name, not under
		 * ViewOrderResponse's.
		 */
		private static final String LOG_TAG = Ticket.class.getName();

		private String barcode;
		private String customerType;
		private String customerTypeId;
		private String customerTypeName;
		private String magData;
		private String orderId;
		private String packageClass;
		private String packageId;
		private String packageName;
		private String plu;
		private String prefix;
		private String printAtHomeFlag;
		private String printMovie;
		private String printable;
		private String shippingTypeFlag;
		private String ticketId;
		private String ticketStatus;
		private String ticketStatusCategoryId;
		private String type;
		private String urlEncodePackageName;
		private String useReceipt;
		private String validTo;
		private String vendorTicketId;
		private String vendorTicketName;
		private String vendorTicketCode;
		/**
		 * These four amounts are converted through parseMonetaryValue; the other attributes stay
		 * raw strings.
		 */
		private Double originalTax;
		private Double retail;
		private Double taxAmount;
		private Double value;

		private TicketSeasonPass seasonPass; // this is optional <SEASON_PASS>
		private TicketEvent event; // this is also optional - <EVENT>

		/**
		 * Filled from every attribute of every CHARACS child and created empty in the constructor,
		 * so it is never null. As a HashMap, its iteration order does not follow the order of the
		 * attributes in the XML.
		 */
		private final Map<String, String> characteristics;
		
		public final String getBarcode() {
			return this.barcode;
		}
		
		public final String getCustomerType() {
			return this.customerType;
		}
		
		public final String getCustomerTypeId() {
			return this.customerTypeId;
		}
		
		public final String getCustomerTypeName() {
			return this.customerTypeName;
		}
		
		public final String getMagData() {
			return this.magData;
		}
		
		public final String getOrderId() {
			return this.orderId;
		}
		
		public final String getPackageClass() {
			return this.packageClass;
		}
		
		public final String getPackageId() {
			return this.packageId;
		}
		
		public final String getPackageName() {
			return this.packageName;
		}
		
		public final String getPlu() {
			return this.plu;
		}
		
		public final String getPrefix() {
			return this.prefix;
		}
		
		public final String getPrintAtHomeFlag() {
			return this.printAtHomeFlag;
		}
		
		public final String getPrintMovie() {
			return this.printMovie;
		}
		
		public final String getPrintable() {
			return this.printable;
		}
		
		public final String getShippingTypeFlag() {
			return this.shippingTypeFlag;
		}
		
		public final String getTicketId() {
			return this.ticketId;
		}
		
		public final String getTicketStatus() {
			return this.ticketStatus;
		}
		
		public final String getTicketStatusCategoryId() {
			return this.ticketStatusCategoryId;
		}
		
		public final String getType() {
			return this.type;
		}
		
		public final String getUrlEncodePackageName() {
			return this.urlEncodePackageName;
		}
		
		public final String getUseReceipt() {
			return this.useReceipt;
		}
		
		public final String getValidTo() {
			return this.validTo;
		}
		
		public final String getVendorTicketId() {
			return this.vendorTicketId;
		}
		
		public final String getVendorTicketName() {
			return this.vendorTicketName;
		}
		
		public final String getVendorTicketCode() {
			return this.vendorTicketCode;
		}
		
		public final Double getOriginalTax() {
			return this.originalTax;
		}
		
		public final Double getRetail() {
			return this.retail;
		}
		
		public final Double getTaxAmount() {
			return this.taxAmount;
		}
		
		public final Double getValue() {
			return this.value;
		}
		
		public final TicketSeasonPass getSeasonPass() {
			return this.seasonPass;
		}
		
		public final TicketEvent getEvent() {
			return this.event;
		}
		
		/**
		 * Returns the internal map itself rather than a copy built here, so changes made by a
		 * caller alter this ticket.
		 */
		public final Map<String, String> getCharacteristics() {
			return this.characteristics;
		}
		
		/**
		 * Expects the parser on a TICKET start tag. It returns only after the ticket's closing tag
		 * has been reached, with all nested children consumed.
		 */
		static final Ticket newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			final Ticket ticket = new Ticket();
			ticket.parseContents(xpp);
			return ticket;
		}
		
		/**
		 * Allocates the characteristics map up front, so a ticket without CHARACS still reports an
		 * empty map.
		 */
		private Ticket() {
			this.characteristics = new HashMap<String, String>();
		}
		
		/**
		 * Copies all attributes while the parser is on the TICKET start tag, then walks the
		 * children until TICKET's closing tag. The parser ends on that END_TAG, which is where
		 * parseTicketDetails expects it.
		 */
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			this.barcode = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_BARCODE);
			this.customerType = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE);
			this.customerTypeId = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE_ID);
			this.customerTypeName = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_CUSTOMER_TYPE_NAME);
			this.magData = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_MAGDATA);
			this.orderId = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_ORDER_ID);
			this.packageClass = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_PACKAGE_CLASS);
			this.packageId = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_PACKAGE_ID);
			this.packageName = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_PACKAGE_NAME);
			this.plu = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_PLU);
			this.prefix = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_PREFIX);
			this.printAtHomeFlag = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_PRINT_AT_HOME_FLAG);
			this.printMovie = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_PRINT_MOVIE);
			this.printable = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_PRINTABLE);
			this.shippingTypeFlag = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_SHIPPING_TYPE_FLAG);
			this.ticketId = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_TICKET_ID);
			this.ticketStatus = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_TICKET_STATUS);
			this.ticketStatusCategoryId = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_TICKET_STATUS_CATEGORY_ID);
			this.type = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_TYPE);
			this.urlEncodePackageName = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_URL_ENCODE_PACKAGE_NAME);
			this.useReceipt = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_USE_RECEIPT);
			this.validTo = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_VALID_TO);
			this.vendorTicketId = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_VENDOR_TICKET_ID);
			this.vendorTicketName = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_VENDOR_TICKET_NAME);
			this.vendorTicketCode = xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_VENDOR_TICKET_CODE);
			this.originalTax = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_ORIGINAL_TAX));
			this.retail = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_RETAIL));
			this.taxAmount = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_TAX_AMOUNT));
			this.value = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_TICKET_VALUE));

			// Unlike the leaf records, Ticket does not call advanceParserToNextEndTag for itself.
			// This loop stops on the END_TAG that closes TICKET, provided each child handler stops
			// on its own child's closing tag.
			int evt = xpp.next();
			while (evt != XmlPullParser.END_TAG) {
				switch (evt) {
				case XmlPullParser.START_TAG:
					// A second SEASON_PASS or EVENT replaces the first, while a second CHARACS
					// merges into the same map; seasonPass and event stay null when their elements
					// are absent.
					if (xpp.getName().equalsIgnoreCase(Ticket.XML_TAG_SEASON_PASS)) {
						this.seasonPass = TicketSeasonPass.newInstance(xpp);
					} else if (xpp.getName().equalsIgnoreCase(Ticket.XML_TAG_EVENT)) {
						this.event = TicketEvent.newInstance(xpp);
					} else if (xpp.getName().equalsIgnoreCase(Ticket.XML_TAG_CHARACTERISTICS)) {
						this.parseCharacteristics(xpp);
					} else {
						AccessoTicketServices.logWarning(LOG_TAG,
								String.format(
										"Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
										xpp.getName()));
						AccessoResponse.advanceParserToNextEndTag(xpp);
					}
					break;
				default:
					break;
				}
				evt = xpp.next();
			}
		}
		
		/**
		 * Parse the characteristics attributes out of a <CHARACS> tag
		 * 
		 * @param xpp
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		private void parseCharacteristics(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			// Every attribute becomes a map entry keyed by its name, and a key already present
			// from an earlier CHARACS is overwritten. Example: CHARACS with a="1" b="2", then
			// CHARACS with a="3", leaves a=3 and b=2. A CHARACS with no attributes adds nothing.
			for (int i = 0; i < xpp.getAttributeCount(); i++) {
				this.characteristics.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
			}
			// Skips the element body, since only its attributes carry characteristics, leaving the
			// parser where Ticket's loop expects it.
			AccessoResponse.advanceParserToNextEndTag(xpp);
		}
	}
	
	/**
	 * Holds a season pass: fifteen attributes of SEASON_PASS, all kept as raw strings, with dates
	 * and flags left unconverted. Nested content is skipped.
	 */
	public static final class TicketSeasonPass {
		static final String XML_ATTRIBUTE_SEASON_PASS_SEASON_PASS_NUMBER = "season_pass_number";
		static final String XML_ATTRIBUTE_SEASON_PASS_ID = "id";
		static final String XML_ATTRIBUTE_SEASON_PASS_EXPIRATION_DATE = "expire_date";
		static final String XML_ATTRIBUTE_SEASON_PASS_FIRST_NAME = "first_name";
		static final String XML_ATTRIBUTE_SEASON_PASS_MIDDLE_INITIAL = "mi";
		static final String XML_ATTRIBUTE_SEASON_PASS_LAST_NAME = "last_name";
		static final String XML_ATTRIBUTE_SEASON_PASS_SEX = "sex";
		static final String XML_ATTRIBUTE_SEASON_PASS_BIRTH_DATE = "birth_date";
		static final String XML_ATTRIBUTE_SEASON_PASS_ADDRESS = "address";
		static final String XML_ATTRIBUTE_SEASON_PASS_CITY = "city";
		static final String XML_ATTRIBUTE_SEASON_PASS_STATE = "state";
		static final String XML_ATTRIBUTE_SEASON_PASS_ZIP = "zip";
		static final String XML_ATTRIBUTE_SEASON_PASS_HOME_PHONE = "home_phone";
		static final String XML_ATTRIBUTE_SEASON_PASS_EMAIL = "email";
		static final String XML_ATTRIBUTE_SEASON_PASS_OPT_IN = "opt_in";
		
		private String seasonPassNumber;
		private String id;
		private String expirationDate;
		private String firstName;
		private String middleInitial;
		private String lastName;
		private String sex;
		private String birthDate;
		private String address;
		private String city;
		private String state;
		private String zip;
		private String homePhone;
		private String email;
		private String optIn;
		
		public final String getSeasonPassNumber() {
			return this.seasonPassNumber;
		}
		
		public final String getId() {
			return this.id;
		}
		
		public final String getExpirationDate() {
			return this.expirationDate;
		}
		
		public final String getFirstName() {
			return this.firstName;
		}
		
		public final String getMiddleInitial() {
			return this.middleInitial;
		}
		
		public final String getLastName() {
			return this.lastName;
		}
		
		public final String getSex() {
			return this.sex;
		}
		
		public final String getBirthDate() {
			return this.birthDate;
		}
		
		public final String getAddress() {
			return this.address;
		}
		
		public final String getCity() {
			return this.city;
		}
		
		public final String getState() {
			return this.state;
		}
		
		public final String getZip() {
			return this.zip;
		}
		
		public final String getHomePhone() {
			return this.homePhone;
		}
		
		public final String getEmail() {
			return this.email;
		}
		
		public final String getOptIn() {
			return this.optIn;
		}
		
		/**
		 * Expects the parser on the SEASON_PASS start tag and returns with the element skipped,
		 * for Ticket's child loop.
		 */
		static final TicketSeasonPass newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			final TicketSeasonPass ticketSeasonPass = new TicketSeasonPass();
			ticketSeasonPass.parseContents(xpp);
			return ticketSeasonPass;
		}
		
		private TicketSeasonPass() {
		}
		
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			this.seasonPassNumber = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_SEASON_PASS_NUMBER);
			this.id = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_ID);
			this.expirationDate = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_EXPIRATION_DATE);
			this.firstName = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_FIRST_NAME);
			this.middleInitial = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_MIDDLE_INITIAL);
			this.lastName = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_LAST_NAME);
			this.sex = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_SEX);
			this.birthDate = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_BIRTH_DATE);
			this.address = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_ADDRESS);
			this.city = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_CITY);
			this.state = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_STATE);
			this.zip = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_ZIP);
			this.homePhone = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_HOME_PHONE);
			this.email = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_EMAIL);
			this.optIn = xpp.getAttributeValue(null, XML_ATTRIBUTE_SEASON_PASS_OPT_IN);

			AccessoResponse.advanceParserToNextEndTag(xpp);
		}
	}
	
	/**
	 * Holds an event as three raw attribute strings of EVENT; nested content is skipped.
	 */
	public static final class TicketEvent {
		static final String XML_ATTRIBUTE_EVENT_ID = "id";
		static final String XML_ATTRIBUTE_EVENT_NAME = "name";
		static final String XML_ATTRIBUTE_EVENT_VENDOR_ID = "vendor_id";
		
		private String id;
		private String name;
		private String vendorId;
		
		public final String getId() {
			return this.id;
		}
		
		public final String getName() {
			return this.name;
		}
		
		public final String getVendorId() {
			return this.vendorId;
		}
		
		/**
		 * Expects the parser on the EVENT start tag and returns with the element skipped, for
		 * Ticket's child loop.
		 */
		static final TicketEvent newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			final TicketEvent ticketEvent = new TicketEvent();
			ticketEvent.parseContents(xpp);
			return ticketEvent;
		}
		
		private TicketEvent() {
		}
		
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			this.id = xpp.getAttributeValue(null, XML_ATTRIBUTE_EVENT_ID);
			this.name = xpp.getAttributeValue(null, XML_ATTRIBUTE_EVENT_NAME);
			this.vendorId = xpp.getAttributeValue(null, XML_ATTRIBUTE_EVENT_VENDOR_ID);
			AccessoResponse.advanceParserToNextEndTag(xpp);
		}
	}
	
	/**
	 * Customer builds one of these for each EMAIL child. It keeps two raw attribute strings, and
	 * opt_in is left as text.
	 */
	public static final class EmailAddress {
		static final String XML_ATTRIBUTE_EMAIL_ADDRESS = "address";
		static final String XML_ATTRIBUTE_EMAIL_OPT_IN = "opt_in";
		
		private String address;
		private String optIn;
		
		public final String getAddress() {
			return this.address;
		}
		
		public final String getOptIn() {
			return this.optIn;
		}
		
		static final EmailAddress newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			final EmailAddress emailAddress = new EmailAddress();
			emailAddress.parseContents(xpp);
			return emailAddress;
		}
		
		private EmailAddress() {
		}
		
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			this.address = xpp.getAttributeValue(null, XML_ATTRIBUTE_EMAIL_ADDRESS);
			this.optIn = xpp.getAttributeValue(null, XML_ATTRIBUTE_EMAIL_OPT_IN);
			AccessoResponse.advanceParserToNextEndTag(xpp);
		}

	}
	
	/**
	 * Customer builds one of these for each ADDRESS child. It keeps seven raw attribute strings;
	 * nested content is skipped.
	 */
	public static final class Address {
		static final String XML_ATTRIBUTE_ADDRESS_STREET = "street";
		static final String XML_ATTRIBUTE_ADDRESS_CITY = "city";
		static final String XML_ATTRIBUTE_ADDRESS_STATE = "state";
		static final String XML_ATTRIBUTE_ADDRESS_ZIP = "zip";
		static final String XML_ATTRIBUTE_ADDRESS_COUNTRY = "country";
		static final String XML_ATTRIBUTE_ADDRESS_CO_DEPT = "co_dept";
		static final String XML_ATTRIBUTE_ADDRESS_TYPE = "type";
		
		private String street;
		private String city;
		private String state;
		private String zip;
		private String country;
		private String coDept;
		private String type;
		
		public final String getStreet() {
			return this.street;
		}
		
		public final String getCity() {
			return this.city;
		}
		
		public final String getState() {
			return this.state;
		}
		
		public final String getZip() {
			return this.zip;
		}
		
		public final String getCountry() {
			return this.country;
		}
		
		public final String getCoDept() {
			return this.coDept;
		}

		public final String getType() {
			return this.type;
		}

		static final Address newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			final Address address = new Address();
			address.parseContents(xpp);
			return address;
		}
		
		private Address() {
		}
		
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			this.street = xpp.getAttributeValue(null, XML_ATTRIBUTE_ADDRESS_STREET);
			this.city = xpp.getAttributeValue(null, XML_ATTRIBUTE_ADDRESS_CITY);
			this.state = xpp.getAttributeValue(null, XML_ATTRIBUTE_ADDRESS_STATE);
			this.zip = xpp.getAttributeValue(null, XML_ATTRIBUTE_ADDRESS_ZIP);
			this.country = xpp.getAttributeValue(null, XML_ATTRIBUTE_ADDRESS_COUNTRY);
			this.coDept = xpp.getAttributeValue(null, XML_ATTRIBUTE_ADDRESS_CO_DEPT);
			this.type = xpp.getAttributeValue(null, XML_ATTRIBUTE_ADDRESS_TYPE);
			AccessoResponse.advanceParserToNextEndTag(xpp);
		}
	}

	/**
	 * Customer builds one of these for each PHONE child. It keeps the number and type attributes
	 * as raw strings.
	 */
	public static final class PhoneNumber {
		static final String XML_ATTRIBUTE_PHONE_NUMBER = "number";
		static final String XML_ATTRIBUTE_PHONE_TYPE = "type";
		
		private String number;
		private String type;
		
		public final String getNumber() {
			return this.number;
		}
		
		public final String getType() {
			return this.type;
		}
		
		static final PhoneNumber newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			final PhoneNumber phoneNumber = new PhoneNumber();
			phoneNumber.parseContents(xpp);
			return phoneNumber;
		}
		
		private PhoneNumber() {
		}
		
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			this.number = xpp.getAttributeValue(null, XML_ATTRIBUTE_PHONE_NUMBER);
			this.type = xpp.getAttributeValue(null, XML_ATTRIBUTE_PHONE_TYPE);
			AccessoResponse.advanceParserToNextEndTag(xpp);
		}
	}

	/**
	 * Holds a customer: six id and name attributes of CUSTOMER, plus three lists filled from its
	 * ADDRESS, PHONE and EMAIL children.
	 */
	public static final class Customer {
		static final String XML_ATTRIBUTE_CUSTOMER_ID = "id";
		static final String XML_ATTRIBUTE_CUSTOMER_FIRST_NAME = "first_name";
		static final String XML_ATTRIBUTE_CUSTOMER_MIDDLE_INITIAL = "mi";
		static final String XML_ATTRIBUTE_CUSTOMER_LAST_NAME = "last_name";
		static final String XML_ATTRIBUTE_CUSTOMER_NAME = "name";
		static final String XML_ATTRIBUTE_CUSTOMER_SHIPPING_NAME = "shipping_name";

		static final String XML_TAG_ADDRESS = "ADDRESS";
		static final String XML_TAG_PHONE = "PHONE";
		static final String XML_TAG_EMAIL = "EMAIL";
		
		private String id;
		private String firstName;
		private String middleInitial;
		private String lastName;
		private String name;
		private String shippingName;

		/**
		 * The constructor creates these lists empty, and parsing only appends to them, so a
		 * customer without addresses, phones or emails reports empty lists rather than null.
		 */
		private final List<Address> addresses;
		private final List<PhoneNumber> phoneNumbers;
		private final List<EmailAddress> emailAddresses;
		
		public final String getId() {
			return this.id;
		}
		
		public final String getFirstName() {
			return this.firstName;
		}
		
		public final String getMiddleInitial() {
			return this.middleInitial;
		}
		
		public final String getLastName() {
			return this.lastName;
		}
		
		public final String getName() {
			return this.name;
		}
		
		public final String getShippingName() {
			return this.shippingName;
		}
		
		public final List<Address> getAddresses() {
			return this.addresses;
		}
		
		public final List<PhoneNumber> getPhoneNumbers() {
			return this.phoneNumbers;
		}
		
		public final List<EmailAddress> getEmailAddresses() {
			return this.emailAddresses;
		}
		
		/**
		 * Expects the parser on the CUSTOMER start tag. It returns on that element's closing tag
		 * once all children have been consumed.
		 */
		static final Customer newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			final Customer customer = new Customer();
			customer.parseContents(xpp);
			return customer;
		}
		
		private Customer() {
			this.addresses = new ArrayList<Address>();
			this.phoneNumbers = new ArrayList<PhoneNumber>();
			this.emailAddresses = new ArrayList<EmailAddress>();
		}
		
		/**
		 * Reads the attributes first, then walks the children until CUSTOMER's closing tag.
		 * Children may be mixed in any order, and each kind is appended to its own list. Example:
		 * ADDRESS, PHONE, ADDRESS gives two addresses in that order and one phone.
		 */
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			this.id = xpp.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_ID);
			this.firstName = xpp.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_FIRST_NAME);
			this.middleInitial = xpp.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_MIDDLE_INITIAL);
			this.lastName = xpp.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_LAST_NAME);
			this.name = xpp.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_NAME);
			this.shippingName = xpp.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_SHIPPING_NAME);

			int evt = xpp.next();
			while (evt != XmlPullParser.END_TAG) {
				switch (evt) {
				case XmlPullParser.START_TAG:
					if (xpp.getName().equalsIgnoreCase(XML_TAG_ADDRESS)) {
						this.addresses.add(Address.newInstance(xpp));
					} else if (xpp.getName().equalsIgnoreCase(XML_TAG_PHONE)) {
						this.phoneNumbers.add(PhoneNumber.newInstance(xpp));
					} else if (xpp.getName().equalsIgnoreCase(XML_TAG_EMAIL)) {
						this.emailAddresses.add(EmailAddress.newInstance(xpp));
					} else {
						// Logs under the outer class's tag, whereas Ticket's loop uses Ticket's
						// own tag.
						AccessoTicketServices.logWarning(ViewOrderResponse.LOG_TAG,
								String.format(
										"Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
										xpp.getName()));
						AccessoResponse.advanceParserToNextEndTag(xpp);
					}
					break;
				default:
					break;
				}
				evt = xpp.next();
			}
		}
	}

	/**
	 * Holds one payment: twenty attributes of PAYMENT copied as raw strings, plus amount converted
	 * to Double through parseMonetaryValue. Nested content is skipped.
	 */
	public static final class Payment {
		static final String XML_ATTRIBUTE_PAYMENT_AGENT = "agent";
		static final String XML_ATTRIBUTE_PAYMENT_AGENT_ID = "agent_id";
		static final String XML_ATTRIBUTE_PAYMENT_AMOUNT = "amount";
		static final String XML_ATTRIBUTE_PAYMENT_AUTHORIZATION_ID = "auth_id";
		static final String XML_ATTRIBUTE_PAYMENT_AUTHORIZATION_TYPE = "auth_type";
		static final String XML_ATTRIBUTE_PAYMENT_BILLING_NAME = "billing_name";
		static final String XML_ATTRIBUTE_PAYMENT_BILLING_TYPE = "billing_type";
		static final String XML_ATTRIBUTE_PAYMENT_BILLING_TYPE_DESCRIPTION = "billing_type_desc";
		static final String XML_ATTRIBUTE_PAYMENT_BILLING_TYPE_ID = "billing_type_id";
		static final String XML_ATTRIBUTE_PAYMENT_CARD_EXPIRY = "card_expiry";
		static final String XML_ATTRIBUTE_PAYMENT_CARD_NUMBER = "card_number";
		static final String XML_ATTRIBUTE_PAYMENT_CARD_TYPE_CODE = "card_type_code";
		static final String XML_ATTRIBUTE_PAYMENT_CEPAY_MERCHANT_ID = "cepay_merchant_id";
		static final String XML_ATTRIBUTE_PAYMENT_MACHINE_ID = "machine_id";
		static final String XML_ATTRIBUTE_PAYMENT_MACHINE_NAME = "machine_name";
		static final String XML_ATTRIBUTE_PAYMENT_ORDER_ID = "order_id";
		static final String XML_ATTRIBUTE_PAYMENT_RESPONSE_CODE = "response_code";
		static final String XML_ATTRIBUTE_PAYMENT_SETTLEMENT_STATUS = "settlement_status";
		static final String XML_ATTRIBUTE_PAYMENT_TRANSACTION_DATE = "transaction_date";
		static final String XML_ATTRIBUTE_PAYMENT_TRANSACTION_ID = "transaction_id";
		static final String XML_ATTRIBUTE_PAYMENT_TRANSACTION_TYPE = "transaction_type";
		
		private String agent;
		private String agentId;
		private String authorizationId;
		private String authorizationType;
		private String billingName;
		private String billingType;
		private String billingTypeDescription;
		private String billingTypeId;
		private String cardExpiry;
		private String cardNumber;
		private String cardTypeCode;
		private String cePayMerchantId;
		private String machineId;
		private String machineName;
		private String orderId;
		private String responseCode;
		private String settlementStatus;
		private String transactionDate;
		private String transactionId;
		private String transactionType;

		private Double amount;
		
		public final Double getAmount() {
			return this.amount;
		}
		
		public final String getAgent() {
			return this.agent;
		}
		
		public final String getAgentId() {
			return this.agentId;
		}
		
		public final String getAuthorizationId() {
			return this.authorizationId;
		}
		
		public final String getAuthorizationType() {
			return this.authorizationType;
		}
		
		public final String getBillingName() {
			return this.billingName;
		}
		
		public final String getBillingType() {
			return this.billingType;
		}
		
		public final String getBillingTypeDescription() {
			return this.billingTypeDescription;
		}
		
		public final String getBillingTypeId() {
			return this.billingTypeId;
		}
		
		public final String getCardExpiry() {
			return this.cardExpiry;
		}
		
		public final String getCardNumber() {
			return this.cardNumber;
		}
		
		public final String getCardTypeCode() {
			return this.cardTypeCode;
		}
		
		public final String getCePayMerchantId() {
			return this.cePayMerchantId;
		}
		
		public final String getMachineId() {
			return this.machineId;
		}
		
		public final String getMachineName() {
			return this.machineName;
		}
		
		public final String getOrderId() {
			return this.orderId;
		}
		
		public final String getResponseCode() {
			return this.responseCode;
		}
		
		public final String getSettlementStatus() {
			return this.settlementStatus;
		}
		
		public final String getTransactionDate() {
			return this.transactionDate;
		}
		
		public final String getTransactionId() {
			return this.transactionId;
		}
		
		public final String getTransactionType() {
			return this.transactionType;
		}
		
		/**
		 * Expects the parser on a PAYMENT start tag and returns with the element skipped, as
		 * parsePaymentDetails' loop requires.
		 */
		static final Payment newInstance(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			final Payment payment = new Payment();
			payment.parseContents(xpp);
			return payment;
		}
		
		private Payment() {
		}
		
		private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
			// The amount is converted first. If that conversion throws, no other field is read,
			// and the exception ends the whole parse through ViewOrderResponse.newInstance.
			this.amount = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_AMOUNT));
			this.agent = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_AGENT);
			this.agentId = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_AGENT_ID);
			this.authorizationId = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_AUTHORIZATION_ID);
			this.authorizationType = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_AUTHORIZATION_TYPE);
			this.billingName = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_BILLING_NAME);
			this.billingType = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_BILLING_TYPE);
			this.billingTypeDescription = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_BILLING_TYPE_DESCRIPTION);
			this.billingTypeId = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_BILLING_TYPE_ID);
			this.cardExpiry = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_CARD_EXPIRY);
			this.cardNumber = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_CARD_NUMBER);
			this.cardTypeCode = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_CARD_TYPE_CODE);
			this.cePayMerchantId = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_CEPAY_MERCHANT_ID);
			this.machineId = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_MACHINE_ID);
			this.machineName = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_MACHINE_NAME);
			this.orderId = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_ORDER_ID);
			this.responseCode = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_RESPONSE_CODE);
			this.settlementStatus = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_SETTLEMENT_STATUS);
			this.transactionDate = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_TRANSACTION_DATE);
			this.transactionId = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_TRANSACTION_ID);
			this.transactionType = xpp.getAttributeValue(null, XML_ATTRIBUTE_PAYMENT_TRANSACTION_TYPE);
			AccessoResponse.advanceParserToNextEndTag(xpp);
		}
	}
}

/*
 * Feeds response XML to each request's parseResponseXml and checks the typed response it returns.
 * It covers a checked cart's totals and lists, a failure status with its error code and message, a
 * root without request_type rejected by exception, an order's tickets and a search's matches.
 */
package com.zenvevia.amp.lib.tickets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AccessoResponseTest {
	@Test
	public void aCheckedCartGivesItsTotalsFeesAdjustmentsAndShipping() throws Exception {
		// The root and its status are lower case here and upper case in the other tests, and both
		// parse.
		CheckCartResponse cart = new CheckCartRequest().parseResponseXml("<service request_type=\"CheckCart\" status=\"ok\" payment_due=\"47.90\""
				+ " tax_total=\"0.70\" fee_total=\"2.00\" cart_adjustment_total=\"2.00\" subtotal=\"52.60\">\n"
				+ "<TICKETS><T customer_type=\"1011\" package_id=\"101\" qty=\"2\"/><T customer_type=\"1021\" package_id=\"102\" qty=\"1\"></T></TICKETS>\n"
				+ "<SHIPPING status=\"OK\"><S ship_method=\"7\" desc=\"Print at home\"/></SHIPPING>\n"
				+ "<FEES><F name=\"Service Fee\" amount=\"2.00\"/></FEES><CART_ADJUSTMENTS><CA id=\"1\" name=\"Processing Fee\" amount=\"2.00\"/></CART_ADJUSTMENTS>\n"
				+ "</service>\n");

		assertFalse(cart.isFailure());
		// A T element counts whether it closes itself or has a closing tag.
		assertEquals(2, cart.getTickets().size());
		// Each total is read as a double from its own attribute.
		assertEquals(Arrays.asList(47.90, 0.70, 2.00, 2.00, 52.60), Arrays.asList(cart.getPaymentDue(), cart.getTaxTotal(),
				cart.getFeeTotal(), cart.getCartAdjustmentTotal(), cart.getSubTotal()));
		// The shipping method type stays the string given in ship_method.
		assertEquals("7", cart.getShipping().getShippingMethod().getShippingMethodType());
		assertEquals("Service Fee", cart.getFees().get(0).getName());
		assertEquals("1", cart.getCartAdjustments().get(0).getId());
		assertEquals(2.00, cart.getCartAdjustments().get(0).getAmount(), 0);
	}

	@Test
	public void aStatusOtherThanOkIsAFailureWithTheServicesCodeAndMessageAndARootWithoutTypeIsUnreadable() throws Exception {
		for (String status : new String[] { "FAILED", "ERROR" }) {
			OrderSearchResponse failed = new OrderSearchRequest().parseResponseXml("<SERVICE request_type=\"OrderSearch\" status=\"" + status
					+ "\" error_code=\"SEARCH\" error_msg=\"Enter a phone number\"/>");
			// FAILED and ERROR both count as failures, and the single error_code and error_msg
			// attributes come back as one-element lists.
			assertTrue(failed.isFailure());
			assertEquals(Arrays.asList("SEARCH"), failed.getErrorCodes());
			assertEquals(Arrays.asList("Enter a phone number"), failed.getErrorMessages());
		}
		// Without request_type the response cannot be read and parseResponseXml throws
		// AmpTicketsResponseException; returning normally fails the test.
		try {
			new ViewOrderRequest().parseResponseXml("<SERVICE status=\"OK\"/>");
			fail();
		} catch (AmpTicketsResponseException expected) {
		}
	}

	@Test
	public void anOrderGivesItsTicketsFromTheTicketDetailsAndASearchItsMatches() throws Exception {
		List<ViewOrderResponse.Ticket> tickets = new ViewOrderRequest().parseResponseXml("<SERVICE request_type=\"ViewOrder\" status=\"OK\">"
				+ "<VIEW_ORDER_REPLY status=\"OK\"><ORDER_STATUS_REPLY status=\"OK\" order_id=\"500001\"/>"
				+ "<CUSTOMER_DETAILS_REPLY status=\"OK\"><CUSTOMER first_name=\"Pat\"><PHONE number=\"5135550142\"/></CUSTOMER></CUSTOMER_DETAILS_REPLY>"
				+ "<TICKET_DETAILS_REPLY status=\"OK\"><TICKET barcode=\"500001001\" package_name=\"General Admission\" customer_type_name=\"Adult\" printable=\"1\"/>"
				+ "<TICKET barcode=\"500001003\" package_name=\"Family Membership\" customer_type_name=\"Family\" printable=\"0\"></TICKET>"
				+ "</TICKET_DETAILS_REPLY></VIEW_ORDER_REPLY></SERVICE>").getTicketDetails();
		// The tickets sit two levels down, inside VIEW_ORDER_REPLY and TICKET_DETAILS_REPLY, and
		// both are found.
		assertEquals(2, tickets.size());
		assertEquals(Arrays.asList("500001001", "General Admission", "Adult", "1"), Arrays.asList(tickets.get(0).getBarcode(),
				tickets.get(0).getPackageName(), tickets.get(0).getCustomerTypeName(), tickets.get(0).getPrintable()));
		// printable stays the string 1 or 0, not a boolean.
		assertEquals("0", tickets.get(1).getPrintable());

		List<OrderSearchResponse.OrderSummary> orders = new OrderSearchRequest().parseResponseXml("<SERVICE request_type=\"OrderSearch\" status=\"OK\">"
				+ "<MATCH order_id=\"500001\" order_date=\"06/15/2024 10:42 AM\"/><MATCH order_id=\"500002\" order_date=\"08/03/2024 09:15 AM\"/></SERVICE>").getOrders();
		// Each MATCH element becomes an order summary in document order, with its id and date kept
		// as the strings given.
		assertEquals(Arrays.asList("500001", "500002"), Arrays.asList(orders.get(0).getOrderId(), orders.get(1).getOrderId()));
		assertEquals("06/15/2024 10:42 AM", orders.get(0).getOrderDate());
	}
}

/*
 * Checks the shopping cart's rules using packages parsed from a fixed package-list XML. Adding a
 * customer type again sets its quantity instead of adding to it, and a quantity of zero takes the
 * line out. A CheckCart request built from the line that is left carries the merchant id and that
 * line's amounts.
 */
package com.zenvevia.amp.lib.tickets;

import com.zenvevia.amp.lib.accesso.CartProduct;
import com.zenvevia.amp.lib.accesso.ShoppingCartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CartRulesTest {
	private static final String PACKAGES = "<SERVICE request_type=\"GetMerchantPackageList\" status=\"OK\"><PS>"
			+ "<P id=\"101\" name=\"General Admission\" keyword=\"General_Admission\">"
			+ "<CT id=\"1011\" name=\"Adult\" retail_amount=\"18.95\" fees=\"1.00\" fee_total=\"1.00\" tax_amount=\"0.00\"/></P>"
			+ "<P id=\"102\" name=\"Parking\" keyword=\"General_Admission\">"
			+ "<CT id=\"1021\" name=\"Car\" retail_amount=\"10.00\" fees=\"0.00\" fee_total=\"0.00\" tax_amount=\"0.705\"/></P>"
			+ "</PS></SERVICE>";

	@Test
	public void aChosenQuantitySetsTheLineOfItsCustomerTypeAndZeroTakesItOut() throws Exception {
		// The merchant id is static and shows up as merchant_id in the request body below, so it
		// must be set before the body is generated.
		AccessoRequest.setMerchantId(1001);
		GetMerchantPackageListResponse list = new GetMerchantPackageListRequest().parseResponseXml(PACKAGES);
		GetMerchantPackageListResponse.MerchantPackage admission = list.getPackages().get(0);
		GetMerchantPackageListResponse.MerchantPackage parking = list.getPackages().get(1);
		// The cart is shared static state, and emptying it first keeps lines from earlier tests
		// out of the counts.
		ShoppingCartService.emptyCart();

		ShoppingCartService.addToCart(admission.getCustomerTypes().get(0), admission, 2);
		ShoppingCartService.addToCart(admission.getCustomerTypes().get(0), admission, 3);
		ShoppingCartService.addToCart(parking.getCustomerTypes().get(0), parking, 1);
		// Lines are keyed by customer type id: 1011 for the adult ticket and 1021 for the car. The
		// same map is read again after the zero-quantity add below, so this relies on it following
		// later changes.
		Map<Integer, CartProduct> cart = ShoppingCartService.getCart();
		// There are two lines, not three, and 1011 holds 3, not 5: the second add replaced the
		// quantity.
		assertEquals(2, cart.size());
		assertEquals(3, cart.get(1011).getQuantity());

		ShoppingCartService.addToCart(admission.getCustomerTypes().get(0), admission, 0);
		assertFalse(cart.containsKey(1011));
		CheckCartRequest check = new CheckCartRequest();
		// Only the parking line is left, so the body holds one T element with its package,
		// quantity and amounts.
		check.addItem(new CartItem(cart.get(1021)));
		// amounts are cut, not rounded, to two decimals
		assertEquals("<SERVICE request_type=\"CheckCart\" merchant_id=\"1001\" promo_codes=\"\" gift_codes=\"\">"
				+ "<T customer_type=\"1021\" fee_amount=\"0.00\" package_id=\"102\" qty=\"1\" retail_amount=\"10.00\" tax_amount=\"0.70\"></T></SERVICE>",
				check.generateWebServiceRequestBody());
	}
}

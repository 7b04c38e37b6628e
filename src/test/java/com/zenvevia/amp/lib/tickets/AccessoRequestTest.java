/*
 * Builds three ticket requests and compares each generated body with the exact one-line XML,
 * attribute order included. The two signed requests carry an md5 attribute first; the package-list
 * request carries none.
 */
package com.zenvevia.amp.lib.tickets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AccessoRequestTest {
	@Before
	public void setUp() {
		// The merchant id is set before each test and appears as merchant_id in the package-list
		// request.
		AccessoRequest.setMerchantId(1001);
	}

	@Test
	public void requestsAreOneLineAndTheSignedOnesLeadWithTheMd5OfTheirQuotedValuesAndTheKey() throws Exception {
		ViewOrderRequest viewOrder = new ViewOrderRequest();
		// user_id 1 is never set here, so it comes from the request classes themselves.
		viewOrder.setOrderId(12345);
		// md5("ViewOrder" + "1" + "12345" + key)
		assertEquals("<SERVICE md5=\"1f8f2c4640db01f1def4bd48d0481daf\" request_type=\"ViewOrder\" user_id=\"1\" order_id=\"12345\"></SERVICE>",
				viewOrder.generateWebServiceRequestBody());

		OrderSearchRequest search = new OrderSearchRequest();
		search.setPhoneNumber(5135551234L);
		assertEquals("<SERVICE md5=\"3c186923242a5f6fdb09d575d699a801\" request_type=\"OrderSearch\" phone_number=\"5135551234\" user_id=\"1\"></SERVICE>",
				search.generateWebServiceRequestBody());

		GetMerchantPackageListRequest promo = new GetMerchantPackageListRequest();
		promo.addPromoCode("SUMMER");
		promo.setPromosOnly(true);
		// Flags set to true become Y, unset flags N, and the unset keyword an empty attribute.
		promo.setShowDetails(true);
		assertEquals("<SERVICE request_type=\"GetMerchantPackageList\" merchant_id=\"1001\" keyword=\"\" promo_codes=\"SUMMER\" promos_only=\"Y\""
				+ " choose_random_package=\"N\" include_merchant_tree=\"N\" show_details=\"Y\"></SERVICE>", promo.generateWebServiceRequestBody());
	}
}

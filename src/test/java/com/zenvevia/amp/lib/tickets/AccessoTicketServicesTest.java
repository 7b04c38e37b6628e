/*
 * Checks the ticket web-service calls against the back end that the AppProcess rule serves. A
 * valid number gets a drawn barcode and zero is refused. A missing order comes back as a failure
 * response that carries the server's message. Once the host is stopped, a call fails as
 * unavailable instead.
 */
package com.zenvevia.amp.lib.tickets;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenvevia.amp.lib.AppProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AccessoTicketServicesTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void theServicesOfTheSettingsAnswerOrRefuseAndAreUnavailableWhenDown() throws Exception {
		Context context = RuntimeEnvironment.getApplication();

		Drawable barcode = BarCodeServices.getBarCodeImage(context, 500001001L);
		assertTrue(barcode.getIntrinsicWidth() > 0);
		try {
			BarCodeServices.getBarCodeImage(context, 0);
			fail();
		} catch (AmpTicketsException expected) {
		}
		try {
			// A refusal means the server answered, so its error messages are readable from the
			// response.
			AccessoTicketServices.viewOrder(context, 999);
			fail();
		} catch (AmpTicketsFailureResponseException refused) {
			assertEquals("Order 999 was not found", refused.getResponse().getErrorMessages().get(0));
		}

		// Stopping must come after every call that is expected to reach the host.
		host.stop();
		try {
			AccessoTicketServices.checkCart(context, new CheckCartRequest());
			fail();
		} catch (AmpTicketsUnavailableException expected) {
		}
	}
}

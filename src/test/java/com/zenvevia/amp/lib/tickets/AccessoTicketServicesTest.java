package com.zenvevia.amp.lib.tickets;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.NewProcess;
import com.zenvevia.amp.lib.accesso.TicketsTestSupport;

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
	public NewProcess newProcess = new NewProcess();

	@Test
	public void theServicesOfTheSettingsAnswerOrRefuseAndAreUnavailableWhenDown() throws Exception {
		AppHost host = TicketsTestSupport.start();
		Context context = RuntimeEnvironment.getApplication();

		Drawable barcode = BarCodeServices.getBarCodeImage(context, 500001001L);
		assertTrue(barcode.getIntrinsicWidth() > 0);
		try {
			BarCodeServices.getBarCodeImage(context, 0);
			fail();
		} catch (AmpTicketsException expected) {
		}
		try {
			AccessoTicketServices.viewOrder(context, 999);
			fail();
		} catch (AmpTicketsFailureResponseException refused) {
			assertEquals("Order 999 was not found", refused.getResponse().getErrorMessages().get(0));
		}

		host.stop();
		try {
			AccessoTicketServices.checkCart(context, new CheckCartRequest());
			fail();
		} catch (AmpTicketsUnavailableException expected) {
		}
	}
}

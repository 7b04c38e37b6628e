/*
 * Fetches the bar code image for an order. It validates the order id, checks the network and
 * builds the image URL by formatting the id into a pattern read from settings and cached. It then
 * downloads the image and decodes it into a Drawable. Any failure after the network check comes
 * back as a plain AmpTicketsException wrapping the cause, including a missing URL setting.
 */
package com.zenvevia.amp.lib.tickets;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.connect.ConnectivityService;

import java.io.InputStream;
import java.net.URL;

public class BarCodeServices {
	private final static String LOG_TAG = BarCodeServices.class.getSimpleName();
	
	private final static String ACCESSO_WEB_SERVICES_URL_DB_KEY = "AccessoBarCodeURL";
	/**
	 * Holds the pattern after "%@" has been turned into "%d", reused for every later call. It
	 * stays null while the setting is missing.
	 */
	private static String barCodeServiceUrlString;
	
	public static Drawable getBarCodeImage(Context context, long orderId) throws AmpTicketsException {
		AccessoTicketServices.logDebug(LOG_TAG, "getBarCodeImage(orderId): orderId = " + orderId);
		
		// Zero and negative ids are rejected before any network or settings access.
		if(orderId <= 0) {
			AccessoTicketServices.logError(LOG_TAG, "Order ID should be a number greater than 0.");
			throw new AmpTicketsException("Order ID should be a number greater than 0.");
		}
		
		if(!ConnectivityService.networkAvailable()) {
			throw new AmpTicketsUnavailableException("Internet connection not available");
		}
		
		try {
			String urlFormat = getBarCodeServiceUrlString(context);
			// For a stored pattern ending in "/%@", the cached form ends in "/%d", and orderId 42
			// gives a URL ending in "/42".
			String urlAddress = String.format(urlFormat, orderId);

			URL url = new URL(urlAddress);
	        // A getContent result that is not an InputStream throws ClassCastException, which the
	        // catch below wraps. The stream is closed in the inner finally after decoding, whether
	        // or not decoding succeeds.
	        InputStream is = (InputStream) url.getContent();
	        try {
	        	return Drawable.createFromStream(is, "src");
	        } finally {
	        	is.close();
	        }
	         
		} catch (Exception ex) {
			// Also catches the AmpTicketsException thrown for a missing URL, so that one reaches
			// callers nested inside a new AmpTicketsException.
			AccessoTicketServices.logError(LOG_TAG, "There was a problem retrieving the order's bar code image.", ex);
			throw new AmpTicketsException("There was a problem retrieving the order's bar code image.", ex);
		}
	}
	
	private static String getBarCodeServiceUrlString(Context context) throws AmpTicketsException {
		if(barCodeServiceUrlString == null) {
			String dbString = SettingsManager.getStringSetting(null, ACCESSO_WEB_SERVICES_URL_DB_KEY, null);
			if(dbString == null) {
				AccessoTicketServices.logError(LOG_TAG, "There is no URL available in the AMP database for the " +
						"Bar Code Image service");
				throw new AmpTicketsException("There is no URL available in the " +
						"AMP database for the Bar Code Image service");
			}
			
			// Convert the stored placeholder into a Java format specifier
			barCodeServiceUrlString = dbString.replace("%@", "%d");
		}
		
		return barCodeServiceUrlString;
	}

}

/*
 * Sends ticket requests to a remote web service and turns the replies into response objects. Each
 * public method builds or takes a request object and passes it to submitAccessoRequest. That
 * method checks its inputs and the network, then posts the request body to a URL that is read from
 * settings once and cached. It reads the whole reply into a string, lets the request parse it, and
 * throws when the parsed response reports failure. A static flag gates the log helpers, which
 * other classes in the package also call.
 */
package com.zenvevia.amp.lib.tickets;

import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.http.HttpAmpService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AccessoTicketServices {

	private final static String LOG_TAG = AccessoTicketServices.class.getSimpleName();
	
	/**
	 * Off by default. While it is false, every log helper below writes nothing, including the full
	 * request and response XML.
	 */
	private static boolean loggingEnabled = false;
	
	private final static String ACCESSO_WEB_SERVICES_URL_DB_KEY = "AccessoWebServiceURL";
	/**
	 * Set on the first successful settings lookup and reused by every later request for the rest
	 * of the process. If the setting is missing, it stays null, so each call repeats the lookup.
	 */
	private static String accessoWebServiceUrlString;
	
	public static GetMerchantKeywordsResponse getMerchantKeywords(Context context) throws AmpTicketsException {
		// Create and submit the request
		GetMerchantKeywordsRequest request = new GetMerchantKeywordsRequest();
		// The cast relies on the request's parseResponseXml returning the matching response
		// subclass; CheckCartRequest, for example, returns a CheckCartResponse.
		return (GetMerchantKeywordsResponse)submitAccessoRequest(context, request);
	}

	public static GetMerchantPackageListResponse getMerchantPackageList(Context context, GetMerchantPackageListRequest request) throws AmpTicketsException {
        // Calls Log.d directly, so this line is written even when loggingEnabled is false.
        Log.d("AccessoTicketServices", "Start GertMerchantPackageList");
		return (GetMerchantPackageListResponse) submitAccessoRequest(context, request);
	}

    public static GetMerchantDetailsResponse getMerchantDetails(Context context) throws AmpTicketsException {
        GetMerchantDetailsRequest request = new GetMerchantDetailsRequest();
        return (GetMerchantDetailsResponse) submitAccessoRequest(context, request);
    }

	public static CheckCartResponse checkCart(Context context, CheckCartRequest request) throws AmpTicketsException {
		// Submit the request
		return (CheckCartResponse)submitAccessoRequest(context, request);
	}

	public static PurchaseResponse purchase(Context context, PurchaseRequest request) throws AmpTicketsException {
		// Submit the request
		return (PurchaseResponse)submitAccessoRequest(context, request);
	}

	public static ViewOrderResponse viewOrder(Context context, long orderId) throws AmpTicketsException {
		// Create and submit the request
		ViewOrderRequest request = new ViewOrderRequest();
		// The id is passed through unchecked; zero or negative values go to the service as they
		// are.
		request.setOrderId(orderId);
		return (ViewOrderResponse)submitAccessoRequest(context, request);
	}
	
	public static OrderSearchResponse orderSearch(Context context, OrderSearchRequest request) throws AmpTicketsException {
		// Submit the request
		return (OrderSearchResponse)submitAccessoRequest(context, request);
	}
	

	/**
	 * Runs the checks in a fixed order: null context, null request, then network, all before any
	 * body is built or URL is read. Only a response that does not report failure is returned.
	 */
	private static AccessoResponse submitAccessoRequest(Context context, AccessoRequest request) throws AmpTicketsException {
	    Log.d("AccessoTicketServices", "start submitAccessoRequest");
		if(context == null) {
			throw new AmpTicketsException("A null Context was provided for the Accesso service request");
		}
		if(request == null) {
			throw new AmpTicketsException("A null AccessoRequest was provided for the Accesso service request");
		}
		if(!ConnectivityService.networkAvailable()) {
			// Uses the Unavailable subclass so callers can tell an offline device apart from a bad
			// request or a missing URL setting.
			throw new AmpTicketsUnavailableException("Internet connection not available");
		}
		
		// Get the respective request XML
		String nextBody = request.generateWebServiceRequestBody();
		
		// Post the request to the Accesso ticket web service
	    String url = getAccessoWebServiceUrlString();
	    logDebug(LOG_TAG, "Sending Accesso request XML: " + nextBody);
	    
	    // A new HttpAmpService is created for every request, with the URL that was current at that
	    // moment.
	    HttpAmpService httpAmpService = new HttpAmpService(url);
	    
	    InputStream inputStream = httpAmpService.post(nextBody);
	    // post gives null when the service could not be reached
	    if(inputStream == null) {
	    	throw new AmpTicketsUnavailableException("The Accesso web service could not be reached");
	    }
	    
		StringBuilder sb = new StringBuilder();
		try
		{
		    // Decodes the reply as UTF-8 through an 8192-char buffer, whatever encoding the XML
		    // declares.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8192);
		    
		    String line = null;
		    while ((line = reader.readLine()) != null)
		    {
		        // readLine drops line terminators, so each line is re-ended with "\n". A reply
		        // "<a/>\r\n<b/>" becomes "<a/>\n<b/>\n", and an empty reply becomes "".
		        sb.append(line + "\n");
		    }
	        
		} catch (IOException ioEx) {
			logError(LOG_TAG, "Error while trying to execute remote web service request", ioEx);
			// A read failure is reported as unavailability, not as a parse error; the finally
			// block below still closes the stream.
			throw new AmpTicketsUnavailableException("Error while trying to execute remote web service request", ioEx);
			
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException closeEx) {
					// A failed close is only logged, so a reply that was fully read is still
					// parsed and returned.
					logWarning(LOG_TAG, "Error while closing the InputStream used for the remote web service", closeEx);
				}
			}
			
		}

		String responseXML = sb.toString();
		logDebug(LOG_TAG, "Received Accesso response XML: " + responseXML);
		
		// Create a response object from the response XML
		AccessoResponse response = request.parseResponseXml(responseXML);
		
		// If the response wasn't successful, throw an exception
		if(response.isFailure()) {
			// The parsed response travels inside the exception, so callers can inspect its status
			// through getResponse().
			throw new AmpTicketsFailureResponseException("Response contained a non-OK status", response);
		}

		// Return the response
		return response;
	}
	
	private static String getAccessoWebServiceUrlString() throws AmpTicketsException {
		if(accessoWebServiceUrlString == null) {
			// A null result means no URL is stored, and the next branch turns that into an
			// exception.
			accessoWebServiceUrlString = SettingsManager.getStringSetting(null, ACCESSO_WEB_SERVICES_URL_DB_KEY, null);
			if(accessoWebServiceUrlString == null) {	
				logError(LOG_TAG, "There is no URL available in the AMP database for the " +
						"Accesso web service");
				throw new AmpTicketsException("There is no URL available in the " +
						"AMP database for the Accesso web service");
			}
		}
		return accessoWebServiceUrlString;
	}
	
	// Logging managed methods
	public static void setLoggingEnabled(boolean newValue) {
		// A single static switch shared by every class that calls these helpers.
		loggingEnabled = newValue;
	}
	
	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}
	
	/**
	 * Package-private helpers that AmpXmlSerializer and BarCodeServices also call, so one flag
	 * controls logging for all of them.
	 */
	static void logDebug(String logTag, String message) {
		if(isLoggingEnabled()) {
			Log.d(logTag, message);
		}
	}

	static void logInfo(String logTag, String message) {
		// Writes through Log.d, so info messages appear at debug priority.
		if(isLoggingEnabled()) {
			Log.d(logTag, message);
		}
	}
	
	static void logWarning(String logTag, String message) {
		if(isLoggingEnabled()) {
			Log.w(logTag, message);
		}
	}
	
	static void logWarning(String logTag, String message, Throwable throwable) {
		if(isLoggingEnabled()) {
			Log.w(logTag, message, throwable);
		}
	}
	
	static void logError(String logTag, String message) {
		if(isLoggingEnabled()) {
			Log.e(logTag, message);
		}
	}
	
	static void logError(String logTag, String message, Throwable throwable) {
		if(isLoggingEnabled()) {
			Log.e(logTag, message, throwable);
		}
	}
	
}

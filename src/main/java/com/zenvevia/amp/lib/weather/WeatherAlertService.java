/*
 * Polls a weather forecast service for hazard alerts near the device's latest location and
 * broadcasts new ones. In connected mode, onCreate sets up a main-thread Handler and registers for
 * location updates. Each location update clears any pending message and sends one at once; each
 * message starts a GetAlertsThread with the coordinates of that moment. The thread downloads XML
 * for now through a configured number of hours ahead, builds an alert Intent from the first usable
 * hazard, and joins detail text from the hazard text pages. It broadcasts the alert unless it
 * repeats one already seen, stores it for bound clients, and re-arms the poll delay.
 */
package com.zenvevia.amp.lib.weather;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpClientHelper;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.service.RoboService;

public class WeatherAlertService extends RoboService implements AmpLocationManager.AmpLocationListener {

	private static final String TAG = "WeatherAlertService";

	public static final String WEATHER_ALERT_SCHEME = "alert";
	public static final String ACTION_WEATHER_ALERT = "com.zenvevia.amp.lib.weather.ALERT";
	public static final String EXTRA_DETAILS = "com.zenvevia.amp.lib.weather.ALERT_DETAILS";
	public static final String EXTRA_PHENOMENA = "com.zenvevia.amp.lib.weather.ALERT_PHENOMENA";
	
	private static final String NDFD_BASE_URL = "http://www.weather.gov/forecasts/xml/sample_products/browser_interface/ndfdXMLclient.php?product=time-series&wwa=wwa&";
	private static final String NDFD_PARAM_LATITUTDE = "lat=";
	private static final String NDFD_PARAM_LONGITUDE = "lon=";
	private static final String NDFD_PARAM_BEGIN = "begin=";
	private static final String NDFD_PARAM_END = "end=";	
	/**
	 * The zone pattern Z appends a numeric offset such as +0000 after the seconds, and Locale.US
	 * keeps ASCII digits whatever the device locale.
	 */
	private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
 	

	/**
	 * Milliseconds between polls. It is set only in connected mode, and a fetch uses it to re-arm
	 * itself.
	 */
	private long mMillisecondsAlertDelay;
	
    /**
     * Decimal strings from Double.toString, written by updateLocation on the main thread and
     * copied into each fetch thread when it starts.
     */
    private String mLat;
    private String mLon;
    
    /**
     * These are static, so duplicate suppression covers every instance of the service in the
     * process, including one created after the previous was destroyed.
     */
    private static Uri lastAlertData;
    private static String lastAlertDetails;
    
    /**
     * The fetch thread writes this and AlertBinder reads it. It is null until a fetch completes
     * and again after a fetch that finds no hazard.
     */
    private Intent mCurrentAlert;
    private Handler mAlertHandler;
    /**
     * This is volatile because the fetch thread reads it in setAlertAlarm while onDestroy sets it
     * on the main thread.
     */
    private volatile boolean destroyed;
    
    @Inject private AmpLocationManager mLocationManager;
		
	@Override
	public void onCreate() {
		super.onCreate();			
		
		if (Factory.getConnectionMode().isConnectedMode()) {
			// The int product is computed before widening to long: a resource value of 30 gives 30
			// * 60 * 1000 = 1,800,000 ms.
			mMillisecondsAlertDelay = getResources().getInteger(R.integer.minutes_between_query_for_alerts) * 60 * 1000;
	        
			// The handler is created on the thread running onCreate, so messages are handled
			// there. Every message, whatever its delay, starts one fetch.
			mAlertHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					new GetAlertsThread(mLat, mLon).start();
				}
			};
			
			// Register with the location manager to be notified when location changes
			int updateSecs = getResources().getInteger(R.integer.minutes_between_location_updates) * 60 * 1000;
        	// A value of 2 gives 2000, the distance in meters.
        	int updateKm = getResources().getInteger(R.integer.kilometers_between_location_updates) * 1000;
			mLocationManager.requestLocationUpdates(this, updateSecs, updateKm, true, false);
			
			// For first time on app, try to get latest known location manually in order to begin updates immediately
			Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// With no cached GPS fix, the first fetch waits for the first onLocationChanged.
			if (loc != null) {
				updateLocation(loc);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The flag is set before the queue is cleared, so a fetch that finishes after this point
		// cannot queue a new message.
		destroyed = true;
		clearAlarms();
		
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}
	
    @Override
	public IBinder onBind(Intent intent) {
		return new AlertBinder();
	}
    
    /**
     * Returns false when the service is destroyed or when the handler does not accept the message.
     */
    public boolean setAlertAlarm(long delay) {
    	// A fetch that ends after onDestroy schedules no further poll.
    	return !destroyed && mAlertHandler.sendEmptyMessageDelayed(0, delay);
    }
    
    
    /**
     * Message code 0 is the only one sent, so this drops every pending poll. It does nothing
     * before onCreate has built a handler, for example outside connected mode.
     */
    public void clearAlarms() {
    	if (mAlertHandler != null) {
    		mAlertHandler.removeMessages(0);
    	}
    }
    

	/**
	 * onBind returns a new binder for every bind. Each one reads the enclosing service's current
	 * alert.
	 */
	public class AlertBinder extends Binder {	

    	public String getCurrentAlerts() {
    		String alertText;
    		Log.v(TAG, "getCurrentAlerts");
    		// findAlert always attaches EXTRA_DETAILS to a non-null alert, so the text here comes
    		// either from the detail pages or from the no-alerts string.
    		if (mCurrentAlert != null) {
    			alertText = mCurrentAlert.getStringExtra(EXTRA_DETAILS);
    		} else {
    			alertText = getString(R.string.alerts_calc_main_noalerts);
    		}
    		return alertText;
    	}

	}
    
    
	// ====================
	// Location Listener
	// ====================
	
	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
	}

	private void updateLocation(Location location) {
		// A null location leaves the previous coordinates and schedule in place.
		if (location != null) {
			mLat = Double.toString(location.getLatitude());
	        mLon = Double.toString(location.getLongitude());

	        // Check right now as long as the update message hasn't already sent
	        clearAlarms();
	        // A zero delay makes the fetch start on the next pass of the handler. That fetch then
	        // re-arms the normal delay, so a location change restarts the polling cycle.
	        setAlertAlarm(0L);
		}

	}

	@Override
	public void onLocationDisconnected() {
		
	}    
	

	// ==========================================
	// Private class to define background thread
	// ==========================================

    private class GetAlertsThread extends Thread {

    	/**
    	 * These shadow the service's fields, so a location change during the download does not
    	 * alter this fetch's query.
    	 */
    	private String mLat;
    	private String mLon;

    	GetAlertsThread(String lat, String lon) {
        	mLat = lat;
        	mLon = lon;
    	}

    	@Override
		public void run() {
    		try {    			
	    		String url = buildNdfdUrl();
	    		String ndfdData = HttpClientHelper.callHttpGET(url);
	    		// Returns null when the response has no hazard text URL or no hazard with a
	    		// significance. An IOException from a detail page ends this run without changing
	    		// mCurrentAlert.
	    		Intent alert = findAlert(ndfdData);

	    		if (alert != null) {
	    			boolean matchCurrentAlert = false;
	    			boolean matchLastAlert = false;
	    			boolean matchDetails = false;
	    			
	    			// String.valueOf turns a missing phenomena extra into "null", so two alerts
	    			// that both lack it count as equal.
	    			if (mCurrentAlert != null && mCurrentAlert.getData().equals(alert.getData())
	    					&& String.valueOf(mCurrentAlert.getStringExtra(EXTRA_PHENOMENA)).equals(String.valueOf(alert.getStringExtra(EXTRA_PHENOMENA)))) {
	    				matchCurrentAlert = true;
	    			}	
	    			// Example: fetch 1 finds alert:X with details D and broadcasts it. Fetch 2
	    			// finds nothing, so current becomes null. Fetch 3 finds alert:X with D again:
	    			// it matches the last data and details, so it is not broadcast. With details
	    			// D2 it would be broadcast.
	    			if (lastAlertData != null && lastAlertData.equals(alert.getData())) {
	    				matchLastAlert = true;
	    			}
	    			
	    			String alertDetails = alert.getStringExtra(WeatherAlertService.EXTRA_DETAILS);
	    			if (lastAlertDetails != null && lastAlertDetails.equals(alertDetails)) {
	    				matchDetails = true;
	    			}

	    			// Present alert if it is not the same as any that have been presented already
	    			if (!matchCurrentAlert && !(matchLastAlert && matchDetails)) {
						WeatherAlertService.this.sendBroadcast(alert);
	    			}
	    			
	    			if (alert != null) {
	    				// The last alert is recorded whether or not it was broadcast, so the next
	    				// comparison is made against this fetch.
	    				lastAlertData = alert.getData();
	    				lastAlertDetails = alertDetails;
	    			}
	    		}
	    		// A fetch that finds no hazard sets the current alert to null, and the binder then
	    		// reports no alerts.
	    		mCurrentAlert = alert;

			} catch (IOException ioe) {
			    Log.e(TAG, "Error communicating with network", ioe);
			} finally {
				// Runs on success and on IOException alike, so polling continues after a network
				// error, until the service is destroyed.
				setAlertAlarm(mMillisecondsAlertDelay);
			}
    	}
    	
    	private Intent findAlert(String ndfdData) throws IOException {
    		Intent alert = null;

			// A cheap text check: pages without any hazard text URL are not parsed and give null.
			if (ndfdData.contains("<hazardTextURL>")) {
				XmlPullParser xpp = createParser(ndfdData);
				if (xpp == null) return alert;

				StringBuilder details = new StringBuilder();
				List<String> foundUrls = new ArrayList<String>();
    			int eventType = 0;
    			try {
    				// If this fails, eventType stays 0, which is XmlPullParser.START_DOCUMENT, so
    				// the loop still advances with next().
    				eventType = xpp.getEventType();
    			} catch (XmlPullParserException xppe) {
    				Log.w(TAG, "Problem parsing weather data: " + xppe.getMessage());
    			}
    			
				while (eventType != XmlPullParser.END_DOCUMENT) {
					boolean gotData = false;

					if (eventType == XmlPullParser.START_TAG) {
						// Only the first hazard that yields an alert is kept, and a hazard without
						// a significance leaves alert null for a later one. Every hazardTextURL in
						// the document still adds details.
						if (alert == null && xpp.getName().equals("hazard")) {
							alert = buildAlert(xpp);
						} else if (xpp.getName().equals("hazardTextURL")) {
							try {
								// nextText leaves the parser on the END_TAG, which the following
								// next() moves past.
								String url = xpp.nextText();
								// Each distinct URL is downloaded once. Two hazards sharing a URL
								// contribute its text once, in first-seen order.
								if (!foundUrls.contains(url)) {
									// An IOException here leaves findAlert and the rest of run,
									// skipping the broadcast; the finally block still re-arms
									// polling.
									details.append(buildDetails(url));
									foundUrls.add(url);
								}
							} catch (XmlPullParserException xppe) {
								Log.w(TAG, "Error getting URL: " + xppe.getMessage());
							}
						}
					}

					// A parse error ends the parse with what was found so far: next() may throw
					// at the same place again.
					while (!gotData) {
						try {
							eventType = xpp.next();
							gotData = true;
						} catch (XmlPullParserException xppe) {
		    				Log.w(TAG, "Error parsing weather data: " + xppe.getMessage());
		    				eventType = XmlPullParser.END_DOCUMENT;
		    				gotData = true;
						}
					}
				}
				
				String detailsStr = details.toString();

				if (alert != null) {
					// An empty string is attached when the joined pages held no pre text.
					alert.putExtra(EXTRA_DETAILS, detailsStr);
				}
			}
			
			return alert;
		}
		
    	/**
    	 * Returns null if the factory or parser cannot be created, and findAlert then returns
    	 * null.
    	 */
    	private XmlPullParser createParser(String ndfdData) {
    		XmlPullParser xpp = null;

    		try {
    			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            factory.setNamespaceAware(false);
	        	xpp = factory.newPullParser();
	            xpp.setInput(new StringReader(ndfdData));

    		} catch (XmlPullParserException xppe) {
    			Log.e(TAG, "Could not create parser for XML", xppe);
    		}
    		
			return xpp;			
		}
    	
    	/**
    	 * Returns null when the hazard has no significance attribute; the phenomena extra is
    	 * optional.
    	 */
    	private Intent buildAlert(XmlPullParser xpp) {
    		Intent alert = null;

    		String sig = xpp.getAttributeValue(null, "significance");
    		if (sig != null) {
    			// The data is "alert:" plus the significance, which the receivers read; the
    			// current alert is matched on its phenomena too.
    			Uri data = Uri.parse(WEATHER_ALERT_SCHEME + ":" + sig);   				 
    			alert = new Intent(ACTION_WEATHER_ALERT, data);
    			
    			String phen = xpp.getAttributeValue(null, "phenomena");
    			if (phen != null) {
    				alert.putExtra(EXTRA_PHENOMENA, phen); 
    			}
    		}

			return alert;
		}

		private String buildDetails(String url) throws ClientProtocolException, IOException {
			String detailData = HttpClientHelper.callHttpGET(url);

			StringBuilder sb = new StringBuilder();

			// Joins the text between each "<pre>" and the next "</pre>", or the end of the page
			// when it is not closed. The offset 5 is the length of "<pre>".
			int i = detailData.indexOf("<pre>") ;
			while (i >= 0) {
				int j = detailData.indexOf("</pre>", i);
				if (j < 0) j = detailData.length();
				// Example: "<pre>A</pre>x<pre>B" gives "AB".
				String detail = detailData.substring(i + 5, j);
				
				sb.append(detail);

				// The search continues from the closing tag. When j is the page length, indexOf
				// returns -1 and the loop ends.
				i = detailData.indexOf("<pre>", j);
			}

			return sb.toString();
		}
		
		/**
		 * Produces the base URL followed by "lat=…&lon=…&begin=…&end=…", with the coordinate
		 * strings and formatted dates appended as they are.
		 */
		private String buildNdfdUrl() {
			StringBuilder url = new StringBuilder(NDFD_BASE_URL);

    		url.append(NDFD_PARAM_LATITUTDE);
    		url.append(mLat);

    		url.append("&");
    		url.append(NDFD_PARAM_LONGITUDE);
    		url.append(mLon);

    		url.append("&");
    		url.append(NDFD_PARAM_BEGIN);
    		url.append(getStartDate());
    		
    		url.append("&");
    		url.append(NDFD_PARAM_END);
    		url.append(getEndDate());
    		
    		return url.toString();
		}	

    	private String getStartDate() {
    		Date d = new Date();
    		return DATE_FORMATTER.format(d);
    	}

		private String getEndDate() {
    		Calendar c = Calendar.getInstance();
    		// Adds the configured number of hours to the current time. A value of 48 gives an end
    		// two days after begin.
    		c.add(Calendar.HOUR, getResources().getInteger(R.integer.hours_of_alerts_to_display));		
    		return DATE_FORMATTER.format(c.getTime());
    	}		
	}

}

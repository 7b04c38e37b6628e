package com.zenvevia.amp.lib;

import com.zenvevia.amp.lib.sync.AbstractContentSyncer;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the data service name of a local table. The service name is the path of the service
 * (e.g. ".../eventitems/since/...") and the key the maxrevisions answer and MaxRevisionNumbers
 * use. Item tables have an event and a non-event service beside the normal one.
 */
public class TableToServiceNameMap {
	private static final Map<String, String> normalServices = new HashMap<String, String>();
	private static final Map<String, String> eventServices = new HashMap<String, String>();
	static {
		normalServices.put("item", "items");
		normalServices.put("itemextraproperties", "itemextraproperties");
		normalServices.put("itemkeywords", "itemkeywords");
		normalServices.put("itemlocation", "itemlocations");
		normalServices.put("itemsubitem", "itemrelationships");
		normalServices.put("appdomainsettings", "appdomainsettings");
		normalServices.put("image", "images");
		normalServices.put("keywords", "keywords");
		normalServices.put("location", "locations");
		normalServices.put("lookup", "lookups");
		normalServices.put("surveyquestion", "surveyquestions");
		normalServices.put("surveyanswer", "surveyanswers");
		normalServices.put("sponsor", "sponsors");
		normalServices.put("sponsororder", "sponsororders");
		normalServices.put("staticsponsor", "staticsponsors");

		eventServices.put("event", "events");
		eventServices.put("item", "eventitems");
		eventServices.put("itemextraproperties", "eventitemextraproperties");
		eventServices.put("itemkeywords", "eventitemkeywords");
		eventServices.put("itemlocation", "eventitemlocations");
		eventServices.put("itemsubitem", "eventitemrelationships");
	}

	/**
	 * @param tableName the local table, any case
	 * @param serviceType one of the AbstractContentSyncer.SERVICE_TYPE_ values
	 * @return the service name, or null for a table without such a service
	 */
	public static String getServiceName(String tableName, int serviceType) {
		String table = tableName.toLowerCase();
		if (serviceType == AbstractContentSyncer.SERVICE_TYPE_EVENT) {
			return eventServices.get(table);
		} else if (serviceType == AbstractContentSyncer.SERVICE_TYPE_NONEVENT) {
			String eventService = eventServices.get(table);
			return eventService == null ? null : "non" + eventService;
		} else {
			return normalServices.get(table);
		}
	}
}

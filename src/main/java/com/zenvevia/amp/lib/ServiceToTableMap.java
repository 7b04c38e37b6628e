/*
 * Holds a fixed lookup from each lower-case service name to its sync table name, filled once per
 * instance by the constructor; every value is a key of SyncCallableService's localTables, which
 * turns it into a local table and, by its prefix, a service type.
 */
package com.zenvevia.amp.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the data service names of the maxrevisions answer (lower case) to the names of the tables
 * synced at startup. Event and non-event services keep their prefix, which decides the service
 * they are fetched from.
 */
public class ServiceToTableMap {
	private Map<String, String> startupMap;

	public ServiceToTableMap() {
		startupMap = new HashMap<String, String>();
		// Most names just drop the plural, so "items" becomes "item", while the extra properties,
		// keywords and settings names stay as they are.
		startupMap.put("items", "item");
		startupMap.put("itemextraproperties", "itemextraproperties");
		startupMap.put("itemkeywords", "itemkeywords");
		startupMap.put("itemlocations", "itemlocation");
		// Plain relationships sync into itemsubitem, while the event and non-event ones below keep
		// "relationships"; both end in the local ItemSubItem table.
		startupMap.put("itemrelationships", "itemsubitem");
		startupMap.put("appdomainsettings", "appdomainsettings");
		startupMap.put("images", "image");
		startupMap.put("keywords", "keywords");
		startupMap.put("locations", "location");
		startupMap.put("lookups", "lookup");
		startupMap.put("surveyquestions", "surveyquestion");
		startupMap.put("surveyanswers", "surveyanswer");
		startupMap.put("sponsors", "sponsor");
		startupMap.put("sponsororders", "sponsororder");
		startupMap.put("staticsponsors", "staticsponsor");

		startupMap.put("events", "event");
		startupMap.put("eventitems", "eventitem");
		startupMap.put("eventitemextraproperties", "eventitemextraproperties");
		startupMap.put("eventitemkeywords", "eventitemkeywords");
		startupMap.put("eventitemlocations", "eventitemlocation");
		startupMap.put("eventitemrelationships", "eventitemrelationships");

		startupMap.put("noneventitems", "noneventitem");
		startupMap.put("noneventitemextraproperties", "noneventitemextraproperties");
		startupMap.put("noneventitemkeywords", "noneventitemkeywords");
		startupMap.put("noneventitemlocations", "noneventitemlocation");
		startupMap.put("noneventitemrelationships", "noneventitemrelationships");
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	public Map<String, String> getStartupMap() {
		return startupMap;
	}
}

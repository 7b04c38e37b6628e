package standin.contests;

import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.dataservice.DataService;

/**
 * Stand-in for the National Weather Service's NDFD XML service (www.weather.gov/forecasts/xml/
 * sample_products/browser_interface/ndfdXMLclient.php), which can't be had here. The app asks it
 * by a fixed address, so a run points the JVM's HTTP proxy at the data service stand-in, whose
 * handlers see the request's path. The hazards (watches, warnings, advisories) come from
 * stubs/dataservice/data/contests/hazards.json: an area (South, North, West, East), a time
 * ("Starts", "Ends", relative to today), the NWS hazard code, phenomena and significance.
 *
 * - GET ...ndfdXMLclient.php?product=time-series&wwa=wwa&lat=..&lon=..&begin=..&end=..: a DWML
 *   document whose hazards element lists each hazard in force at the point at some time between
 *   begin and end (yyyy-MM-dd'T'HH:mm:ssZ), each with a hazardTextURL on HazardTextService.
 */
public class NdfdService implements DataService.Handler {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	@Override
	public String prefix() {
		return "/forecasts/xml/sample_products/browser_interface/ndfdxmlclient.php";
	}

	@Override
	public String handle(String method, String path, String query, String body) {
		Map<String, String> params = params(query);
		if (!"wwa".equals(params.get("wwa")) || !params.containsKey("lat") || !params.containsKey("lon")) {
			return null;
		}
		double lat = Double.parseDouble(params.get("lat"));
		double lon = Double.parseDouble(params.get("lon"));
		long begin = OffsetDateTime.parse(params.get("begin"), TIME).toInstant().toEpochMilli();
		long end = OffsetDateTime.parse(params.get("end"), TIME).toInstant().toEpochMilli();

		StringBuilder hazards = new StringBuilder();
		for (JsonObject hazard : hazards()) {
			boolean inArea = lat >= hazard.get("South").getAsDouble() && lat <= hazard.get("North").getAsDouble()
					&& lon >= hazard.get("West").getAsDouble() && lon <= hazard.get("East").getAsDouble();
			boolean inTime = DataFiles.millis(hazard.get("Starts").getAsString()) < end && DataFiles.millis(hazard.get("Ends").getAsString()) > begin;
			if (inArea && inTime) {
				hazards.append("<hazard hazardCode=\"").append(hazard.get("HazardCode").getAsString())
						.append("\" phenomena=\"").append(hazard.get("Phenomena").getAsString())
						.append("\" significance=\"").append(hazard.get("Significance").getAsString())
						.append("\" hazardType=\"long duration\">")
						.append("<hazardTextURL>{dataservice}weather/hazards/").append(hazard.get("Id").getAsInt()).append("</hazardTextURL>")
						.append("</hazard>");
			}
		}
		return "<?xml version=\"1.0\"?>\n<dwml version=\"1.0\"><head><product concise-name=\"time-series\" operational-mode=\"official\">"
				+ "<title>NOAA's National Weather Service Forecast Data</title></product></head><data>"
				+ "<location><location-key>point1</location-key><point latitude=\"" + lat + "\" longitude=\"" + lon + "\"/></location>"
				+ "<time-layout time-coordinate=\"local\" summarization=\"none\"><layout-key>k-p" + ((end - begin) / 3600000) + "h-n1-1</layout-key>"
				+ "<start-valid-time>" + params.get("begin") + "</start-valid-time><end-valid-time>" + params.get("end") + "</end-valid-time></time-layout>"
				+ "<parameters applicable-location=\"point1\"><hazards time-layout=\"k-p" + ((end - begin) / 3600000) + "h-n1-1\">"
				+ "<name>Watches, Warnings, and Advisories</name><hazard-conditions>" + hazards + "</hazard-conditions></hazards></parameters>"
				+ "</data></dwml>";
	}

	static List<JsonObject> hazards() {
		return DataFiles.rows(DataFiles.FOLDER, "hazards");
	}

	/** The query's parameters; a "+" stays a plus, as in the zone of the times. */
	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], kv.length > 1 ? kv[1].replace("%2B", "+").replace("%3A", ":") : "");
			}
		}
		return params;
	}
}

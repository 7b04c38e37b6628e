package standin.contests;

import com.google.gson.JsonObject;

import standin.dataservice.DataService;

/**
 * Stand-in for the National Weather Service's hazard text pages (the hazardTextURL of NdfdService's
 * answers), which can't be had here: the text of a hazard of
 * stubs/dataservice/data/contests/hazards.json as the NWS sends it, inside a pre element.
 *
 * - GET /weather/hazards/{id}: an HTML page with the hazard's "Text" in pre; 404 for an unknown id.
 */
public class HazardTextService implements DataService.Handler {

	@Override
	public String prefix() {
		return "/weather/hazards/";
	}

	@Override
	public String handle(String method, String path, String query, String body) {
		String id = path.substring(prefix().length());
		for (JsonObject hazard : NdfdService.hazards()) {
			if (hazard.get("Id").getAsString().equals(id)) {
				return "<html><head><title>" + hazard.get("Phenomena").getAsString() + " " + hazard.get("Significance").getAsString()
						+ "</title></head><body><pre>" + hazard.get("Text").getAsString() + "</pre></body></html>";
			}
		}
		return null;
	}
}

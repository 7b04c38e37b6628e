package standin.contests;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.dataservice.DataService;

/**
 * Stand-in for the zoo radio's Shoutcast server, which can't be had here: the stations of
 * stubs/dataservice/data/contests/radio.json ("Station", "Title", "Streams").
 *
 * - GET /radio/{station}.pls: the station's play list (PLS version 2), one FileN/TitleN/LengthN
 *   entry per stream; 404 for an unknown station. The streams themselves are not served.
 */
public class RadioStation implements DataService.Handler {

	@Override
	public String prefix() {
		return "/radio/";
	}

	@Override
	public String handle(String method, String path, String query, String body) {
		if (!path.endsWith(".pls")) {
			return null;
		}
		String name = path.substring(prefix().length(), path.length() - ".pls".length());
		for (JsonObject station : DataFiles.rows(DataFiles.FOLDER, "radio")) {
			if (station.get("Station").getAsString().equals(name)) {
				StringBuilder pls = new StringBuilder("[playlist]\n");
				int n = 0;
				for (JsonElement stream : station.getAsJsonArray("Streams")) {
					n++;
					pls.append("File").append(n).append('=').append(stream.getAsString()).append('\n');
					pls.append("Title").append(n).append('=').append(station.get("Title").getAsString()).append('\n');
					pls.append("Length").append(n).append("=-1\n");
				}
				return pls.append("NumberOfEntries=").append(n).append("\nVersion=2\n").toString();
			}
		}
		return null;
	}
}

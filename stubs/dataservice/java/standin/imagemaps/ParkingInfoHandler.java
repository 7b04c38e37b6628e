package standin.imagemaps;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.dataservice.DataService;

/**
 * Stand-in for the data service's live parking lot states, which the parking maps ask for at
 * GET Content.svc/app/{app}/appdomainsetting/parkinginfo. The lot states are read at each request
 * from data/imagemaps/parkinglots.json ({"parkingLots":[{"itemId":..,"percentFull":..,"type":..}]},
 * percentFull -1 = closed) and answered as the service sends them: {"lotInfo":"<that JSON as text>"}.
 */
public class ParkingInfoHandler implements DataService.Handler {
	private static final File LOTS = new File("stubs/dataservice/data/imagemaps/parkinglots.json");

	@Override
	public String prefix() {
		return "/content.svc/app/1/appdomainsetting/parkinginfo";
	}

	@Override
	public String handle(String method, String path, String query, String body) throws IOException {
		if (!method.equals("GET") || !LOTS.exists()) {
			return null;
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("lotInfo", JsonParser.parseString(Files.readString(LOTS.toPath())).toString());
		return answer.toString();
	}
}

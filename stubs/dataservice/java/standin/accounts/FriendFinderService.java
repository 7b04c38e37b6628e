package standin.accounts;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.dataservice.DataService;

/**
 * Stand-in for the friend finder of the data service, which can't be had here. It keeps who shares
 * a position under which PIN, starting from the rows of accounts/friends.json
 * ({"Pin":…,"Name":…,"Latitude":…,"Longitude":…}); changes last as long as the server.
 *
 * Under /Content.svc/app/1/friendfinder/, every body and answer a status as in friends.json:
 * - POST share with a Name: a new, unused 4-digit PIN is handed out; answers the status with it.
 * - POST location with a shared Pin and a position: stores the position; answers the status.
 * - GET status/{pin}: the status shared under the PIN.
 * - POST stop with a shared Pin: the PIN is no longer shared; answers the last status.
 * A PIN that is not shared gets 404.
 */
public class FriendFinderService implements DataService.Handler {
	private static final Pattern STATUS = Pattern.compile("status/(\\d+)");

	private final Map<Integer, JsonObject> shared = new TreeMap<Integer, JsonObject>();
	private final Random random = new Random();

	public FriendFinderService() {
		for (JsonObject friend : AccountsData.rows("friends")) {
			shared.put(friend.get("Pin").getAsInt(), friend);
		}
	}

	@Override
	public String prefix() {
		return "/content.svc/app/1/friendfinder/";
	}

	@Override
	public synchronized String handle(String method, String path, String query, String body) {
		String call = path.substring(prefix().length());
		Matcher m = STATUS.matcher(call);
		if (method.equals("GET") && m.matches()) {
			JsonObject status = shared.get(Integer.parseInt(m.group(1)));
			return status == null ? null : status.toString();
		}
		if (!method.equals("POST")) {
			return null;
		}
		JsonObject status = JsonParser.parseString(body).getAsJsonObject();
		switch (call) {
		case "share":
			if (!status.has("Name") || status.get("Name").getAsString().isBlank()) {
				return null;
			}
			int pin;
			do {
				pin = 1000 + random.nextInt(9000);
			} while (shared.containsKey(pin));
			status.addProperty("Pin", pin);
			shared.put(pin, status);
			return status.toString();
		case "location":
			JsonObject known = shared.get(status.get("Pin").getAsInt());
			if (known == null) {
				return null;
			}
			known.add("Latitude", status.get("Latitude"));
			known.add("Longitude", status.get("Longitude"));
			return known.toString();
		case "stop":
			JsonObject stopped = shared.remove(status.get("Pin").getAsInt());
			return stopped == null ? null : stopped.toString();
		default:
			return null;
		}
	}
}

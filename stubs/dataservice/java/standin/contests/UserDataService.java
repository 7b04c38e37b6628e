package standin.contests;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.dataservice.DataService;

/**
 * Stand-in for the user data service of the data service (the contest registration), which can't
 * be had here. Registrations are kept in memory.
 *
 * - POST /UserDataService.svc/appId/{appId}/user/{deviceId}/userdata with {"email":...,
 *   "fullName":...}: both must be given; answers true, or 404.
 */
public class UserDataService implements DataService.Handler {
	private static final Pattern USER_DATA = Pattern.compile("/userdataservice\\.svc/appid/([^/]+)/user/([^/]+)/userdata");
	private static final List<String[]> registrations = new ArrayList<String[]>();

	/** The registrations taken by all instances so far: {appId, deviceId, fullName, email}. */
	public static synchronized List<String[]> getRegistrations() {
		return new ArrayList<String[]>(registrations);
	}

	@Override
	public String prefix() {
		return "/userdataservice.svc/";
	}

	@Override
	public String handle(String method, String path, String query, String body) {
		Matcher m = USER_DATA.matcher(path);
		if (!m.matches() || !method.equals("POST")) {
			return null;
		}
		JsonObject user = JsonParser.parseString(body).getAsJsonObject();
		if (!user.has("email") || !user.has("fullName") || user.get("fullName").getAsString().isBlank()) {
			return null;
		}
		synchronized (UserDataService.class) {
			registrations.add(new String[] { m.group(1), m.group(2), user.get("fullName").getAsString(), user.get("email").getAsString() });
		}
		return "true";
	}
}

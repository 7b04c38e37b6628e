package standin.accounts;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.dataservice.DataService;

/**
 * Stand-in for the push registration of the data service, which can't be had here. It keeps the
 * registered devices by UDID, starting from the rows of accounts/devices.json.
 *
 * - POST /content.svc/push/register with {"AppDomainId":…,"DeviceToken":…,"DeviceType":…,"UDID":…}:
 *   all four must be given; the device is registered (a new token replaces the old one of the
 *   same UDID) and the answer is its row; otherwise 404.
 */
public class PushRegistration implements DataService.Handler {
	private static final String[] FIELDS = { "AppDomainId", "DeviceToken", "DeviceType", "UDID" };
	private static final Map<String, JsonObject> devices = new LinkedHashMap<String, JsonObject>();

	public PushRegistration() {
		synchronized (PushRegistration.class) {
			devices.clear();
			for (JsonObject device : AccountsData.rows("devices")) {
				devices.put(device.get("UDID").getAsString(), device);
			}
		}
	}

	/** The devices registered with the latest instance. */
	public static synchronized List<JsonObject> getDevices() {
		return new ArrayList<JsonObject>(devices.values());
	}

	@Override
	public String prefix() {
		return "/content.svc/push/register";
	}

	@Override
	public String handle(String method, String path, String query, String body) {
		if (!method.equals("POST") || !path.equals(prefix())) {
			return null;
		}
		JsonObject device = JsonParser.parseString(body).getAsJsonObject();
		for (String field : FIELDS) {
			if (!device.has(field) || device.get(field).isJsonNull() || device.get(field).getAsString().isBlank()) {
				return null;
			}
		}
		synchronized (PushRegistration.class) {
			devices.put(device.get("UDID").getAsString(), device);
		}
		return device.toString();
	}
}

package standin.accounts;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.dataservice.DataService;

/**
 * Stand-in for the member login of the data service, which can't be had here. The members are
 * the rows of accounts/users.json: {"UserName":…,"Password":…,"Role":<int>,"MemberId":…}.
 *
 * - POST /Content.svc/app/1/login with {"UserName":…,"Password":…}: for a member whose user name
 *   (in any case) and password match, {"Role":…,"MemberId":…}; otherwise 404.
 */
public class LoginService implements DataService.Handler {

	@Override
	public String prefix() {
		return "/content.svc/app/1/login";
	}

	@Override
	public String handle(String method, String path, String query, String body) {
		if (!method.equals("POST") || !path.equals(prefix())) {
			return null;
		}
		JsonObject login = JsonParser.parseString(body).getAsJsonObject();
		if (!login.has("UserName") || !login.has("Password")) {
			return null;
		}
		for (JsonObject user : AccountsData.rows("users")) {
			if (user.get("UserName").getAsString().equalsIgnoreCase(login.get("UserName").getAsString())
					&& user.get("Password").getAsString().equals(login.get("Password").getAsString())) {
				JsonObject answer = new JsonObject();
				answer.add("Role", user.get("Role"));
				answer.add("MemberId", user.get("MemberId"));
				return answer.toString();
			}
		}
		return null;
	}
}

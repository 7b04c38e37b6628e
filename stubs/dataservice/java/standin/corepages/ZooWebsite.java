package standin.corepages;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.dataservice.DataService;

/**
 * Stand-in for the zoo's web site, which the content links to: the stylesheet of the pages
 * (DefaultStyleSheet), web pages, the news feed (RSS 2.0) and the HTML forms' action URLs.
 * GET web/{file} answers the text file data/core-pages/{file}. A form posted to web/forms/{name}
 * (application/x-www-form-urlencoded) is kept, and GET web/forms/{name} answers the forms received
 * so far as [{field: value, ...}, ...].
 */
public class ZooWebsite implements DataService.Handler {
	private static final File FILES = new File("stubs/dataservice/data/core-pages");

	private final Map<String, List<Map<String, String>>> forms = new HashMap<String, List<Map<String, String>>>();

	@Override
	public String prefix() {
		return "/web/";
	}

	@Override
	public synchronized String handle(String method, String path, String query, String body) throws IOException {
		String name = path.substring(prefix().length());
		if (name.startsWith("forms/")) {
			List<Map<String, String>> received = forms.computeIfAbsent(name, k -> new ArrayList<Map<String, String>>());
			if (method.equals("POST")) {
				received.add(decode(body));
				return "<html><body>Thank you.</body></html>";
			}
			JsonArray answer = new JsonArray();
			for (Map<String, String> form : received) {
				JsonObject fields = new JsonObject();
				form.forEach(fields::addProperty);
				answer.add(fields);
			}
			return answer.toString();
		}
		File file = new File(FILES, name);
		if (!method.equals("GET") || name.contains("..") || !file.isFile()) {
			return null;
		}
		return Files.readString(file.toPath());
	}

	private static Map<String, String> decode(String body) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() > 0) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return fields;
	}
}

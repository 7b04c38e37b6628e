package standin.dataservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the zoo's data service, which can't be had here. A small HTTP server on 127.0.0.1
 * that answers the requests of the app's sync classes from the JSON files of a data folder: per
 * service "items.json", "events.json", ... and more rows of the same service in "items.NAME.json",
 * each an array of rows in the wire form (upper camel case, with "Id" and "Revision"; a row with
 * "Deleted": true is a deletion). "{dataservice}" in the data stands for the server's base URL.
 *
 * - GET eventservice.svc/maxrevisions/app/{app}: [{"Key":service,"Value":max revision}, ...]. The
 *   item tables (items, itemextraproperties, itemkeywords, itemlocations, itemrelationships) are
 *   offered as their "event..." and "nonevent..." services, split by whether the row's item is an
 *   event.
 * - GET {Content|EventService|Survey|SponsorService}.svc/app/{app}/{service}/since/{rev}[/{page}/{size}]
 *   [?startDate=M/d/yyyy&numDays=N]: {"AddedOrUpdated":[rows after rev],"Deleted":[ids],
 *   "RevisionName":"Revision"}, rows ordered by Id and paged; with a date window, events (and the
 *   event items of the event services) only where an event starts inside the window.
 *
 * Event times in the data files may be written relative to today, "day+1 10:00", and are sent as
 * "/Date(ms+zone)/" in this machine's time zone.
 *
 * The stand-ins of other services the app calls answer on the same server, under their own path
 * prefixes: each is a Handler listed in META-INF/services/standin.dataservice.DataService$Handler.
 * Any other path that none of them answers is the file of that path in the data folder, if there is
 * one (the pictures of the data: media/..., social/frames/...).
 */
public class DataService {
	private static final Set<String> ITEM_TABLES = new HashSet<String>(List.of("items", "itemextraproperties", "itemkeywords", "itemlocations", "itemrelationships"));
	private static final Pattern RELATIVE_DAY = Pattern.compile("day([+-]\\d+)? (\\d{1,2}):(\\d{2})");
	private static final Pattern SINCE = Pattern.compile("/[a-z]+\\.svc/app/[^/]+/([a-z]+)/since/(\\d+)(?:/(\\d+)/(\\d+))?");

	private final Map<String, List<JsonObject>> tables = new TreeMap<String, List<JsonObject>>();
	private final Map<Integer, List<Long>> eventStarts = new HashMap<Integer, List<Long>>();
	private final Map<String, Handler> handlers = new LinkedHashMap<String, Handler>();
	private final File dataFolder;
	private HttpServer server;

	/** Answers the requests under one path prefix that the sync requests don't cover. */
	public interface Handler {
		/** The path prefix (lower case, e.g. "/content.svc/app/1/login") this handler answers. */
		String prefix();

		/** @return the answer: a String (JSON, XML, text) or the bytes of a file; null for 404 */
		Object handle(String method, String path, String query, String body) throws IOException;
	}

	public DataService(File dataFolder) throws IOException {
		this.dataFolder = dataFolder;
		File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".json"));
		for (File file : files) {
			JsonArray rows = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray();
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonElement row : rows) {
				list.add(row.getAsJsonObject());
			}
			tables.computeIfAbsent(file.getName().replaceAll("\\..*", "").toLowerCase(), k -> new ArrayList<JsonObject>()).addAll(list);
		}
		for (Handler handler : ServiceLoader.load(Handler.class)) {
			handlers.put(handler.prefix().toLowerCase(), handler);
		}
		for (JsonObject event : table("events")) {
			for (String field : new String[] { "StartTimeWithOffset", "EndTimeWithOffset" }) {
				if (event.has(field)) {
					expandRelativeTime(event.getAsJsonObject(field));
				}
			}
			long start = millis(event.getAsJsonObject("StartTimeWithOffset").get("DateTime").getAsString());
			eventStarts.computeIfAbsent(event.get("ItemId").getAsInt(), k -> new ArrayList<Long>()).add(start);
		}
	}

	/** Starts on 127.0.0.1 at the port (0: any free one). */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The base URL the app's data service setting takes, ending in "/". */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().toLowerCase();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object json = null;
		try {
			if (path.matches("/eventservice\\.svc/maxrevisions/app/[^/]+")) {
				json = maxRevisions();
			} else if (SINCE.matcher(path).matches()) {
				json = changes(SINCE.matcher(path), query);
			} else {
				for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
					if (path.startsWith(entry.getKey())) {
						json = entry.getValue().handle(exchange.getRequestMethod(), path, query, body);
						break;
					}
				}
			}
			File file = new File(dataFolder, path);
			if (json == null && file.isFile() && !path.contains("..")) {
				json = Files.readAllBytes(file.toPath());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		byte[] bytes = json instanceof byte[] ? (byte[]) json : (json == null ? "" : ((String) json).replace("{dataservice}", getBaseUrl())).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", json instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
		exchange.sendResponseHeaders(json == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String maxRevisions() {
		JsonArray answer = new JsonArray();
		for (String name : tables.keySet()) {
			if (ITEM_TABLES.contains(name)) {
				addMaxRevision(answer, "event" + name, rows(name, true, false, 0, null));
				addMaxRevision(answer, "nonevent" + name, rows(name, false, true, 0, null));
			} else {
				addMaxRevision(answer, name, table(name));
			}
		}
		return answer.toString();
	}

	private static void addMaxRevision(JsonArray answer, String service, List<JsonObject> rows) {
		int max = 0;
		for (JsonObject row : rows) {
			max = Math.max(max, row.get("Revision").getAsInt());
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("Key", service);
		entry.addProperty("Value", max);
		answer.add(entry);
	}

	private String changes(Matcher m, String query) {
		m.matches();
		String service = m.group(1);
		int since = Integer.parseInt(m.group(2));
		boolean events = service.startsWith("event") && !service.equals("events");
		boolean nonEvents = service.startsWith("nonevent");
		String table = service.replaceFirst("^(nonevent|event)(?=item)", "");
		long[] window = window(query);
		List<JsonObject> rows = rows(table, events, nonEvents, since, window);
		if (m.group(3) != null) {
			int page = Integer.parseInt(m.group(3));
			int size = Integer.parseInt(m.group(4));
			rows = rows.subList(Math.min(rows.size(), page * size), Math.min(rows.size(), (page + 1) * size));
		}
		JsonArray added = new JsonArray();
		JsonArray deleted = new JsonArray();
		for (JsonObject row : rows) {
			if (row.has("Deleted") && row.get("Deleted").getAsBoolean()) {
				deleted.add(row.get("Id"));
			} else {
				added.add(row);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("AddedOrUpdated", added);
		answer.add("Deleted", deleted);
		answer.addProperty("RevisionName", "Revision");
		return answer.toString();
	}

	/**
	 * The rows of a table after a revision, ordered by Id: only those of event items (in the
	 * window, if one is given) or only those of other items, if asked.
	 */
	private List<JsonObject> rows(String table, boolean eventsOnly, boolean nonEventsOnly, int since, long[] window) {
		Set<Integer> eventItems = new HashSet<Integer>();
		for (JsonObject item : table("items")) {
			if ("event".equalsIgnoreCase(item.get("ItemType").getAsString())) {
				eventItems.add(item.get("Id").getAsInt());
			}
		}
		TreeMap<Integer, JsonObject> result = new TreeMap<Integer, JsonObject>();
		for (JsonObject row : table(table)) {
			if (row.get("Revision").getAsInt() <= since) {
				continue;
			}
			if (table.equals("events") && window != null) {
				long start = millis(row.getAsJsonObject("StartTimeWithOffset").get("DateTime").getAsString());
				if (start < window[0] || start >= window[1]) {
					continue;
				}
			} else if (ITEM_TABLES.contains(table)) {
				int itemId = itemIdOf(table, row);
				boolean isEvent = eventItems.contains(itemId);
				if ((eventsOnly && (!isEvent || (window != null && !startsIn(itemId, window)))) || (nonEventsOnly && isEvent)) {
					continue;
				}
			}
			result.put(row.get("Id").getAsInt(), row);
		}
		return new ArrayList<JsonObject>(result.values());
	}

	private static int itemIdOf(String table, JsonObject row) {
		if (table.equals("items")) {
			return row.get("Id").getAsInt();
		}
		return row.get(table.equals("itemrelationships") ? "ChildId" : "ItemId").getAsInt();
	}

	private boolean startsIn(int eventItemId, long[] window) {
		for (long start : eventStarts.getOrDefault(eventItemId, List.of())) {
			if (start >= window[0] && start < window[1]) {
				return true;
			}
		}
		return false;
	}

	/** [from, to) in epoch ms from "startDate=M/d/yyyy&numDays=N", or null. */
	private static long[] window(String query) {
		if (query == null) {
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		if (!params.containsKey("startDate")) {
			return null;
		}
		LocalDate start = LocalDate.parse(params.get("startDate"), DateTimeFormatter.ofPattern("M/d/yyyy"));
		long from = start.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long to = start.plusDays(Long.parseLong(params.getOrDefault("numDays", "1"))).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return new long[] { from, to };
	}

	/** Turns {"DateTime":"day+1 10:00"} into {"DateTime":"/Date(ms-0500)/","OffsetMinutes":-300}. */
	private static void expandRelativeTime(JsonObject time) {
		Matcher m = RELATIVE_DAY.matcher(time.get("DateTime").getAsString());
		if (!m.matches()) {
			return;
		}
		int days = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
		ZonedDateTime at = LocalDate.now().plusDays(days).atTime(LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))).atZone(ZoneId.systemDefault());
		int offsetMinutes = at.getOffset().getTotalSeconds() / 60;
		String zone = String.format("%s%02d%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
		time.addProperty("DateTime", "/Date(" + at.toInstant().toEpochMilli() + zone + ")/");
		time.addProperty("OffsetMinutes", offsetMinutes);
	}

	private static long millis(String dateTime) {
		Matcher m = Pattern.compile("\\((-?\\d+)").matcher(dateTime);
		m.find();
		return Long.parseLong(m.group(1));
	}

	private List<JsonObject> table(String name) {
		return tables.getOrDefault(name, List.of());
	}

	/** Runs the stand-in on its own: DataService [dataFolder] [port]. */
	public static void main(String[] args) throws IOException {
		DataService service = new DataService(new File(args.length > 0 ? args[0] : "stubs/dataservice/data"));
		service.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("data service stand-in at " + service.getBaseUrl());
	}
}

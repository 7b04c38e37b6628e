package standin.gmaps;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import standin.dataservice.DataService;

/**
 * Stand-in for the directions web service the app's DirectionsService asks (the app domain
 * setting DirectionsServiceUrl points here: "{dataservice}gmaps/directions"):
 *
 *   GET gmaps/directions?origin=LAT,LON&destination=DESTINATION&mode=walking|biking|driving
 *
 * It routes over a small street and path network around the zoo, held in data/gmaps/paths.json:
 * named nodes with their coordinates, ways (a name, the modes allowed on it and its nodes in
 * order) and places (a name a destination may give, and its node). The origin and a "LAT,LON"
 * destination start and end at the nearest node of a way open to the mode; a place name ends at
 * its node, or the nearest open node to it; a point more than 2 km from the network has no
 * route. The shortest route (Dijkstra on great-circle lengths) becomes one step per stretch on
 * the same way, with the answer format that DirectionsService reads: {"status",
 * "durationSeconds","steps":[{"instructions","distance","distanceMeters","points":[[lat,lon],
 * ...]}]}; the duration is the length at a walking (1.4 m/s), biking (4.5 m/s) or driving
 * (11 m/s) speed. An unknown destination gives status NOT_FOUND, no
 * route ZERO_RESULTS.
 */
public class DirectionsHandler implements DataService.Handler {
	private static final File DATA = new File("stubs/dataservice/data/gmaps/paths.json");
	private static final double EARTH_RADIUS_M = 6371000;
	/** Farther than this from every node of the network, a point can't be routed from or to. */
	private static final double MAX_SNAP_M = 2000;
	private static final Map<String, Double> SPEEDS = Map.of("walking", 1.4, "biking", 4.5, "driving", 11.0);
	private static final String[] COMPASS = { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" };

	private final Map<String, double[]> nodes = new LinkedHashMap<String, double[]>();
	private final List<Way> ways = new ArrayList<Way>();
	private final Map<String, String> places = new HashMap<String, String>();

	private static class Way {
		String name;
		List<String> modes = new ArrayList<String>();
		List<String> nodes = new ArrayList<String>();
	}

	/** One edge of the graph: to a node, along a way. */
	private static class Edge {
		final String to;
		final Way way;

		Edge(String to, Way way) {
			this.to = to;
			this.way = way;
		}
	}

	public DirectionsHandler() throws IOException {
		JsonObject data = JsonParser.parseString(Files.readString(DATA.toPath())).getAsJsonObject();
		for (Map.Entry<String, JsonElement> node : data.getAsJsonObject("nodes").entrySet()) {
			JsonArray point = node.getValue().getAsJsonArray();
			nodes.put(node.getKey(), new double[] { point.get(0).getAsDouble(), point.get(1).getAsDouble() });
		}
		for (JsonElement element : data.getAsJsonArray("ways")) {
			JsonObject row = element.getAsJsonObject();
			Way way = new Way();
			way.name = row.get("name").getAsString();
			row.getAsJsonArray("modes").forEach(m -> way.modes.add(m.getAsString()));
			row.getAsJsonArray("nodes").forEach(n -> way.nodes.add(n.getAsString()));
			ways.add(way);
		}
		for (Map.Entry<String, JsonElement> place : data.getAsJsonObject("places").entrySet()) {
			places.put(place.getKey().toLowerCase(), place.getValue().getAsString());
		}
	}

	@Override
	public String prefix() {
		return "/gmaps/directions";
	}

	@Override
	public String handle(String method, String path, String query, String body) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String mode = params.getOrDefault("mode", "driving").toLowerCase();
		double[] origin = parseLatLon(params.get("origin"));
		String destination = params.getOrDefault("destination", "").trim();
		if (origin == null || !SPEEDS.containsKey(mode)) {
			return status("INVALID_REQUEST");
		}
		Map<String, List<Edge>> graph = graph(mode);
		double[] end = parseLatLon(destination);
		String endNode = places.get(destination.toLowerCase());
		if (endNode != null) {
			end = nodes.get(endNode);
		}
		if (end == null) {
			return status("NOT_FOUND");
		}
		String from = nearest(graph, origin);
		String to = nearest(graph, end);
		if (from == null || to == null) {
			return status("ZERO_RESULTS");
		}
		List<String> route = new ArrayList<String>();
		List<Way> routeWays = new ArrayList<Way>();
		if (!shortestPath(graph, from, to, route, routeWays)) {
			return status("ZERO_RESULTS");
		}
		return answer(origin, route, routeWays, SPEEDS.get(mode));
	}

	/** The graph of the ways open to the mode: node to its edges. */
	private Map<String, List<Edge>> graph(String mode) {
		Map<String, List<Edge>> graph = new HashMap<String, List<Edge>>();
		for (Way way : ways) {
			if (!way.modes.contains(mode)) {
				continue;
			}
			for (int i = 0; i + 1 < way.nodes.size(); i++) {
				String a = way.nodes.get(i);
				String b = way.nodes.get(i + 1);
				graph.computeIfAbsent(a, k -> new ArrayList<Edge>()).add(new Edge(b, way));
				graph.computeIfAbsent(b, k -> new ArrayList<Edge>()).add(new Edge(a, way));
			}
		}
		return graph;
	}

	private String nearest(Map<String, List<Edge>> graph, double[] point) {
		String best = null;
		double bestMeters = Double.MAX_VALUE;
		for (String node : graph.keySet()) {
			double meters = meters(point, nodes.get(node));
			if (meters < bestMeters && meters <= MAX_SNAP_M) {
				bestMeters = meters;
				best = node;
			}
		}
		return best;
	}

	/** Dijkstra; fills the route's nodes and the way of each edge. */
	private boolean shortestPath(Map<String, List<Edge>> graph, String from, String to, List<String> route, List<Way> routeWays) {
		Map<String, Double> dist = new HashMap<String, Double>();
		Map<String, Edge> cameBy = new HashMap<String, Edge>();
		Map<String, String> previous = new HashMap<String, String>();
		PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
		dist.put(from, 0.0);
		queue.add(new Object[] { from, 0.0 });
		while (!queue.isEmpty()) {
			Object[] head = queue.poll();
			String node = (String) head[0];
			double d = (Double) head[1];
			if (d > dist.get(node)) {
				continue;
			}
			if (node.equals(to)) {
				break;
			}
			for (Edge edge : graph.get(node)) {
				double next = d + meters(nodes.get(node), nodes.get(edge.to));
				if (next < dist.getOrDefault(edge.to, Double.MAX_VALUE)) {
					dist.put(edge.to, next);
					cameBy.put(edge.to, edge);
					previous.put(edge.to, node);
					queue.add(new Object[] { edge.to, next });
				}
			}
		}
		if (!dist.containsKey(to)) {
			return false;
		}
		for (String node = to; node != null; node = previous.get(node)) {
			route.add(0, node);
			if (cameBy.containsKey(node)) {
				routeWays.add(0, cameBy.get(node).way);
			}
		}
		return true;
	}

	private String answer(double[] origin, List<String> route, List<Way> routeWays, double speed) {
		JsonArray steps = new JsonArray();
		double total = 0;
		double lastBearing = Double.NaN;
		int i = 0;
		// a route of one node: the way from the origin to it
		if (routeWays.isEmpty()) {
			double meters = meters(origin, nodes.get(route.get(0)));
			JsonArray points = new JsonArray();
			points.add(point(origin));
			points.add(point(nodes.get(route.get(0))));
			steps.add(step("Head <b>" + compass(bearing(origin, nodes.get(route.get(0)))) + "</b>", meters, points));
			total = meters;
		}
		while (i < routeWays.size()) {
			Way way = routeWays.get(i);
			JsonArray points = new JsonArray();
			if (i == 0) {
				points.add(point(origin));
			}
			points.add(point(nodes.get(route.get(i))));
			double meters = i == 0 ? meters(origin, nodes.get(route.get(0))) : 0;
			double firstBearing = bearing(nodes.get(route.get(i)), nodes.get(route.get(i + 1)));
			int j = i;
			while (j < routeWays.size() && routeWays.get(j) == way) {
				meters += meters(nodes.get(route.get(j)), nodes.get(route.get(j + 1)));
				points.add(point(nodes.get(route.get(j + 1))));
				j++;
			}
			String instructions;
			if (Double.isNaN(lastBearing)) {
				instructions = "Head <b>" + compass(firstBearing) + "</b> on " + way.name;
			} else {
				instructions = turn(lastBearing, firstBearing) + " onto " + way.name;
			}
			steps.add(step(instructions, meters, points));
			total += meters;
			lastBearing = bearing(nodes.get(route.get(j - 1)), nodes.get(route.get(j)));
			i = j;
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "OK");
		answer.addProperty("durationSeconds", Math.round(total / speed));
		answer.add("steps", steps);
		return answer.toString();
	}

	private static JsonObject step(String instructions, double meters, JsonArray points) {
		JsonObject step = new JsonObject();
		step.addProperty("instructions", instructions);
		step.addProperty("distance", distanceString(meters));
		step.addProperty("distanceMeters", Math.round(meters));
		step.add("points", points);
		return step;
	}

	/** Miles with one decimal from 0.1 mi on, else feet in tens. */
	static String distanceString(double meters) {
		double miles = meters / 1609.344;
		if (miles >= 0.1) {
			return String.format(java.util.Locale.US, "%.1f mi", miles);
		}
		return Math.round(meters * 3.28084 / 10) * 10 + " ft";
	}

	private static String turn(double from, double to) {
		double change = ((to - from) % 360 + 540) % 360 - 180;
		if (change > 30) {
			return "Turn <b>right</b>";
		} else if (change < -30) {
			return "Turn <b>left</b>";
		}
		return "Continue";
	}

	private static String compass(double bearing) {
		return COMPASS[(int) Math.round(((bearing % 360) + 360) % 360 / 45) % 8];
	}

	private static JsonArray point(double[] latLon) {
		JsonArray point = new JsonArray();
		point.add(latLon[0]);
		point.add(latLon[1]);
		return point;
	}

	private static String status(String status) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		return answer.toString();
	}

	private static double[] parseLatLon(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(",");
		try {
			return parts.length == 2 ? new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double meters(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[0]);
		double lat2 = Math.toRadians(b[0]);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
	}

	/** Initial bearing from a to b, degrees clockwise from north. */
	private static double bearing(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[0]);
		double lat2 = Math.toRadians(b[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		return Math.toDegrees(Math.atan2(y, x));
	}
}

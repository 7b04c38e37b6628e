package standin.contests;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.dataservice.DataService;

/**
 * Stand-in for the contest scoring server (the app domain setting "scoringserverurl", here
 * "{dataservice}scoring"), which can't be had here. Contests and their scoring windows come from
 * stubs/dataservice/data/contests/contests.json ("ContestId", "Opens", "Closes", relative to
 * today); scores taken are kept in memory.
 *
 * - GET /scoring/{contestId}/status: {"acceptingScores":bool,"started":...,"ended":...,
 *   "lastScoreCaptured":...}; 404 for an unknown contest.
 * - GET /scoring/{contestId}/scores/{udid}/{score}: takes the score while the window is open
 *   ({"accepted":true}); 404 when the contest is unknown or closed or the score is no number.
 */
public class ScoringServer implements DataService.Handler {
	private static final Pattern STATUS = Pattern.compile("/scoring/(\\d+)/status");
	private static final Pattern SCORE = Pattern.compile("/scoring/(\\d+)/scores/([^/]+)/([^/]+)");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
	private static final List<String[]> scores = new ArrayList<String[]>();

	private final Map<Integer, long[]> windows = new LinkedHashMap<Integer, long[]>();
	private final Map<Integer, Long> lastScore = new LinkedHashMap<Integer, Long>();

	public ScoringServer() {
		for (JsonObject contest : DataFiles.rows(DataFiles.FOLDER, "contests")) {
			windows.put(contest.get("ContestId").getAsInt(), new long[] { DataFiles.millis(contest.get("Opens").getAsString()),
					DataFiles.millis(contest.get("Closes").getAsString()) });
		}
	}

	/** The scores taken by all instances so far: {contestId, udid, score}. */
	public static synchronized List<String[]> getScores() {
		return new ArrayList<String[]>(scores);
	}

	@Override
	public String prefix() {
		return "/scoring/";
	}

	@Override
	public String handle(String method, String path, String query, String body) {
		Matcher m = STATUS.matcher(path);
		if (m.matches()) {
			int contestId = Integer.parseInt(m.group(1));
			long[] window = windows.get(contestId);
			if (window == null) {
				return null;
			}
			JsonObject status = new JsonObject();
			status.addProperty("acceptingScores", isOpen(window));
			status.addProperty("started", format(window[0]));
			status.addProperty("ended", format(window[1]));
			status.addProperty("lastScoreCaptured", lastScore.containsKey(contestId) ? format(lastScore.get(contestId)) : null);
			return status.toString();
		}
		m = SCORE.matcher(path);
		if (m.matches()) {
			int contestId = Integer.parseInt(m.group(1));
			long[] window = windows.get(contestId);
			if (window == null || !isOpen(window) || !m.group(3).matches("-?\\d+(\\.\\d+)?")) {
				return null;
			}
			synchronized (ScoringServer.class) {
				scores.add(new String[] { m.group(1), m.group(2), m.group(3) });
			}
			lastScore.put(contestId, System.currentTimeMillis());
			return "{\"accepted\":true}";
		}
		return null;
	}

	private static boolean isOpen(long[] window) {
		long now = System.currentTimeMillis();
		return now >= window[0] && now < window[1];
	}

	private static String format(long millis) {
		return TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}
}

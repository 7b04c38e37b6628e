package standin.contests;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.dataservice.DataService;

/**
 * Stand-in for the answer side of the data service's survey service, which can't be had here. It
 * knows the surveys from the same rows the data service syncs (surveyquestions*.json and
 * surveyanswers*.json); sessions and responses are kept in memory.
 *
 * - GET /Survey.svc/surveys/submit/{surveyId}/start: a new session id (an integer); 404 for a
 *   survey without questions.
 * - GET /Survey.svc/surveys/submit/session/{sessionId}/{answerId}: records the answer; true, or
 *   404 when the session is unknown or the answer is not one of its survey's.
 */
public class SurveyService implements DataService.Handler {
	private static final Pattern START = Pattern.compile("/survey\\.svc/surveys/submit/(\\d+)/start");
	private static final Pattern RESPONSE = Pattern.compile("/survey\\.svc/surveys/submit/session/([^/]+)/(\\d+)");
	private static final List<int[]> responses = new ArrayList<int[]>();
	private static final AtomicInteger lastSession = new AtomicInteger();

	private final Map<Integer, Integer> surveyOfAnswer = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> surveyOfSession = new HashMap<Integer, Integer>();

	public SurveyService() {
		Map<Integer, Integer> surveyOfQuestion = new HashMap<Integer, Integer>();
		for (JsonObject question : DataFiles.rows(DataFiles.DATA, "surveyquestions")) {
			surveyOfQuestion.put(question.get("Id").getAsInt(), question.get("SurveyId").getAsInt());
		}
		for (JsonObject answer : DataFiles.rows(DataFiles.DATA, "surveyanswers")) {
			Integer survey = surveyOfQuestion.get(answer.get("SurveyQuestionId").getAsInt());
			if (survey != null) {
				surveyOfAnswer.put(answer.get("Id").getAsInt(), survey);
			}
		}
	}

	/** The responses taken by all instances so far: {sessionId, answerId}. */
	public static synchronized List<int[]> getResponses() {
		return new ArrayList<int[]>(responses);
	}

	@Override
	public String prefix() {
		return "/survey.svc/surveys/submit/";
	}

	@Override
	public synchronized String handle(String method, String path, String query, String body) {
		Matcher m = START.matcher(path);
		if (m.matches()) {
			int survey = Integer.parseInt(m.group(1));
			if (!surveyOfAnswer.containsValue(survey)) {
				return null;
			}
			int session = lastSession.incrementAndGet();
			surveyOfSession.put(session, survey);
			return Integer.toString(session);
		}
		m = RESPONSE.matcher(path);
		if (m.matches() && m.group(1).matches("\\d+")) {
			int session = Integer.parseInt(m.group(1));
			int answer = Integer.parseInt(m.group(2));
			Integer survey = surveyOfSession.get(session);
			if (survey == null || !survey.equals(surveyOfAnswer.get(answer))) {
				return null;
			}
			synchronized (SurveyService.class) {
				responses.add(new int[] { session, answer });
			}
			return "true";
		}
		return null;
	}
}

/*
 * Answers the visitor survey through its screens and checks the answers the survey service
 * received for the last session. One test answers all three questions in order; the other uses
 * Back to answer the first question again.
 */
package com.zenvevia.amp.lib.survey;

import android.app.Activity;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.score.ItemScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.contests.SurveyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
	private static final int VISITOR_SURVEY = 5001;
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void aVisitorAnswersTheQuestionsInTurnAndEachAnswerIsSentInOneSession() throws Exception {
		Activity survey = host.open(VISITOR_SURVEY);

		assertTrue(survey instanceof SurveyActivity);
		assertTrue(host.describe(), host.getVisibleTexts().containsAll(List.of("Question 1 of 3", "How did you hear about the zoo?", "Friends or family", "Radio or TV", "Online")));
		host.tap("Online");
		assertTrue(host.describe(), host.getVisibleTexts().containsAll(List.of("Question 2 of 3", "How would you rate your visit today?", "Excellent", "Good", "Fair")));
		host.tap("Good");
		// The answer to the third question, which ends the survey.
		host.tap("Yes");
		assertTrue(host.describe(), host.getVisibleTexts().contains("Thank you for taking our survey!"));
		assertEquals(List.of(5003, 5005, 5007), answersSent(3));
	}

	@Test
	public void backIsOfferedPastTheFirstQuestionAndAsksThePreviousQuestionAgain() throws Exception {
		host.open(VISITOR_SURVEY);
		assertTrue(ItemScreens.menuTitles(host).isEmpty());
		host.tap("Friends or family");

		assertEquals(List.of("Back"), ItemScreens.menuTitles(host));
		ItemScreens.tapMenu(host, "Back");
		assertTrue(host.describe(), host.getVisibleTexts().containsAll(List.of("Question 1 of 3", "How did you hear about the zoo?")));
		host.tap("Online");
		assertTrue(host.describe(), host.getVisibleTexts().contains("Question 2 of 3"));
		// Both answers to the first question were sent, in the order given; going back does not
		// withdraw the earlier one.
		assertEquals(List.of(5001, 5003), answersSent(2));
	}

	/** The answers sent in the last session, once there are that many. */
	private List<Integer> answersSent(int expected) throws InterruptedException {
		// Polls every 50 ms, at most 100 times (about 5 seconds), until the last session has the
		// expected number of answers. If time runs out it returns what it has, so the assertion
		// shows the shortfall.
		List<Integer> answers = new ArrayList<Integer>();
		for (int i = 0; i < 100 && answers.size() < expected; i++) {
			Thread.sleep(50);
			answers.clear();
			List<int[]> responses = SurveyService.getResponses();
			for (int[] response : responses) {
				// A response's first value marks its session, and only responses that share the
				// latest one count. With an empty list the loop body never runs, so the read of
				// the last element is not reached.
				if (response[0] == responses.get(responses.size() - 1)[0]) {
					answers.add(response[1]);
				}
			}
		}
		return answers;
	}
}

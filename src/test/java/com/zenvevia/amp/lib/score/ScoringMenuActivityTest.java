/*
 * Walks the scoring contests end to end. A visitor registers and submits a guess, a closed contest
 * refuses scoring, and out-of-range or too-precise guesses are held back. A contest page also
 * opens the same flow. setUp grants phone-state access and a fixed device id before the app
 * starts, and notes how many scores the server holds. newScores returns only later ones, and
 * waitFor polls until submissions arrive.
 */
package com.zenvevia.amp.lib.score;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.contests.ScoringServer;
import standin.contests.UserDataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScoringMenuActivityTest {
	/**
	 * The submitted score and the registration are expected to carry this device id.
	 */
	private static final String DEVICE_ID = "353918050000001";
	private static final int GUESS_THE_WEIGHT = 5002, SPRING_PHOTO_CONTEST = 5006;
	@Rule
	public AppProcess host = AppProcess.notStarted();
	/**
	 * Marks where this test's scores begin in the server's list.
	 */
	private int scoresBefore;

	@Before
	public void setUp() throws Exception {
		// Both the permission and the device id are set before host.start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		scoresBefore = ScoringServer.getScores().size();
		host.start();
	}

	@Test
	public void aVisitorRegistersAndSubmitsAGuessToTheOpenContest() throws Exception {
		Activity menu = host.open(GUESS_THE_WEIGHT);
		assertTrue(menu instanceof ScoringMenuActivity);
		assertTrue(host.describe(), host.getVisibleTexts().containsAll(List.of("Enter Your Guess", "Meet Rosie")));

		host.tap("Enter Your Guess");
		assertTrue(host.describe(), host.getVisibleTexts().contains("Tell us who you are so we can reach you if you win."));
		((EditText) host.getDialog().findViewById(R.id.name)).setText("Pat Keeper");
		((EditText) host.getDialog().findViewById(R.id.email)).setText("pat@zoofans.example");
		// Register leads on to the scorecard.
		Activity scorecard = host.tap("Register");

		assertTrue(host.describe(), scorecard instanceof ScorecardActivity);
		assertTrue(host.describe(), host.getVisibleTexts().contains("How many pounds does Rosie weigh?"));
		((EditText) scorecard.findViewById(R.id.score_text)).setText("6200.5");
		host.tap("Submit");
		assertTrue(host.describe(), host.getVisibleTexts().contains("Your score of 6200.5 has been submitted. Thank you!"));
		host.tap("OK");
		// OK on the confirmation finishes the scorecard.
		assertTrue(scorecard.isFinishing());
		// Waits until both the score and the registration have reached their services.
		AppProcess.waitFor(() -> newScores().size() > 0 && !UserDataService.getRegistrations().isEmpty());
		// A score is stored as contest id, device id and the score as text.
		assertEquals(List.of("5002", DEVICE_ID, "6200.5"), Arrays.asList(newScores().get(0)));
		List<String[]> registrations = UserDataService.getRegistrations();
		// Fields 1 to 3 of the latest registration are the device id, name and email.
		assertEquals(List.of(DEVICE_ID, "Pat Keeper", "pat@zoofans.example"), Arrays.asList(registrations.get(registrations.size() - 1)).subList(1, 4));
	}

	@Test
	public void aClosedContestAnswersThatScoringIsUnavailable() throws Exception {
		host.open(SPRING_PHOTO_CONTEST);
		host.tap("Enter Your Score");

		assertTrue(host.describe(), host.getVisibleTexts().containsAll(List.of("Scoring Unavailable", "Scores are not being accepted right now. Please try again later.")));
		assertTrue(host.getActivity() instanceof ScoringMenuActivity);
	}

	@Test
	public void aGuessOutsideTheRangeOrFinerThanThePrecisionIsNotTaken() throws Exception {
		host.open(GUESS_THE_WEIGHT);
		host.tap("Enter Your Guess");
		// Not Now skips registering but still opens the scorecard.
		Activity scorecard = host.tap("Not Now");
		EditText score = (EditText) scorecard.findViewById(R.id.score_text);

		// 900 is accepted while typing and refused only on Submit, by the range check.
		type(score, "900");
		host.tap("Submit");
		assertTrue(host.describe(), host.getVisibleTexts().contains("Please enter a score from 1000 to 15000."));
		host.tap("OK");
		score.setText("");
		type(score, "6200.55");
		// The second decimal digit is refused as it is typed, leaving one place.
		assertEquals("6200.5", score.getText().toString());
		// Neither attempt reached the server.
		assertTrue(newScores().isEmpty());
	}

	@Test
	public void theContestsPageCarriesTheContestToItsScoreButton() throws Exception {
		host.open(GUESS_THE_WEIGHT);
		Activity page = host.tap("Meet Rosie");
		assertTrue(host.describe(), page instanceof ScoringPageActivity);
		host.tap("Enter Your Guess");
		Activity scorecard = host.tap("Not Now");
		type((EditText) scorecard.findViewById(R.id.score_text), "7100");
		host.tap("Submit");
		AppProcess.waitFor(() -> newScores().size() > 0);
		// A whole-number guess is stored as 7100.0.
		assertEquals(List.of("5002", DEVICE_ID, "7100.0"), Arrays.asList(newScores().get(0)));
	}

	/**
	 * Appends one character at a time to the Editable, so the field's input filters run on each,
	 * as when typing.
	 */
	private static void type(EditText field, String text) {
		for (char c : text.toCharArray()) {
			field.getText().append(c);
		}
	}

	/**
	 * The returned subList is a view onto the server's list, starting where this test began.
	 */
	private List<String[]> newScores() {
		List<String[]> scores = ScoringServer.getScores();
		return scores.subList(scoresBefore, scores.size());
	}
}

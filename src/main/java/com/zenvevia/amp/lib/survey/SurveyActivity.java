/*
 * Runs a survey one question at a time. Questions and their ranked answers are read from the local
 * database when the activity is created. Each tap on an answer checks it, sends it to the server
 * and flips to the next question with a two-half 3D rotation. Two question layouts take turns by
 * index parity: loadQuestion fills the hidden one, applyRotation turns the container edge-on, and
 * SwapViews then shows the filled layout and turns it back. The transitioning flag drops taps from
 * the moment one is handled until the second half starts or the thank-you message appears.
 */
package com.zenvevia.amp.lib.survey;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.Rotate3dAnimation;
import com.zenvevia.amp.lib.base.AMPListActivity;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class SurveyActivity extends AMPListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Position in surveyQuestions of the current question; even values live in questionLayout1 and
	 * odd values in questionLayout2.
	 */
	private int questionIndex;
	
	/**
	 * Container turned by both halves of each rotation; its current size gives the rotation
	 * centre.
	 */
	private ViewGroup flipper;
	private LinearLayout questionLayout1;
	private LinearLayout questionLayout2;

	/**
	 * Questions in Rank order, each holding its answers, loaded once in onCreate; the checkmark
	 * state of tapped answers is written back here.
	 */
	ArrayList<SurveyQuestion> surveyQuestions;

	@Inject
	MenuAdapter adapter;

	@Inject
	private HostProvider hostProvider;

	/**
	 * Stays null until startSession stores the server's reply.
	 */
	private Integer sessionId;
	private int surveyId;
	
	/**
	 * Set on a handled tap and cleared once SwapViews starts the second half, or once the
	 * thank-you message is shown; taps while it is set are ignored.
	 */
	private boolean transitioning;
	
    @Override
    public boolean onSearchRequested() {
    	AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
    	return false;
    }
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    }

    public void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("Name"));
		questionIndex = 0;
		surveyQuestions = new ArrayList<SurveyQuestion>();
		// Picks the survey to load; 0 when the intent carries no Id extra.
		surveyId = getIntent().getIntExtra("Id", 0);
		surveyQuestions = getSurveyQuestions(surveyId);
		transitioning = false;

		setContentView(R.layout.survey);

		this.flipper = (ViewGroup) findViewById(R.id.flipper);
		this.questionLayout1 = (LinearLayout) findViewById(R.id.question_layout_1);
		this.questionLayout2 = (LinearLayout) findViewById(R.id.question_layout_2);
		FrameLayout surveyLayout = (FrameLayout)findViewById(R.id.frame);
		surveyLayout.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));

		// The session has to exist before any answer is submitted, since submitResponse puts
		// sessionId into its URL. Requests run off the UI thread, in order, on the serial executor.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() { public void run() { startSession(); } });
		// Direction 0 shows question 0 in layout 1 without moving the index.
		loadQuestion(0);
		
		// Both lists report clicks to this activity, so onItemClick always works on questionIndex,
		// not on which list was tapped.
		ListView lv1 = ((ListView) this.questionLayout1.findViewById(android.R.id.list));
		lv1.setDividerHeight(0);
		lv1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv1.setOnItemClickListener(this);
		
		ListView lv2 = ((ListView) this.questionLayout2.findViewById(android.R.id.list));
		lv2.setDividerHeight(0);
		lv2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv2.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView l, final View v, final int position, long id) {
		if (transitioning == false) {
			transitioning = true;
			
			SurveyQuestion question = surveyQuestions.get(questionIndex);
			List<Item> answers = question.getAnswers();
			
			// Only the tapped answer gets the checked drawable and every other answer is reset, so
			// a question revisited with Back shows at most one check.
			for (int i = 0; i < answers.size(); i++) {
				SurveyAnswer a = (SurveyAnswer)answers.get(i);
				if (i == position) {
					a.setCheckmarkDrawable(R.drawable.com_butt_checkbox_on);
				}
				else {
					a.setCheckmarkDrawable(R.drawable.com_butt_checkbox_off);
				}
				answers.set(i, a);
			}
	
			final SurveyAnswer answer = (SurveyAnswer)answers.get(position);
			answers.set(position, answer);
			question.setAnswers(answers);
			surveyQuestions.set(questionIndex, question);
			
			// The tapped row's image is changed directly so the check shows at once, before the
			// adapter redraws.
			ImageView imageView = (ImageView) v.findViewById(R.id.image);
			imageView.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.com_butt_checkbox_on));
	
			// Copied into a final local so the runnable can use it; the request is queued behind
			// startSession on the same serial executor.
			final int answerId = answer.getId();
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() { public void run() { submitResponse(answerId); } });
			
			// With 3 questions, taps at index 0 and 1 flip forward, and a tap at index 2 shows the
			// thank-you message instead.
			if (questionIndex < surveyQuestions.size() - 1) {
				// Fills the hidden layout first, so its content is ready when SwapViews makes it
				// visible at the midpoint of the rotation.
				loadQuestion(1);
				// The list position is passed as the direction; SwapViews only tests for -1, and
				// positions are never negative, so this always turns forward.
				applyRotation(position, 0, 90);
			} 
			else {
				TextView tv = (TextView) this.findViewById(R.id.thank_you_message);
				tv.setVisibility(LinearLayout.VISIBLE);
				((LinearLayout) this.findViewById(R.id.question_layout_1)).setVisibility(LinearLayout.GONE);
				((LinearLayout) this.findViewById(R.id.question_layout_2)).setVisibility(LinearLayout.GONE);
				// No rotation runs in this branch, so the flag has to be cleared here.
				transitioning = false;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;

		// Back appears only past the first question; returning false shows no menu.
		if (this.questionIndex != 0) {
			result = true;
			menu.add(Menu.NONE, 2, Menu.NONE, "Back").setIcon(android.R.drawable.ic_media_previous);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case 2: // Back
			result = true;
			if (questionIndex > 0) {
				loadQuestion(-1);
				// Direction -1 makes the first half turn to -90 and the second half come in from
				// +90.
				applyRotation(-1, 0, -90);
			}
			break;
		}

		return result;
	}

	protected void startSession() {
		String url = this.hostProvider.getDataServiceUrl() + "Survey.svc/surveys/submit/" + surveyId + "/start";
		// Blocking network call, which is why onCreate runs it on the executor and not on the UI
		// thread.
		Integer sessionId = new HttpAmpService(url).getInteger();
		this.sessionId = sessionId;
	}

	protected void submitResponse(int answerId) {
		String url = this.hostProvider.getDataServiceUrl() + "Survey.svc/surveys/submit/session/" + sessionId + "/" + answerId;
		if (new HttpAmpService(url).get() != null) {
			System.out.println("Successfully answered survey question");
		} else {
			System.out.println("Failed to answer survey question");
		}
	}

	public void loadQuestion(int direction) {
		System.out.println("loadQuestion: " + direction);
		// The index moves before anything reads it, so the parity test below picks the layout for
		// the new question.
		questionIndex += direction;
		// The menu offers Back only past the first question, so it is built again.
		invalidateOptionsMenu();
		// With no questions stored, this get throws on the first call from onCreate.
		SurveyQuestion question = surveyQuestions.get(questionIndex);
		
		// Index 1 of 4 questions gives "Question 2 of 4".
		String progressLabelText = "Question " + (questionIndex+1) + " of " + this.surveyQuestions.size();
		String questionText = question.getText();
		List<Item> answers = question.getAnswers();
		// One injected adapter is reinitialised for every question, so any list still attached to
		// it also shows the new answers.
		adapter.init(this, answers, MenuAdapter.MenuType.SURVEY, surveyId);

		if (questionIndex % 2 == 0) {
			TextView progressLabel = (TextView) this.findViewById(R.id.progress_label_1);
			progressLabel.setText(progressLabelText);
			TextView questionTitle = (TextView) this.findViewById(R.id.title_1);
			questionTitle.setText(questionText);
			ListView listView = (ListView) this.questionLayout1.findViewById(android.R.id.list);
			listView.setAdapter(adapter);
		} else {
			TextView progressLabel = (TextView) this.findViewById(R.id.progress_label_2);
			progressLabel.setText(progressLabelText);
			TextView questionTitle = (TextView) this.findViewById(R.id.title_2);
			questionTitle.setText(questionText);
			ListView listView = (ListView) this.questionLayout2.findViewById(android.R.id.list);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * First half of a flip: the container turns from start to end over 500 ms, speeding up, and
	 * DisplayNextView runs the swap when it ends.
	 */
	private void applyRotation(int position, float start, float end) {
		// Find the center of the container
		final float centerX = flipper.getWidth() / 2.0f;
		final float centerY = flipper.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter.
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(500);
		// Keeps the container edge-on, and so blank, until SwapViews starts the second half.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));

		flipper.startAnimation(rotation);
	}

	/**
	 * Runs one query for the questions and one answer query per question, all while holding the
	 * database lock; the finally block releases the lock even when a query throws, and the
	 * exception then reaches the caller.
	 */
	private ArrayList<SurveyQuestion> getSurveyQuestions(int rootId) {
		DatabaseService mainDb = Factory.getMainDatabase();

		ArrayList<SurveyQuestion> questions = null;

		try {
			mainDb.lock();

			// rootId is an int, so the concatenation adds only digits to the SQL.
			String sql = "SELECT _id, Text from SurveyQuestion WHERE SurveyId=" + rootId + " ORDER BY Rank";
			Cursor cursor = mainDb.rawQuery(sql);

			questions = new ArrayList<SurveyQuestion>();

			while (cursor.moveToNext()) {
				SurveyQuestion question = new SurveyQuestion();
				int surveyQuestionId = cursor.getInt(cursor.getColumnIndex("_id"));
				question.setId(surveyQuestionId);
				question.setText(cursor.getString(cursor.getColumnIndex("Text")));

				List<Item> answers = new ArrayList<Item>();

				sql = "SELECT _id, Text from SurveyAnswer WHERE SurveyQuestionId=" + surveyQuestionId + " ORDER BY Rank";
				Cursor secondCursor = mainDb.rawQuery(sql);

				while (secondCursor.moveToNext()) {
					SurveyAnswer answer = new SurveyAnswer();
					answer.setId(secondCursor.getInt(secondCursor.getColumnIndex("_id")));
					answer.setName(secondCursor.getString(secondCursor.getColumnIndex("Text")));
					answer.setItemType("SurveyAnswer");
					// Every answer starts unchecked; onItemClick changes this when the answer is
					// tapped.
					answer.setCheckmarkDrawable(R.drawable.com_butt_checkbox_off);
					answers.add(answer);
				}

				secondCursor.close();
				question.setAnswers(answers);
				questions.add(question);
			}

			cursor.close();
		} finally {
			mainDb.unlock();
		}
		return questions;
	}

	/**
	 * This class listens for the end of the first half of the animation.
	 * It then posts a new action that effectively swaps the views when the container
	 * is rotated 90 degrees and thus invisible.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mDirection;

        private DisplayNextView(int direction) {
            mDirection = direction;
        }

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting runs the swap after this animation callback returns, not inside it.
			flipper.post(new SwapViews(mDirection));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * This class is responsible for swapping the views and start the second
	 * half of the animation.
	 */
	private final class SwapViews implements Runnable {
		private final int mDirection;

        public SwapViews(int direction) {
            mDirection = direction;
        }
		
		public void run() {
			final float centerX = flipper.getWidth() / 2.0f;
			final float centerY = flipper.getHeight() / 2.0f;
			// loadQuestion has already moved questionIndex, so this shows the layout it just
			// filled and hides the other one.
			if (questionIndex % 2 == 0) {
				questionLayout2.setVisibility(View.GONE);
				questionLayout1.setVisibility(View.VISIBLE);
				questionLayout1.requestFocus();
			} else {
				questionLayout1.setVisibility(View.GONE);
				questionLayout2.setVisibility(View.VISIBLE);
				questionLayout2.requestFocus();
			}

			Rotate3dAnimation rotation;
			// The second half starts from the edge opposite where the first half stopped (forward:
			// 0 to 90, then -90 to 0; Back: 0 to -90, then 90 to 0), so the turn keeps one
			// direction.
			if (this.mDirection == -1) {
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			} else {
				rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);				
			}

			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			flipper.startAnimation(rotation);
			// Cleared when the second half starts, not when it ends, so taps are taken again while
			// it is still turning.
			transitioning = false;
		}
	}
}

/*
 * Shows the score entry form for one contest, using settings from the fragment's arguments. The
 * score field is limited to the decimal places given by "scoringprecision". onCreateView builds
 * the views, and onActivityCreated creates the ScoringManager that the submit click later uses to
 * check and send a score. A valid score is confirmed in an alert whose OK button finishes the
 * activity. An invalid one brings an alert that names the allowed range. As the manager's
 * delegate, the fragment also supplies the contest info text.
 */
package com.zenvevia.amp.lib.score;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.util.DecimalDigitsInputFilter;

import java.text.DecimalFormat;

public class ScorecardFragment extends AmpFragment implements ScoringManager.ScoreSubmitDelegate {
	private static final String TAG = "ScorecardFragment";
	
	private ScoringManager manager;
	
	private String minScore;
	private String maxScore;
	
	private int contestId;
	private int maxDecimals;
	
	/**
	 * With precision 2, 3.14159 is shown as "3.14"; with precision 0 it is shown as "3".
	 */
	private DecimalFormat format = new DecimalFormat("#");//fraction digits are set from the scoring precision
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		final View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.scorecard);

		rootId = getArguments().getInt("contestid");
		final EditText scoreText = (EditText) view.findViewById(R.id.score_text);
		maxDecimals = getDecimals();
		format.setMaximumFractionDigits(maxDecimals);
		
		
		scoreText.setFilters(new InputFilter[] {new DecimalDigitsInputFilter (maxDecimals)});
		// When precision is zero or less, the input type becomes a plain number, so the keyboard
		// has no decimal point.
		if(maxDecimals <= 0) {
			scoreText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		setupBackground(view,"scorecardbackgroundimage","scorecardbackgroundcolor");
		
		setupPrompt(view);
		
		setupSubmitButton(view);
		
		
		return view;
	}
	
	/**
	 * A missing, blank or non-integer value gives 0. "2" gives 2, and " 2 " also gives 0, because
	 * only the blank check trims and parseInt throws on the spaces.
	 */
	private int getDecimals() {
		int precision = 0;
		try {
			String precisionString = getArguments().getString("scoringprecision");
			Log.d(TAG, "precisionStrign:" + precisionString);
			if(precisionString != null && precisionString.trim().length() > 0) {
				precision = Integer.parseInt(precisionString);
			}
		} catch(NumberFormatException nfe) {
		}
		Log.d(TAG,"precision:" + precision);
		return precision;
	}
	
	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		minScore = getArguments().getString("scorecardrangemin");
		maxScore = getArguments().getString("scorecardrangemax");
		contestId = getArguments().getInt("contestid");
		Log.d(TAG, "contest Id is " + contestId);
		// The manager is created here, not in onCreateView, and the submit click depends on it
		// already being set.
		manager = new ScoringManager(this, contestId, minScore, maxScore);
	}
	
	private void setupPrompt(View view) {

		String prompt = getArguments().getString("scorecardprompt");
		TextView promptView = (TextView) view.findViewById(R.id.score_prompt);
		setTextColor(promptView);
		if(prompt!=null && prompt.trim().length() > 0) {
			promptView.setText(prompt);
		}
	}
	
	private void setupSubmitButton(final View view) {
		Button button = (Button) view.findViewById(R.id.submit_button);
		setupButtonColors(button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText scoreText = (EditText) view.findViewById(R.id.score_text);
				String scoreString = scoreText.getText().toString();
				// The string is parsed only after the manager accepts it. The confirmation appears
				// at once, without waiting for scoreSubmitted.
				if (manager.validateScore(scoreString)) {
					double score = Double.parseDouble(scoreString);
					manager.submitScore(score);
					showSubmittedAlert(score);
				} else {
					showInvalidScoreAlert();
				}
							
			}
		});
	}
	
	public void showSubmittedAlert(double score) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = String.format(getString(R.string.score_submitted_message), format.format(score));
		builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Closing the activity after OK returns the user to the screen that opened the
				// scorecard.
				getActivity().finish();
				
			}});
        builder.show();
	}
	
	/**
	 * A null or unparseable minimum shows as "0". A parseable one is returned untrimmed, so " 5"
	 * stays " 5".
	 */
	private String displayMinScore() {
		if(minScore == null) {
			return "0";
		}
		try {
			Double.parseDouble(minScore.trim());
			return minScore;
		} catch(NumberFormatException nfe) {
			return "0";
		}
	}
	
	public void showInvalidScoreAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String message = null;
		//only show the max score in the invalid message if there is one
		if(manager.restrictMax()) {
			message = String.format(getString(R.string.invalid_score_message), displayMinScore(), maxScore);
        } else {
        	message = getString(R.string.invalid_score_no_max_message);
        }
		builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}});
        builder.show();
	}

	@Override
	public void scoreSubmitted(boolean success) {
	}

	/**
	 * Like populateScoreExtras, this falls back from "contestinfo" to "Content" and may return
	 * null when both are missing.
	 */
	@Override
	public String getInfoContent() {
		Log.d(TAG, "get Info content");
		String info = getArguments().getString("contestinfo");
    	if(info == null) {
    		info = getArguments().getString("Content");
    	}
    	Log.d(TAG, "info is " + info);
		return info;

	}

}

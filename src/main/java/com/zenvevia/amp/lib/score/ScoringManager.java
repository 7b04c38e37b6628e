/*
 * Parses a contest's score bounds, checks entered scores against them, and sends a score to a
 * scoring server off the main thread. The constructor turns the min and max strings into doubles
 * with fallbacks, and validateScore and restrictMax read those bounds. submitScore starts a
 * SubmitScoreTask whose doInBackground calls sendScore. sendScore holds the main database lock
 * while it reads the server URL setting, appends the contest id, device id and score as path
 * segments, and issues the request.
 */
package com.zenvevia.amp.lib.score;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;

public class ScoringManager
{
	private static final String TAG = "ScoringManager";
	
	public static String[] scoreExtras =
	{
		"scorecardbuttonimage",
		"scorecardprompt",
		"scorecardrangemin",
		"scorecardrangemax",
		"scorecardbuttontext",
		"scorecardbuttonpressedimage",
		"scorecardbuttontextcolor",
		"scorecardbuttontextpressedcolor",
		"scoringprecision",
		"scorecardbackgroundimage",
		"scorecardbackgroundcolor",
		"displayscorecarduserdataprompt",
		"userdataprompttext"
	};
	
	private ScoreSubmitDelegate delegate;
	private int contestId;
	private double minScore;
	/**
	 * A value of zero or less, including the -1 fallback, means no upper limit; minScore falls
	 * back to 0, so negative scores are then rejected.
	 */
	private double maxScore;
	
	public interface ScoreSubmitDelegate
	{
		public abstract void scoreSubmitted(boolean successful);
	}
	
	public ScoringManager(ScoreSubmitDelegate theDelegate, int contestId, String minScore, String maxScore)
	{
		this.delegate = theDelegate;
		this.contestId = contestId;
		
		setMinScore(minScore);
		setMaxScore(maxScore);
	}
	
	/**
	 * Null, blank or unparsable text falls back to 0; for example "2.5" gives 2.5 and "abc" gives
	 * 0.
	 */
	private void setMinScore(String minScore)
	{
		if (minScore == null || minScore.trim().length() == 0)
		{
			this.minScore = 0;
		}
		else
		{
			try
			{
				this.minScore = Double.parseDouble(minScore);
			}
			catch (NumberFormatException e)
			{
				this.minScore = 0;
			}
		}
	}
	
	/**
	 * Null, blank or unparsable text falls back to -1, which validateScore and restrictMax treat
	 * as unbounded.
	 */
	private void setMaxScore(String maxScore)
	{
		if (maxScore == null || maxScore.trim().length() == 0)
		{
			this.maxScore = -1;
		}
		else
		{
			try
			{
				this.maxScore = Double.parseDouble(maxScore);
			}
			catch (NumberFormatException e)
			{
				this.maxScore = -1;
			}
		}
	}
	
	/**
	 * Returns at once, and the caller gets no result from the background send.
	 */
	public void submitScore(double score)
	{
		final SubmitScoreTask task = new SubmitScoreTask();
		task.execute(score);
	}
	
	private class SubmitScoreTask extends AsyncTask<Double, Void, Void>
	{
		protected Void doInBackground(Double... params)
		{
			sendScore(params[0]);
			
			return null;
		}
	}
	
	// runs on the background thread
	private void sendScore(double score)
	{
		DatabaseService main = Factory.getMainDatabase();
		
		try
		{
			// The lock is held across the setting read and the request, and the finally block
			// releases it even if either throws.
			main.lock();
			
			String scoringUrl = main.getAppDomainSetting("scoringserverurl");
			if (scoringUrl != null && scoringUrl.trim().length() > 0)
			{
				TelephonyManager tManager = (TelephonyManager)LibraryApplication.context.getSystemService(Context.TELEPHONY_SERVICE); 
				String udid = tManager.getDeviceId();
				
				// With contest 7 and score 42 this appends "/7/scores/", the device id and
				// "/42.0", since a double prints with a decimal part.
				scoringUrl += "/" + contestId + "/scores/" + udid + "/" + score;
				
				Log.d(TAG, "scoring url is " + scoringUrl);
				
				HttpAmpService scoringService = new HttpAmpService(scoringUrl);
				scoringService.sendRequestOnly(4);
			}
			else
			{
				Log.d(TAG, "not a valid scoring url: " + scoringUrl);
			}
		}
		finally
		{
			main.unlock();
		}
	}
	
	public boolean validateScore(String theScore)
	{
		boolean validScore = false;
		
		try
		{
			double score = Double.parseDouble(theScore);
			
			Log.d(TAG, "score is " + score + " minScore:" + minScore + " maxScore:" + maxScore);
			
			// Example with min 0 and max 100: "50" passes, while "-1" and "150" fail; with max -1,
			// "150" passes. Text that does not parse returns false.
			if (!(score < minScore)
				&& !(score > maxScore && maxScore > 0)) // a max of zero or less means there is no upper limit
			{
				validScore = true;
			}
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return validScore;
	}
	
	/**
	 * True only when a maximum above zero was given.
	 */
	public boolean restrictMax() { return maxScore > 0; }
}

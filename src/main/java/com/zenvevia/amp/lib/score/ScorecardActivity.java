package com.zenvevia.amp.lib.score;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a ScorecardFragment, where a score is entered and submitted for the contest named by the
 * "contestid" extra.
 */
public class ScorecardActivity extends AmpFragmentActivity
{
	private static final String TAG = "ScorecardActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, new ScorecardFragment());
	}
}

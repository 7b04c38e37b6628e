package com.zenvevia.amp.lib.score;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a ScoringPageFragment, a page with the contest's score button ("IsInfo" hides it).
 */
public class ScoringPageActivity extends AmpFragmentActivity
{
	private static final String TAG = "ScoringPageActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, new ScoringPageFragment());
	}
}

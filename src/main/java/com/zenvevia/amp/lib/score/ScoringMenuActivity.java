package com.zenvevia.amp.lib.score;

import android.os.Bundle;

import com.zenvevia.amp.lib.menu.AbstractMenuActivity;

/**
 * Hosts a ScoringMenuFragment, the menu of a scoring contest with its score button. Inside it the
 * navigation turns page and menu children into their scoring variants.
 */
public class ScoringMenuActivity extends AbstractMenuActivity
{
	private static final String TAG = "ScoringMenuActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, new ScoringMenuFragment());
	}
}

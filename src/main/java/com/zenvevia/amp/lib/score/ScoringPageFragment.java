/*
 * Shows a scoring page with the scoring_page layout; when the arguments carry IsInfo true the
 * score button is hidden, otherwise the injected ScoreButtonManager sets it up. Info text comes
 * from the "contestinfo" argument, falling back to "Content".
 */
package com.zenvevia.amp.lib.score;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.PageFragment;
import com.google.inject.Inject;

public class ScoringPageFragment extends PageFragment
{
	private static final String TAG = "ScoringPageFragment";
	@Inject private ScoreButtonManager scoreButtonManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState)
	{
		Log.d(TAG, "oncreateView");
		final View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.scoring_page);
		
		setScoreButtonGraphics(view);
		
		return view;
	}
	
	private void setScoreButtonGraphics(View view)
	{
		// A missing IsInfo argument counts as false, so the button is set up.
		if (getArguments().getBoolean("IsInfo", false))
		{
			final View button = view.findViewById(R.id.score_button);
			button.setVisibility(View.GONE);
		}
		else
		{
			scoreButtonManager.setupGraphics(view, this);
		}
	}
	
	@Override
	public String getInfoContent()
	{
		Log.d(TAG, "get Info content");
		String info = getArguments().getString("contestinfo");
		if (info == null)
		{
			info = getArguments().getString("Content");
		}
		Log.d(TAG, "info is " + info);
		
		return info;
	}
}

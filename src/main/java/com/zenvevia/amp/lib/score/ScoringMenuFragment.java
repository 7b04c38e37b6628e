/*
 * Shows a contest's menu screen with the scoring_menu layout and hands the inflated view to the
 * injected ScoreButtonManager to set up the score button. Once the activity exists, it records
 * rootId as the "contestid" extra of the host activity's intent when none is set. Info text is
 * read from the fragment arguments, preferring "contestinfo" over "Content". When that text is
 * non-blank and the action bar is enabled, an Info action is added, and choosing it opens
 * ScoringPageActivity with that text and the IsInfo flag set.
 */
package com.zenvevia.amp.lib.score;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.menu.MenuFragment;
import com.google.inject.Inject;

public class ScoringMenuFragment extends MenuFragment
{
	private static final String TAG = "ScoringMenuFragment";
	
	@Inject private ScoreButtonManager scoreButtonManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) 
	{
		Log.d(TAG, "oncreateView");
		final View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.scoring_menu);
		
		setScoreButtonGraphics(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// getIntExtra returns 0 when the extra is missing, so a nonzero contest id already on the
		// intent is kept and 0 counts as unset.
		if (getActivity().getIntent().getIntExtra("contestid", 0) == 0)
		{
			Log.d(TAG, "setting contest id:" + rootId);
			getActivity().getIntent().putExtra("contestid", rootId);
		}
	}
	
	@Override
	public String getInfoContent()
	{
		String info = getArguments().getString("contestinfo");
		if (info == null)
		{
			info = getArguments().getString("Content");
		}
		
		return info;
	}
	
	private void setScoreButtonGraphics(View view)
	{
		scoreButtonManager.setupGraphics(view, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		boolean showActionBar = getResources().getBoolean(R.bool.use_action_bar);
		String infoContent = getInfoContent();
		// Whitespace-only text counts as no info, so no Info action is added.
		boolean hasInfoContent = infoContent != null && infoContent.trim().length() > 0;
		
		if (hasInfoContent && showActionBar)
		{
			MenuItem item = menu.add(0, INFO_ID, 0, "Info");
			item.setIcon(R.drawable.action_about);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.d(TAG, "onOptionsItemSelected");
		final int id = item.getItemId();
		
		if (id == INFO_ID)
		{
			Log.d(TAG, "info pressed");
			showInfoContent();
		}
		
		// Returns true for every item, including any that are not the Info action.
		return true;
	}
	
	private void showInfoContent()
	{
		Intent intent = new Intent().setClass(getActivity(), ScoringPageActivity.class);
		intent.putExtra("Content", getInfoContent());
		intent.putExtra("Name", "Scoring Info");
		intent.putExtra("ItemType", "Page");
		intent.putExtra("IsInfo", true);
		
		startActivity(intent);
	}
}

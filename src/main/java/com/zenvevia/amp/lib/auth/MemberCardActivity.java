package com.zenvevia.amp.lib.auth;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a MemberCardFragment: the member card of the logged-in user. The intent's extras
 * (e.g. "memberyeartext") become the fragment's arguments.
 */
public class MemberCardActivity extends AmpFragmentActivity
{
	private static final String TAG = "MemberCardActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, new MemberCardFragment());
	}
}

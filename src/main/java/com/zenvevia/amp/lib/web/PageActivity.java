package com.zenvevia.amp.lib.web;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a PageFragment, which shows the page named by the intent extras (Content, Name,
 * ItemType, Id).
 */
public class PageActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new PageFragment());
	}
}

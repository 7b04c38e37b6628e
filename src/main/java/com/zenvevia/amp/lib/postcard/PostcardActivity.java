package com.zenvevia.amp.lib.postcard;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a PostcardFragment. The extras "frameurl", "allowEmail" and "allowFacebook" become its
 * arguments.
 */
public class PostcardActivity extends AmpFragmentActivity {
	private static final String TAG = "PostcardActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new PostcardFragment());
	}
}

/*
 * Abstract activity base for menu screens, adding only a log tag.
 */
package com.zenvevia.amp.lib.menu;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public abstract class AbstractMenuActivity extends AmpFragmentActivity {
	private final String TAG = "AbstractMenuActivity";
}

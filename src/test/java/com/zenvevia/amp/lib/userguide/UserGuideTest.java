package com.zenvevia.amp.lib.userguide;

import android.app.Activity;
import android.webkit.WebView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserGuideTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void withoutAGuideItemOfTheMapTheBuiltInGuideIsShown() throws Exception {
		Activity home = host.getActivity();

		home.startActivity(UserGuideManager.getUserGuideIntent(home));
		Activity guide = host.follow();

		assertTrue(guide instanceof UserGuideActivity);
		assertEquals("User Guide", guide.getTitle().toString());
		String html = shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h3>Using the map</h3>"));
	}
}

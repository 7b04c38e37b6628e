package com.zenvevia.amp.lib.userguide;

import android.app.Activity;
import android.webkit.WebView;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.NewProcess;
import com.zenvevia.amp.lib.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserGuideTest {
	@Rule
	public NewProcess newProcess = new NewProcess();
	private AppHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void withoutAGuideItemOfTheMapTheBuiltInGuideIsShown() throws Exception {
		host = new AppHost(RuntimeEnvironment.getApplication());
		host.startDataService();
		Activity home = host.launch();
		host.tap("Accept");

		home.startActivity(UserGuideManager.getUserGuideIntent(home));
		Activity guide = host.follow();

		assertTrue(guide instanceof UserGuideActivity);
		assertEquals("User Guide", guide.getTitle().toString());
		String html = shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h3>Using the map</h3>"));
	}
}

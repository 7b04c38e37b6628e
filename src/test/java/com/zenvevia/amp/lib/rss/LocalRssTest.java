/*
 * Drives a local RSS feed across three screens. The feed's menu lists its article titles, and
 * tapping one opens the article activity. Its WebView gets the article's HTML, and its Read Full
 * Article button opens a UrlActivity. The activity each tap returns is checked before the next
 * step.
 */
package com.zenvevia.amp.lib.rss;

import android.app.Activity;
import android.webkit.WebView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.UrlActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalRssTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void theFeedIsListedAndAnArticleOpensWithItsFullArticleLink() throws Exception {
		Activity list = host.open(1007);

		assertTrue(list instanceof LocalRssMenuActivity);
		assertEquals("Zoo News", list.getTitle().toString());
		List<String> texts = host.getVisibleTexts();
		assertTrue(texts.toString(), texts.contains("Red panda cubs born") && texts.contains("New lion habitat opens"));

		Activity article = host.tap("Red panda cubs born");
		assertTrue(article instanceof LocalRssActivity);
		assertTrue(host.getVisibleTexts().contains("Red panda cubs born"));
		// Robolectric's WebView shadow keeps the last loadDataWithBaseURL call, so its data field
		// holds the HTML the article screen rendered.
		String html = shadowOf((WebView) article.findViewById(R.id.rss_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>Two red panda cubs were born this spring.</p>"));

		Activity web = host.tap("Read Full Article");
		assertTrue(web instanceof UrlActivity);
		// The full-article link is built from host.base rather than written out, so the assertion
		// follows wherever the host serves its files.
		assertEquals(host.base + "web/red-panda-cubs.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}

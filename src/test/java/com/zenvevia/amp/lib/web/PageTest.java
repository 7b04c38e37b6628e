/*
 * Exercises the item pages of a Robolectric-run app through the AppProcess rule. Each test opens
 * an item by id and checks the page's WebView content, which share, tour and form bars are
 * visible, and where links, menu entries and action-bar entries lead. host.follow() and host.tap()
 * hand back the activity started next, so a test can walk from screen to screen. host.base
 * prefixes every address served to the app, and the form test reads what was posted back from that
 * same base.
 */
package com.zenvevia.amp.lib.web;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.schedule.EventManager;
import com.zenvevia.amp.lib.video.VideoViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
	@Rule
	public AppProcess host = new AppProcess();

	/**
	 * Returns the HTML passed to the page's last loadDataWithBaseURL call, meaning HTML the app
	 * built itself, as opposed to a URL it loaded.
	 */
	private static String html(Activity page) {
		return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void aPageIsShownInTheZoosStylesheetAndSharedByEmailUnderItsName() {
		Activity page = host.open(1011);

		assertTrue(page instanceof PageActivity);
		String html = html(page);
		// The page's HTML is passed as the assertion message, so a failure prints the whole page.
		assertTrue(html, html.contains("<p>Gorillas live in family troops led by a silverback.</p>"));
		// the stylesheet named by DefaultStyleSheet, downloaded and put in the page
		assertTrue(html, html.contains(".defaultFont { font-size: 13px;"));

		page.findViewById(R.id.email_button).performClick();
		// The share button starts an ACTION_SEND intent, taken here as the next started activity.
		// Its subject is the item's name and its text carries the page body.
		Intent email = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Gorilla", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Gorillas live in family troops"));
	}

	@Test
	public void aPageWithoutShareOrTourSettingsShowsNeitherBarAndOffersItsMap() {
		Activity page = host.open(21);

		// Item 21 has no share, tour or form settings, so all three bars must be GONE, not merely
		// INVISIBLE.
		assertEquals(View.GONE, page.findViewById(R.id.email_layout).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.tour_layout).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.form_layout).getVisibility());
		// the lion's location lies on a map: the action bar offers it
		host.getScreen().findViewById(2).performClick();
		Intent map = shadowOf(page).getNextStartedActivity();
		assertEquals(50, map.getIntExtra("LandmarkId", 0));
		assertTrue(LocationInfoManager.isMap(map.getIntExtra("Id", 0)));
	}

	@Test
	public void aPageNamingTheLicenceAgreementShowsIt() {
		Activity page = host.open(1017);

		assertEquals("Terms of Use", page.getTitle().toString());
		assertTrue(html(page).contains("END USER LICENSE AGREEMENT"));
	}

	@Test
	public void linksInAPageOpenTheItemOrWebPageTheyName() {
		Activity page = host.open(21);
		WebView webview = (WebView) page.findViewById(R.id.webview);

		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "pbn:/22");
		assertEquals("Polar Bear", host.follow().getTitle().toString());
		// row 8 of ItemSubItem puts Red Panda under Animals
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "internal://8/");
		assertEquals("Red Panda", host.follow().getTitle().toString());
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, host.base + "web/about.html");
		Activity web = host.follow();
		assertTrue(web instanceof UrlActivity);
		// A web link opened from the lion page gets the title "Info - " followed by that page's
		// name.
		assertEquals("Info - African Lion", web.getTitle().toString());
	}

	@Test
	public void aFormItemAsksItsQuestionAndPostsTheAnswerToItsAction() throws Exception {
		Activity form = host.open(1014);

		assertEquals("How was your visit?", ((TextView) form.findViewById(R.id.form_question)).getText().toString());
		// A form item hides the WebView and shows only the question and an input.
		assertEquals(View.GONE, form.findViewById(R.id.webview).getVisibility());
		((EditText) form.findViewById(R.id.form_input)).setText("Loved the gorillas");
		host.tap("Submit");

		assertTrue(host.getVisibleTexts().contains("Thank you, your response has been sent."));
		// Reads back from the served address the JSON array of answers posted to the form's
		// action. The one submission appears as a single object whose key is comment.
		try (InputStream in = new URL(host.base + "web/forms/feedback").openStream()) {
			assertEquals("[{\"comment\":\"Loved the gorillas\"}]", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		host.tap("OK");
		// Dismissing the thank-you dialog with OK must also finish the form activity.
		assertTrue(form.isFinishing());
	}

	@Test
	public void aTourPageOffersItsVideoAndAudio() {
		Activity page = host.open(1010);

		assertEquals(View.VISIBLE, page.findViewById(R.id.tour_layout).getVisibility());
		Activity video = host.tap("Video");

		assertTrue(video instanceof VideoViewActivity);
		// The video URL is resolved against host.base and passed in the "VideoUrl" extra.
		assertEquals(host.base + "web/keeper-talk.mp4", video.getIntent().getStringExtra("VideoUrl"));
		assertEquals("Keeper Talk", video.getTitle().toString());
	}

	@Test
	public void aWebLinkIsShownAndCanBeBookmarkedAndOpenedFromTheBookmarks() {
		Activity web = host.open(1005);

		assertTrue(web instanceof UrlActivity);
		assertEquals("Zoo Website", web.getTitle().toString());
		assertEquals(host.base + "web/about.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		// Menu item 201 toggles the bookmark: here it adds one, and the later click on the
		// reopened page removes it.
		assertTrue(shadowOf(web).clickMenuItem(201));

		List<Item> bookmarks = ItemManager.getBookmarks();
		assertEquals(1, bookmarks.size());
		assertEquals(host.base + "web/about.html", ((Bookmark) bookmarks.get(0)).getUrl());

		// a My Schedule that lists the bookmarks (its Content is "Url") shows it, and a tap opens it,
		// whatever events My Schedule holds
		new EventManager(web).updateMySchedule(3, true);
		Item myLinks = ItemManager.getItemForId(2007);
		myLinks.setContent("Url");
		// Position 0 and the changed item start the list screen, which host.follow() picks up. The
		// bookmark row is then tapped by its URL text.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(web, 0, myLinks);
		host.follow();
		Activity opened = host.tap(host.base + "web/about.html");
		assertTrue(opened instanceof UrlActivity);
		assertEquals(host.base + "web/about.html", shadowOf((WebView) opened.findViewById(R.id.webview)).getLastLoadedUrl());

		assertTrue(shadowOf(opened).clickMenuItem(201));
		assertTrue(ItemManager.getBookmarks().isEmpty());

		// bookmarked again, then deleted in the list: its row goes at once
		assertTrue(shadowOf(opened).clickMenuItem(201));
		host.back();
		((View) AppProcess.findText(host.getScreen(), host.base + "web/about.html").getParent().getParent()).findViewById(R.id.nextarrow).performClick();
		// Lets the deletion finish before both the bookmark store and the visible list are
		// checked.
		host.settle();
		assertTrue(ItemManager.getBookmarks().isEmpty());
		assertFalse(host.getVisibleTexts().contains(host.base + "web/about.html"));
	}

	@Test
	public void cachedImagesAreNamedWithoutTheQueryOfTheirAddress() {
		// A cached image name must be "i", then lowercase letters or digits, then ".png". Two
		// addresses that differ only in their query (w=300 and w=600) still get different names,
		// and an address without a query keeps ".png" too.
		String name = AbstractWebviewManager.getMD5ImagePath("http://cdn.example.org/images/lion.png?w=300");
		assertTrue(name, name.matches("i[0-9a-z]+\\.png"));
		assertFalse(name.equals(AbstractWebviewManager.getMD5ImagePath("http://cdn.example.org/images/lion.png?w=600")));
		assertTrue(AbstractWebviewManager.getMD5ImagePath("http://cdn.example.org/images/lion.png").endsWith(".png"));
	}
}

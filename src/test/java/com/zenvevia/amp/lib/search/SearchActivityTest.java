/*
 * Drives the search screen as a user would: it types a term into the search box, taps Search and
 * reads the texts on screen. It checks a match by name or content first, then a match by keyword,
 * and last taps a result to check that it opens as a page with that title.
 */
package com.zenvevia.amp.lib.search;

import android.app.Activity;
import android.widget.EditText;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void theTypedTextFindsPagesByNameContentOrKeywordAndATapOpensOne() throws Exception {
		Activity search = host.open(1008);
		assertTrue(search instanceof SearchActivity);

		((EditText) search.findViewById(R.id.search_text)).setText("panda");
		host.tap("Search");
		List<String> texts = host.getVisibleTexts();
		// by name (the page and the event), and by content
		assertTrue(texts.toString(), texts.contains("Red Panda") && texts.contains("Keeper Talk: Red Pandas"));
		// Only pages that match the term are listed, so other animal pages stay out.
		assertFalse(texts.contains("Polar Bear"));

		((EditText) search.findViewById(R.id.search_text)).setText("mammals");
		host.tap("Search");
		texts = host.getVisibleTexts();
		// by keyword; the Mammals keyword group is no page
		assertTrue(texts.toString(), texts.contains("African Lion") && texts.contains("Polar Bear") && texts.contains("Red Panda"));
		// The group's own name stays out of the results, even though its keyword is what matched.
		assertFalse(texts.contains("Mammals"));

		// tap returns the screen the tap leads to, which must be the tapped page.
		Activity page = host.tap("Polar Bear");
		assertTrue(page instanceof PageActivity);
		assertEquals("Polar Bear", page.getTitle().toString());
	}
}

package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.Dialog;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * notStarted leaves each test to choose how the data service is reached.
     */
    @Rule
    public AppProcess host = AppProcess.notStarted();

    @Test
    public void firstLaunchSyncsTheSeedAndShowsTheRootItemsAsTabs() throws Exception {
        host.startDataService();
        // launch, unlike start, does not tap Accept; the home is checked as launch returns it.
        Activity home = host.launch();

        assertTrue(home instanceof MainActivity);
        List<String> rootItems = new ArrayList<String>();
        for (Item item : ItemManager.getRootItems()) {
            rootItems.add(item.getName());
        }
        assertEquals(Arrays.asList("Welcome", "Animals", "Events", "Visit"), rootItems);
        ActionBar bar = ((SherlockFragmentActivity) home).getSupportActionBar();
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.add(bar.getTabAt(i).getText().toString());
        }
        // One tab per root item, with labels in the root items' order.
        assertEquals(rootItems, tabs);
    }

    @Test
    public void withTheDataServiceDownTheAppStartsOnItsLocalDatabaseWithTheStartupAlert() throws Exception {
        // Nothing normally listens on port 1 of the loopback address, so the app's requests to the
        // service fail.
        host.pointDataServiceAt("http://127.0.0.1:1/");
        host.launch();

        assertTrue(host.getActivity() instanceof LoadingActivity);
        Dialog alert = host.getDialog();
        assertNotNull(alert);
        // The expected title is read from the app's current connection mode rather than written in
        // the test.
        assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().contains(Factory.getConnectionMode().getStartupMessageTitle().toString()));
    }
}

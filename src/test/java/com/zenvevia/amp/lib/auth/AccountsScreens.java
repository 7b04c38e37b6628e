package com.zenvevia.amp.lib.auth;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.SeedWith;

import org.robolectric.RuntimeEnvironment;

/** Starts the app on the data service stand-in and goes to the accounts items at the end of Visit. */
public class AccountsScreens {

	/** The app started, its licence accepted, on the Visit tab scrolled to its last rows. */
	public static AppHost startOnVisit() throws Exception {
		AppHost host = new AppHost(RuntimeEnvironment.getApplication());
		host.startDataService();
		host.launch();
		host.tap("Accept");
		host.tap("Visit");
		SeedWith.settle(host);
		scrollToEnd(host);
		return host;
	}

	/** Scrolls the lists on the screen to their last rows. */
	public static void scrollToEnd(AppHost host) {
		scrollToEnd(host.getActivity().getWindow().getDecorView());
		host.follow();
	}

	/** The Members menu. */
	public static AppHost startOnMembers() throws Exception {
		AppHost host = startOnVisit();
		host.tap("Members");
		return host;
	}

	private static void scrollToEnd(View view) {
		if (view instanceof ListView && view.isShown()) {
			ListView list = (ListView) view;
			list.setSelection(list.getCount() - 1);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				scrollToEnd(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

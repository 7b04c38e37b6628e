package com.zenvevia.amp.lib.auth;

import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.AppProcess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Goes to the accounts items at the end of Visit, and runs the services the app starts. */
public class AccountsScreens {

	/** The Visit tab scrolled to its last rows. */
	public static void toVisitEnd(AppProcess host) {
		host.openTab("Visit");
		scrollToEnd(host);
	}

	/** The Members menu. */
	public static void toMembers(AppProcess host) {
		toVisitEnd(host);
		host.tap("Members");
	}

	/** Scrolls the lists on the screen to their last rows. */
	public static void scrollToEnd(AppHost host) {
		scrollToEnd(host.getActivity().getWindow().getDecorView());
		host.follow();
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

	/** Runs the service of the class that the app started last, as the system would. */
	public static <T extends Service> ServiceController<T> runStartedService(Class<T> cls) {
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (started != null && (started.getComponent() == null || !started.getComponent().getClassName().equals(cls.getName())));
		assertNotNull(started);
		return Robolectric.buildService(cls, started).create().startCommand(0, 1);
	}
}

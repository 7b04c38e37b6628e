package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.Factory;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Opens and works the tour screens as a user does. */
class ToursTestSupport {
	/** Opens the item as a tap on its row in a menu does. */
	static Activity open(AppHost host, int itemId) {
		Activity from = host.getActivity();
		Intent intent = Factory.getNavigationManager().getIntentForItem(from, itemId);
		from.startActivity(intent);
		return host.follow();
	}

	/** The activity the screen started last, without following it. */
	static Intent nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent != null ? intent : shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	static View rowOf(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new IllegalArgumentException("no row " + text + " in " + texts(list));
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}

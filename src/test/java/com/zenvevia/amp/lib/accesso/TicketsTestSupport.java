package com.zenvevia.amp.lib.accesso;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.tickets.AccessoRequest;
import com.zenvevia.amp.lib.tickets.AccessoTicketServices;
import com.zenvevia.amp.lib.tickets.BarCodeServices;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app on the stand-ins for the ticket tests and works its ticket screens. */
public class TicketsTestSupport {
	public static final int BUY_TICKETS_ITEM = 41;
	public static final int PAST_ORDERS_ITEM = 6000;

	/**
	 * A new process also has none of the ticket classes' cached settings (the service URLs on
	 * this test's port, the merchant id) nor a cart. Then the app starts on the stand-ins and
	 * its licence agreement is accepted.
	 */
	public static AppHost start() throws Exception {
		set(AccessoTicketServices.class, "accessoWebServiceUrlString", null);
		set(BarCodeServices.class, "barCodeServiceUrlString", null);
		set(AccessoRequest.class, "merchantID", -1);
		set(ShoppingCartService.class, "cart", null);
		AppHost host = new AppHost(RuntimeEnvironment.getApplication());
		host.startDataService();
		host.launch();
		host.tap("Accept");
		return host;
	}

	private static void set(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Opens a menu item the way a tap on it does, through the navigation manager. */
	public static Activity open(AppHost host, int itemId) {
		Factory.getNavigationManager().handleItemClickAndLoadActivity(host.getActivity(), 0, ItemManager.getItemForId(itemId));
		return host.follow();
	}

	/** Chooses a quantity on the list row whose name ends with the text. */
	public static void choose(AppHost host, int listId, String rowName, int quantity) {
		ListView list = (ListView) host.getActivity().findViewById(listId);
		for (int first = 0; first < list.getCount(); first++) {
			list.setSelection(first);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				TextView name = (TextView) row.findViewById(R.id.ticketName);
				if (name == null) {
					name = (TextView) row.findViewById(R.id.itemName);
				}
				if (name != null && name.getText().toString().endsWith(rowName)) {
					((Spinner) row.findViewById(R.id.ticketQty)).setSelection(quantity);
					host.follow();
					return;
				}
			}
		}
		throw new IllegalArgumentException("no row " + rowName + " on " + host.describe());
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The messages of the alerts shown so far, oldest first. */
	public static List<String> alerts() {
		List<String> messages = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null) {
				messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
			}
		}
		return messages;
	}
}

/*
 * Lets the user change ticket quantities or remove products from the shopping cart, and shows the
 * retail subtotal. Each list row gets a quantity spinner and a remove button bound to its
 * CartProduct, and both write the change to ShoppingCartService. When a line leaves the cart, the
 * cart field and the adapter's menuItems are both replaced with a fresh copy of the service cart,
 * and calculateSubtotal then recomputes from the cart field.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.flurry.android.FlurryAgent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class EditCartActivity extends ListActivity {
	private final static String TAG = "EditCartActivity";
	/**
	 * Copy of the service cart's values, shared with the adapter as menuItems; after a removal
	 * both references are pointed at the same new list.
	 */
	private ArrayList<CartProduct> cart;
	private double retailTotal;

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this,
				getResources().getString(R.string.flurry_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String activityName = "Edit Cart";

		setTitle(activityName);

		cart = new ArrayList<CartProduct>(ShoppingCartService.getCart()
				.values());
		setListAdapter(new MenuAdapter(this, cart));

		setContentView(R.layout.edit_cart);
		LinearLayout backgroundLayout = (LinearLayout) this
				.findViewById(R.id.linearlayout);
		backgroundLayout.setBackgroundResource(AppDomain.getResID(
				getApplicationContext(), "background", "drawable"));

		if (!ConnectivityService.networkAvailable()) {
			backgroundLayout.setVisibility(View.GONE); // set to gone if we're
														// going to show the
														// dialog

			if (savedInstanceState == null) {
				AlertService
						.presentAlert(
								this,
								this.getResources()
										.getText(R.string.no_network_connection),
								activityName
										+ " "
										+ this.getResources()
												.getText(
														R.string.activity_requires_network_connection));
			}

		} else {
			// Runs only when online; offline the subtotal is never computed.
			calculateSubtotal();
		}
	}

	/**
	 * Sums retail amount times quantity over the cart field, e.g. quantities 2 and 1 at 10.00 and
	 * 5.00 give 25.00, and writes the result in the device's currency format. It needs
	 * setContentView to have run first so the TextView can be found.
	 */
	public void calculateSubtotal() {
		Iterator<CartProduct> iter = cart.iterator();
		retailTotal = 0;
		while (iter.hasNext()) { // calculate totals
			CartProduct prod = iter.next();
			retailTotal += (prod.getProduct().getRetailAmount() * prod
					.getQuantity());
		}

		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		TextView retailTV = (TextView) findViewById(R.id.editcartSubtotal);
		retailTV.setText(formatter.format(retailTotal));
	}

	private void showLoadingDialog(String message) {
	}

	private class MenuAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList menuItems;

		private Context ctx;

		public MenuAdapter(Context context, ArrayList products) {
			mInflater = LayoutInflater.from(context);
			menuItems = products;
			ctx = context;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// this is being used to reference the # of the selection in the
			// list
			final CartProduct row = (CartProduct) menuItems.get(position);

			// note this is not called in order of items being rendered
			// i.e. position 6 could be the 2nd one displayed in the list
			Log.d(TAG, row.toString());

			row.getProduct().getId();

			// A new row view is inflated on every call and convertView is not reused, so each row
			// gets fresh listeners bound to its own CartProduct.
			convertView = mInflater.inflate(R.layout.cell_edit_item, null);

			ProductViewHolder holder = new ProductViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.itemName);
			holder.quantity = (Spinner) convertView.findViewById(R.id.ticketQty);
			convertView.setTag(holder);

			holder.name.setText(row.getProduct().getName());
			Button deleteBtn = (Button) convertView
					.findViewById(R.id.itemRemoveBtn);
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "clicked Delete button");
					ShoppingCartService.removeFromCart(row.getProduct());
					// Rebuilds from the service so that the list no longer holds the removed
					// product; menuItems must point at the same new list before
					// notifyDataSetChanged redraws the rows.
					cart = new ArrayList<CartProduct>(ShoppingCartService
							.getCart().values());
					menuItems = cart;
					calculateSubtotal();
					notifyDataSetChanged();
				}
			});

			final Spinner s = (Spinner) convertView.findViewById(R.id.ticketQty);
			ArrayAdapter adapter = ArrayAdapter.createFromResource(ctx,
					R.array.quantity_array, android.R.layout.simple_spinner_item);

			Log.d(TAG, "adapter is " + adapter.toString());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter);
			Log.d(TAG, "Ticket Quanity is " + row.getQuantity()
					+ "; spinner count is " + s.getCount());
			// Uses the quantity as the spinner position, so the shown value matches only when the
			// entry at position n reads n. A quantity at or beyond the spinner's item count falls
			// back to position 0: with 10 entries, quantity 3 selects position 3 and quantity 12
			// selects position 0.
			if (row != null && row.getQuantity() < s.getCount()) {
				Log.d(TAG, "Row not null and setting quantity");
				s.setSelection(row.getQuantity());
			} else
				s.setSelection(0);
			s.invalidate();
			s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					// The selected entry's text becomes the new quantity, so every quantity_array
					// entry must be decimal integer text or parseInt throws NumberFormatException.
					int qty = Integer.parseInt(parent.getItemAtPosition(pos)
							.toString());

					ShoppingCartService.changeCartProductQty(row, qty);
					// 0 took the line out of the cart: drop its row too, as Remove does
					if (qty == 0) {
						cart = new ArrayList<CartProduct>(ShoppingCartService
								.getCart().values());
						menuItems = cart;
						notifyDataSetChanged();
					}

					// Runs after every selection, not only removals, so the subtotal follows each
					// quantity edit.
					calculateSubtotal();

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// do nothing
				}

			});

			return convertView;
		}

		class ProductViewHolder {
			TextView name;
			Spinner quantity;
		}

	}
}

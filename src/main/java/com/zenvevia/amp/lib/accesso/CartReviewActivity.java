/*
 * Shows the shopping cart as a list with totals and itemized fees priced by the ticket service,
 * and sends the user on to editing, checkout or an info screen. onCreate and onResume each copy
 * ShoppingCartService's cart into the cart field, bind it to the inner MenuAdapter and call
 * checkCart. checkCart stores the service's totals in fields, writes them into the layout's
 * TextViews, then calls setupFees to splice fee rows into the totals table. On a first launch
 * checkCart runs twice, from onCreate and then onResume, and the Edit and Checkout buttons read
 * whichever cart list was stored last.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.tickets.AmpTicketsException;
import com.zenvevia.amp.lib.tickets.CheckCartResponse;
import com.flurry.android.FlurryAgent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CartReviewActivity extends ListActivity {
	private final static String TAG = "CartReviewActivity";
	/**
	 * Snapshot of the service cart's values, replaced on every onCreate and onResume; adding to or
	 * removing from this list does not change ShoppingCartService.
	 */
	private ArrayList<CartProduct> cart;
	private double retailTotal;
	private double taxTotal;
	private double feeTotal;
	private double processingFee;
	private double totalPrice;
	/**
	 * Fee breakdown from the last non-empty check-cart response; an empty response leaves it as it
	 * was, so setupFees relies on retailTotal being 0 to skip it.
	 */
	private List<CheckCartResponse.Fee> fees;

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
	public void onResume() { // rebuild the list and totals when we come back
		super.onResume();

		// Re-reads the cart so that edits made in EditCartActivity show on return; a new adapter
		// is set rather than updating the old one's list.
		cart = new ArrayList<CartProduct>(ShoppingCartService.getCart()
				.values());
		setListAdapter(new MenuAdapter(this, cart));
		((MenuAdapter) this.getListAdapter()).notifyDataSetChanged();
		// Re-queries the service each time the screen comes back, so totals follow quantity
		// changes and removals.
		checkCart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String activityName = "Cart Review";

		setTitle(activityName);

		cart = new ArrayList<CartProduct>(ShoppingCartService.getCart()
				.values());
		setListAdapter(new MenuAdapter(this, cart));
		setContentView(R.layout.cart_review);
		// Must follow setContentView, because checkCart and setupFees look up their TextViews and
		// table by id in this layout.
		checkCart();
		LinearLayout backgroundLayout = (LinearLayout) this
				.findViewById(R.id.linearlayout);
		backgroundLayout.setBackgroundResource(AppDomain.getResID(
				getApplicationContext(), "background", "drawable"));

		// Offline, the whole layout is hidden and the button listeners are never attached; the
		// alert appears only on a fresh start, not when the activity is recreated from saved
		// state.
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
			Button editCartBtn = (Button) this.findViewById(R.id.editBtn);
			editCartBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "clicked Edit Cart button");
					// An empty cart shows the empty-cart dialog instead of opening the editor; the
					// checkout handler below uses the same guard.
					if (cart.size() > 0) {
						Intent nextIntent = new Intent().setClass(
								CartReviewActivity.this,
								EditCartActivity.class);
						startActivity(nextIntent);
					} else {
						Log.i(TAG, "no items in cart");
						showEmptyCartDialog();
					}
				}
			});

			Button toDestinationBtn = (Button) this
					.findViewById(R.id.checkoutBtn);
			toDestinationBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.d(TAG, "clicked Checkout button");
					if (cart.size() > 0) {
						Intent nextIntent = new Intent().setClass(
								CartReviewActivity.this,
								CheckoutActivity.class);
						startActivity(nextIntent);
					} else {
						Log.i(TAG, "no items in cart");
						showEmptyCartDialog();
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single "Info" item with id 0; onOptionsItemSelected opens the info screen for any
		// item without checking its id.
		menu.add(0, (int) 0, Menu.NONE, "Info").setIcon(
				android.R.drawable.ic_menu_help);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent nextIntent = new Intent().setClass(this,
				ShoppingCartInfoActivity.class);
		startActivity(nextIntent);
		return true;
	}

	private void showEmptyCartDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String alertMessage = getString(R.string.cart_empty_message);
		builder.setTitle(alertMessage);
		builder.setNeutralButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void checkCart() {
		// check cart via services to display totals
		// this sets up the totals in the UI
		try {
			// A null response or one with no tickets zeroes all five totals. The subtotal view
			// shows the payment due, the total view shows the response's sub total, and the
			// processing-fee view shows the cart adjustment total; feeTotal is stored but not
			// displayed. Any AmpTicketsException closes the activity.
			CheckCartResponse checkCartResponse = ShoppingCartService
					.checkCart(getApplicationContext());
			if (checkCartResponse == null
					|| checkCartResponse.getTickets().size() == 0) {
				retailTotal = 0;
				taxTotal = 0;
				feeTotal = 0;
				processingFee = 0;
				totalPrice = 0;
			} else {
				retailTotal = checkCartResponse.getPaymentDue();
				taxTotal = checkCartResponse.getTaxTotal();
				feeTotal = checkCartResponse.getFeeTotal();
				processingFee = checkCartResponse.getCartAdjustmentTotal();
				totalPrice = checkCartResponse.getSubTotal();
				fees = checkCartResponse.getFees();
			}

			// Formats with the device's default locale, e.g. 12.5 shows as $12.50 in a US locale.
			NumberFormat formatter = NumberFormat.getCurrencyInstance();
			TextView retailTV = (TextView) findViewById(R.id.cartSubTotal);
			retailTV.setText(formatter.format(retailTotal));

			TextView taxTV = (TextView) findViewById(R.id.cartTax);
			taxTV.setText(formatter.format(taxTotal));

			TextView procFeeTV = (TextView) findViewById(R.id.cartProcFee);
			procFeeTV.setText(formatter.format(processingFee));

			TextView totalPriceTV = (TextView) findViewById(R.id.cartTotal);
			totalPriceTV.setText(formatter.format(totalPrice));

			setupFees();
		} catch (AmpTicketsException e) {
			finish();
			e.printStackTrace();
		}
	}

	/**
	 * NOTE: To add a fee to the review cart screen, a blank TableRow with an id
	 * of "cartFeePlaceholder" must be added to the XML layout to indicate where
	 * to place the inserted fees. This placeholder will not be removed from the
	 * view.
	 */
	private void setupFees() {
		// Rebuilds the fee rows of the totals table: one row per non-zero fee goes in right after
		// the placeholder row, and the rows that followed the placeholder are moved down after the
		// new fees in their original order.
		TableLayout itemizedTotalLayout = (TableLayout) findViewById(R.id.cartItemizedTotalTable);
		View currentFeeRow;

		// Remove any old fees from the table
		while ((currentFeeRow = itemizedTotalLayout.findViewWithTag("fee")) != null) {

			// Repeats until findViewWithTag finds no view tagged "fee"; this runs before
			// tableLength is measured, so the count excludes those rows.
			itemizedTotalLayout.removeView(currentFeeRow);
		}

		/*
		 * Check if there are any items in the shopping cart or any fees. If
		 * not, no fees need to be added.
		 */
		if (retailTotal == 0 || fees == null || fees.size() <= 0)
			return;

		/*
		 * Loop through each view in the table to find the placeholder row. Any
		 * fees will be added starting there.
		 */
		final int tableLength = itemizedTotalLayout.getChildCount();
		// Starts as the index just after the placeholder row, then advances by one for each fee
		// row inserted.
		int placeholder = 0;
		boolean foundPlaceholder = false;

		for (int j = 0; j < tableLength; j++) {
			if (itemizedTotalLayout.getChildAt(j).getId() == R.id.cartFeePlaceholder) {

				placeholder = j + 1; // The row we want to put it is after the
										// placeholder
				foundPlaceholder = true;
				break;
			}
		}

		NumberFormat formatter = NumberFormat.getCurrencyInstance();

		if (!foundPlaceholder) {

			Log.e(TAG,
					"Fees placeholder not found in view. Unable to show fees.");
			return;
		}

		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<TableRow> removedRows = new ArrayList<TableRow>();

		// Loop through each fee and add a row for it in the table
		for (int i = 0; i < fees.size(); i++) {
			// Only add fees that are set to non-zero values
			if (fees.get(i).getAmount().doubleValue() != 0.0) {
				// The row is inflated inside a TableLayout wrapper and detached with
				// removeAllViews, because a view that still has a parent cannot be added to
				// another ViewGroup (addView throws IllegalStateException).
				TableLayout feeRowLayout = (TableLayout) vi.inflate(
						R.layout.cart_review_fee_row, null);
				TableRow feeRow = (TableRow) feeRowLayout.getChildAt(0);
				feeRowLayout.removeAllViews();

				TextView label = (TextView) feeRow
						.findViewById(R.id.cartFeeLabel);
				label.setText(fees.get(i).getName() + ":");

				TextView amount = (TextView) feeRow
						.findViewById(R.id.cartFeeAmount);
				amount.setText(formatter.format(fees.get(i).getAmount()));

				/*
				 * If the table is already populated with fees, remove them so
				 * the current one can be added in the correct order
				 */
				if (placeholder < tableLength) {

					// Before each insert, the row now sitting at placeholder is taken out and
					// saved, so rows that followed the placeholder collect in removedRows in their
					// original order.
					removedRows.add((TableRow) itemizedTotalLayout
							.getChildAt(placeholder));
					itemizedTotalLayout.removeViewAt(placeholder);
					Log.d(TAG, "Removed existing row; "
							+ itemizedTotalLayout.getChildCount()
							+ " rows now in table");
				}

				itemizedTotalLayout.addView(feeRow, placeholder);
				Log.d(TAG, "Added fee row; "
						+ itemizedTotalLayout.getChildCount()
						+ " rows now in table");
				placeholder++;
			}
		}

		// Counts the rows after the placeholder that the loop did not take out. Example: children
		// subtotal, tax, placeholder, processing fee, total give tableLength 5 and placeholder 3;
		// one non-zero fee saves processing fee, goes in at 3 and leaves placeholder at 4, so
		// numRemoved is 1 and total is saved too.
		int numRemoved = tableLength - placeholder;

		while (numRemoved > 0) {
			removedRows
					.add((TableRow) itemizedTotalLayout.getChildAt(placeholder));
			itemizedTotalLayout.removeViewAt(placeholder);
			numRemoved--;
		}

		// Re-adds the saved rows after the last fee; in the example, processing fee goes to index
		// 4 and total to 5.
		for (int i = 0; i < removedRows.size(); i++) {
			itemizedTotalLayout.addView(removedRows.get(i), placeholder);
			placeholder++;
		}
	}

	/**
	 * Computes totals locally from each product's retail amount, tax and city fee times quantity
	 * rather than from the service, and writes them to the same four TextViews as checkCart;
	 * processingFee stays 0. Example: quantity 2 at 10.00 plus quantity 1 at 5.00 gives
	 * retailTotal 25.00.
	 */
	private void calculateTotals() {
		Iterator<CartProduct> iter = cart.iterator();
		retailTotal = 0;
		taxTotal = 0;
		feeTotal = 0;
		processingFee = 0;
		totalPrice = 0;
		while (iter.hasNext()) { // calculate totals
			CartProduct prod = iter.next();
			retailTotal += (prod.getProduct().getRetailAmount() * prod
					.getQuantity());
			taxTotal += (prod.getProduct().getTax() * prod.getQuantity());
			feeTotal += (prod.getProduct().getCityFee() * prod.getQuantity());
			totalPrice += retailTotal + taxTotal + feeTotal;
		}

		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		TextView retailTV = (TextView) findViewById(R.id.cartSubTotal);
		retailTV.setText(formatter.format(retailTotal));

		TextView taxTV = (TextView) findViewById(R.id.cartTax);
		taxTV.setText(formatter.format(taxTotal));

		TextView procFeeTV = (TextView) findViewById(R.id.cartProcFee);
		procFeeTV.setText(formatter.format(processingFee));

		TextView totalPriceTV = (TextView) findViewById(R.id.cartTotal);
		totalPriceTV.setText(formatter.format(totalPrice));
	}

	private void showLoadingDialog(String message) {
	}

	/**
	 * List adapter over the cart snapshot; getItem returns the position itself rather than the
	 * product, so callers must index the list.
	 */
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

			Log.d(TAG, row.toString());

			row.getProduct().getId();

			ProductViewHolder holder;

			// check to see if the view is null, if it's not ,recycle it
			if (convertView == null) {
				// Inflated only when the list has no view to recycle; the holder kept in the
				// view's tag spares repeated findViewById calls on reuse.
				convertView = mInflater.inflate(R.layout.cell_cart_item, null);

				holder = new ProductViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.itemName);
				holder.price = (TextView) convertView
						.findViewById(R.id.itemPrice);
				holder.quantity = (TextView) convertView
						.findViewById(R.id.itemQty);

				convertView.setTag(holder);
			} else {
				holder = (ProductViewHolder) convertView.getTag();
			}

			holder.name.setText(row.getProduct().getName());

			NumberFormat formatter = NumberFormat.getCurrencyInstance();
			// Shows the unit retail amount, not the amount multiplied by quantity.
			holder.price.setText(formatter.format(row.getProduct()
					.getRetailAmount()));

			holder.quantity.setText(String.valueOf(row.getQuantity()));

			return convertView;
		}

		class ProductViewHolder {
			TextView name;
			TextView price;
			TextView quantity;
		}
	}
}

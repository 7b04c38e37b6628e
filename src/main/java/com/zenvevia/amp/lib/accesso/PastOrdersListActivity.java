/*
 * Searches the ticket service for past orders by a phone number and/or card number passed as
 * Intent extras, lists each order's number and date, and opens TicketActivity for the tapped
 * order. onCreate runs the search on the calling thread and keeps the returned OrderSummary list
 * in orders. The same list is shared with the inner MenuAdapter, so a clicked position indexes
 * exactly what is shown. The layout and click handling are set up only when the search succeeds;
 * each failure path shows an error dialog through showError instead.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.tickets.AccessoTicketServices;
import com.zenvevia.amp.lib.tickets.AmpTicketsException;
import com.zenvevia.amp.lib.tickets.AmpTicketsFailureResponseException;
import com.zenvevia.amp.lib.tickets.AmpTicketsUnavailableException;
import com.zenvevia.amp.lib.tickets.OrderSearchRequest;
import com.zenvevia.amp.lib.tickets.OrderSearchResponse;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class PastOrdersListActivity extends ListActivity {
	private String phoneNumber;
	private String ccNumber;
	private final static String TAG = "EditCartActivity";

	private List<OrderSearchResponse.OrderSummary> orders;
	private double retailTotal;
	private String activityName;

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

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityName = "Past Orders";

		setTitle(activityName);

		// Either extra may be absent, and only present ones are set on the request. Present values
		// must be decimal text within int range for the card and long range for the phone, else
		// parsing throws NumberFormatException, which none of the handlers below catch.
		phoneNumber = getIntent().getStringExtra("phone");
		ccNumber = getIntent().getStringExtra("ccNumber");

		OrderSearchRequest osRequest = new OrderSearchRequest();
		if (ccNumber != null)
			osRequest.setCardNumber(Integer.parseInt(ccNumber));
		if (phoneNumber != null)
			osRequest.setPhoneNumber(Long.parseLong(phoneNumber));

		try {
			// Called directly in onCreate, so the screen is not built until the service answers or
			// throws.
			OrderSearchResponse response = AccessoTicketServices.orderSearch(
					getApplicationContext(), osRequest);
			orders = response.getOrders();

			// The adapter and the click listener read the same orders list, so list positions stay
			// aligned with OrderSummary entries.
			setListAdapter(new MenuAdapter(this, orders));
			setContentView(R.layout.past_orders);
			LinearLayout backgroundLayout = (LinearLayout) this
					.findViewById(R.id.linearlayout);
			backgroundLayout.setBackgroundResource(AppDomain.getResID(
					getApplicationContext(), "background", "drawable"));
			// The connectivity check happens only after the search has already returned
			// successfully.
			setupListView(savedInstanceState);
		} catch (AmpTicketsUnavailableException e) {
			e.printStackTrace();
			// Uses the exception's message when it has non-blank text, otherwise the generic text.
			String errorMsg = e.getMessage();
			if (errorMsg != null && errorMsg.trim().length() > 0) {
				showError(errorMsg);
			} else {
				showError("There was a problem retrieving your tickets.");
			}
		} catch (AmpTicketsFailureResponseException e) {
			// This failure carries the service's response, cast here to OrderSearchResponse; the
			// first error message, if there is one, is shown, otherwise the generic text.
			OrderSearchResponse r = (OrderSearchResponse) e.getResponse();
			String errorCode;
			if (r.getErrorCodes().size() > 0) {
				errorCode = (String) r.getErrorCodes().get(0);
			}
			if (r.getErrorMessages().size() > 0) {
				String errorMsg = (String) r.getErrorMessages().get(0);
				showError(errorMsg);
			} else {
				showError("There was a problem retrieving your tickets.");
			}
		} catch (AmpTicketsException e) {
			// Other ticket failures print the stack trace and show the generic text.
			e.printStackTrace();
			showError("There was a problem retrieving your tickets.");
		}
	}

	private void setupListView(Bundle savedInstanceState) {
		LinearLayout backgroundLayout = (LinearLayout) this
				.findViewById(R.id.linearlayout);
		// Offline, the layout is hidden and no click listener is attached; the alert appears only
		// on a fresh start, not when the activity is recreated from saved state.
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
			ListView lv = getListView();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.d(TAG, "cell " + position + " clicked");

					// The clicked position indexes orders directly, matching the adapter, which
					// renders from the same list.
					OrderSearchResponse.OrderSummary row = orders.get(position);

					Intent nextIntent = new Intent().setClass(
							PastOrdersListActivity.this, TicketActivity.class);
					// TicketActivity receives the order id, and isPastOrder, which this screen
					// always sets to true.
					nextIntent.putExtra("OrderID", row.getOrderId());
					nextIntent.putExtra("isPastOrder", true);
					startActivity(nextIntent);

				}
			});
		}

	}

	/**
	 * Shows a modal "Error" dialog whose OK button only dismisses it; the activity itself stays
	 * open behind it.
	 */
	private void showError(String errorMsg) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Error");

		alertDialog.setMessage(errorMsg);

		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}

	private void showLoadingDialog(String message) {
	}

	/**
	 * Adapter over the order summaries; getItem returns the position itself, so callers index
	 * orders instead.
	 */
	private class MenuAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List menuItems;

		private Context ctx;

		public MenuAdapter(Context context, List orders) {
			mInflater = LayoutInflater.from(context);
			menuItems = orders;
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
			final OrderSearchResponse.OrderSummary row = (OrderSearchResponse.OrderSummary) menuItems.get(position);

			// note this is not called in order of items being rendered
			// i.e. position 6 could be the 2nd one displayed in the list
			Log.d(TAG, row.toString());

			ProductViewHolder holder;

			// check to see if the view is null, if it's not ,recycle it
			if (convertView == null) {
				// Inflated only when no recycled view is available; the holder in the tag lets
				// reused views skip findViewById.
				convertView = mInflater.inflate(R.layout.cell_past_order, null);
				
				holder = new ProductViewHolder();
				holder.orderNumber = (TextView)convertView.findViewById(R.id.pastOrderNumTV);
				holder.orderDate = (TextView)convertView.findViewById(R.id.pastOrderDateTV);
				
				convertView.setTag(holder);
			}
			else{
				holder = (ProductViewHolder)convertView.getTag();
			}

			// Prefixes the id, e.g. id 1234 shows as "Order: 1234"; the date is shown exactly as
			// the response gives it.
			String orderNumber = "Order: " + row.getOrderId();
			holder.orderNumber.setText(orderNumber);
			
			holder.orderDate.setText(row.getOrderDate());

			return convertView;
		}

		class ProductViewHolder {
			TextView orderNumber;
			TextView orderDate;
		}

	}
}

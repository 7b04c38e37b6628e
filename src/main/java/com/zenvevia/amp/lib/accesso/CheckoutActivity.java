/*
 * Collects billing, contact and card details for the items in the shopping cart, checks them and
 * submits a purchase, then opens the ticket screen for the returned order id. onCreate fills the
 * totals from a server cart check, inserts fee rows into the totals table, loads the spinners
 * (card types come from the merchant details service) and shapes the address fields for the
 * country stored in settings. A shared spinner listener keeps the chosen billing type, state,
 * country, month and year in fields, and a country change reruns setupCountrySpecific. The
 * purchase button calls sendPurchase, which rechecks the cart, builds a PurchaseRequest from the
 * views and those fields, runs it through isValid and only then calls the purchase service.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.tickets.AccessoResponse;
import com.zenvevia.amp.lib.tickets.AccessoTicketServices;
import com.zenvevia.amp.lib.tickets.AmpTicketsException;
import com.zenvevia.amp.lib.tickets.AmpTicketsFailureResponseException;
import com.zenvevia.amp.lib.tickets.CartAdjustment;
import com.zenvevia.amp.lib.tickets.CartItem;
import com.zenvevia.amp.lib.tickets.CheckCartResponse;
import com.zenvevia.amp.lib.tickets.Customer;
import com.zenvevia.amp.lib.tickets.GetMerchantDetailsResponse;
import com.zenvevia.amp.lib.tickets.PaymentRequestEntry;
import com.zenvevia.amp.lib.tickets.PurchaseRequest;
import com.zenvevia.amp.lib.tickets.PurchaseResponse;
import com.flurry.android.FlurryAgent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display the checkout screen for user input
 */
public class CheckoutActivity extends Activity
{
	private static final String TAG = "CheckoutActivity";

	/**
	 * List built from the cart map's values when the screen is created; each entry becomes one
	 * CartItem in the purchase request and feeds calculateTotals.
	 */
	private ArrayList<CartProduct> cart;
	/**
	 * Totals shown on screen. checkCart fills them from the server response, and calculateTotals
	 * rebuilds them from the cart products; processingFee holds the cart adjustment total.
	 */
	private double retailTotal;
	private double taxTotal;
	private double feeTotal;
	private double processingFee;
	private double totalPrice;
	/**
	 * Selected payment type. onCreate sets it to the first merchant billing type, the card-type
	 * listener updates it, and sendPurchase re-reads it from the spinner before isValid uses its
	 * id to pick the card rules.
	 */
	private GetMerchantDetailsResponse.BillingType billingType;
	/**
	 * country is the label chosen in the country spinner; state holds an abbreviation from the
	 * state or province list and is set back to null when the country changes.
	 */
	private String country;
	private String state;
	private String month;
	private String year;

	/**
	 * Position of the selected country in the countries array. 0 and 1 match the USA and Canada
	 * constants, and any other position gets the generic address layout and checks.
	 */
	private int mCountryId;

	private static final String ADS_ACESSO_COUNTRY_CODE = "AccessoCountryCode";
	private static final int COUNTRY_ID_USA = 0;
	private static final int COUNTRY_ID_CANADA = 1;

	/**
	 * Maximum characters the postal code field accepts in each layout; for USA the same value is
	 * also the minimum length that isValid checks.
	 */
	private static final int ZIP_LENGTH = 5;
	private static final int CANADA_POSTCODE_MAX_LENGTH = 7;
	private static final int ALL_POSTCODE_MAX_LENGTH = 20;

	/**
	 * Abbreviations indexed by spinner position, so each one must stay in step with its name array
	 * in order and length.
	 */
	private String[] stateAbbrs;
	private String[] provinceAbbrs;

	/**
	 * Fee lines from the last cart check, drawn as rows by setupFees.
	 */
	private List<CheckCartResponse.Fee> fees;

	private List<CheckCartResponse.CartAdjustment> mCartAdjustments;

	/**
	 * Starts an analytics session with the app's key; onStop ends it, so the two calls stay paired
	 * across the activity's visible lifetime.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this,
		        getResources().getString(R.string.flurry_key));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: the layout must be set before checkCart writes into its text views,
		// and the cart snapshot must exist before anything reads it.
		super.onCreate(savedInstanceState);

		String activityName = "Checkout";

		this.setTitle(activityName);

		// retrieve the country ID value set by the user in settings
		// default the value to USA (constant value of 0)
		mCountryId = SettingsManager.getIntegerSetting(null,
		        ADS_ACESSO_COUNTRY_CODE, COUNTRY_ID_USA);

		cart = new ArrayList<CartProduct>(ShoppingCartService.getCart().values());

		setContentView(R.layout.checkout);
		// Runs before the network test, so totals and fee rows are requested even when the form is
		// then hidden.
		checkCart();

		LinearLayout ll = (LinearLayout) findViewById(R.id.linearlayout);
		ll.setBackgroundResource(AppDomain.getResID(getApplicationContext(),
		        "background", "drawable"));

		if (!ConnectivityService.networkAvailable())
		{
			// 8 is the value of View.GONE, so the whole form is hidden. The alert appears only on
			// a fresh start; when savedInstanceState is present it is skipped, so it does not
			// repeat after a restore.
			ll.setVisibility(8);
			if (savedInstanceState == null)
			{
				// alert user
				AlertService.presentAlert(this, getResources().getText(
				        R.string.no_network_connection), activityName + " "
				        + getResources().getText(
				                R.string.activity_requires_network_connection));
			}
		}

		else
		{

			CheckBox chk1 = (CheckBox) findViewById(R.id.optIn1);
			CheckBox chk2 = (CheckBox) findViewById(R.id.optIn2);

			String oi1text = getResources().getString(R.string.optIn1_text);
			String oi2text = getResources().getString(R.string.optIn2_text);

			// Each opt-in box appears only when its string resource is non-empty; sendPurchase
			// reads a box only while it is visible.
			if (oi1text != null && oi1text.length() > 0)
			{
				chk1.setText(oi1text);
				chk1.setVisibility(View.VISIBLE);
			}
			else
			{
				chk1.setVisibility(View.GONE);
			}

			if (oi2text != null && oi2text.length() > 0)
			{
				chk2.setText(oi2text);
				chk2.setVisibility(View.VISIBLE);
			}
			else
			{
				chk2.setVisibility(View.GONE);
			}

			// State dropdown
			Spinner spinner = (Spinner) findViewById(R.id.state);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
			        this, R.array.states_array,
			        android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// Every spinner gets its own listener instance, but they share one class that tells
			// the spinners apart by the parent view id.
			spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

			stateAbbrs = getResources().getStringArray(R.array.states_abbr_array);

			// Canadian Province dropdown
			spinner = (Spinner) findViewById(R.id.provinces_list);
			adapter =
			        ArrayAdapter.createFromResource(this,
			                R.array.provinces_array,
			                android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

			provinceAbbrs =
			        getResources().getStringArray(R.array.provinces_abbr_array);

			// Country dropdown
			spinner = (Spinner) findViewById(R.id.country);
			adapter =
			        ArrayAdapter
			                .createFromResource(this,
			                        R.array.countries_array,
			                        android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

			// set selection to the country from settings
			spinner.setSelection(mCountryId);
			// Reads the label after setSelection so country matches mCountryId from the start;
			// when the listener later reports this same position, its guard leaves everything
			// unchanged.
			country = (String) spinner.getSelectedItem();

			// Month
			spinner = (Spinner) findViewById(R.id.month);
			adapter =
			        ArrayAdapter.createFromResource(this, R.array.month_nums_array,
			                android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

			// Year
			spinner = (Spinner) findViewById(R.id.year);
			adapter =
			        ArrayAdapter.createFromResource(this, R.array.year_array,
			                android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
			try
			{
				// Card types come from the merchant details service, and the spinner shows each
				// BillingType through its string form. On failure an alert is shown and the
				// card-type spinner keeps no adapter.
				GetMerchantDetailsResponse gmdr =
				        AccessoTicketServices
				                .getMerchantDetails(getApplicationContext());
				List<GetMerchantDetailsResponse.BillingType> billTypes = gmdr.getBillingTypes();

				spinner = (Spinner) findViewById(R.id.card_type);
				ArrayAdapter<GetMerchantDetailsResponse.BillingType> adapter1 =
				        new ArrayAdapter<GetMerchantDetailsResponse.BillingType>(this,
				                android.R.layout.simple_spinner_item, billTypes);
				adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter1);
				spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
				// Defaults the billing type to the first entry so isValid has a type before the
				// user touches the spinner.
				billingType = (GetMerchantDetailsResponse.BillingType) spinner.getItemAtPosition(0);

			}
			catch (AmpTicketsException e)
			{
				e.printStackTrace();
				AlertService.presentAlert(this, "Error", "An error has occurred.  Please try again later");
			}

			Button purchase = (Button) findViewById(R.id.purchaseBtn);
			purchase.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.d(TAG, "clicked Purchase button");
					// sendPurchase returns an empty string on every failure path, so only a real
					// order id opens TicketActivity, marked as a new order rather than a past one.
					String orderNumber = sendPurchase();
					Intent i = null;
					Log.d(TAG, "Order number is " + orderNumber
					        + " creating Intent");
					if (!orderNumber.equals(""))
					{
						i =
						        new Intent()
						                .setClass(CheckoutActivity.this,
						                        TicketActivity.class);
						i.putExtra("OrderID", orderNumber);
						i.putExtra("isPastOrder", false);
						CheckoutActivity.this.startActivity(i);
					}
				}
			});

			/*
			 * sets up the address fields (state/province rows and postal code
			 * entry) for the selected country
			 */
			setupCountrySpecific();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds a single Info item; onOptionsItemSelected ignores the item id, so any selection
		// opens the cart info screen.
		menu.add(0, 0, 0, "Info").setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = new Intent().setClass(this, ShoppingCartInfoActivity.class);
		startActivity(intent);
		return true;
	}

	/**
	 * Shapes the address area for mCountryId: it sets which of the state, province text and
	 * province list rows is shown, and sets the postal label, keyboard type and length limit. It
	 * runs from onCreate and again from the listener whenever the country changes.
	 */
	private void setupCountrySpecific()
	{

		EditText postalCode = (EditText) findViewById(R.id.zip);
		TextView postalCodeLabel =
		        (TextView) findViewById(R.id.postal_code_label);

		// setFilters replaces the whole filter set with this one-element array, so switching
		// country also drops the previous length limit.
		InputFilter filter[] = new InputFilter[1];

		// If USA is selected, make postal code representative of a city ZIP
		if (mCountryId == COUNTRY_ID_USA)
		{
			findViewById(R.id.state_row).setVisibility(View.VISIBLE);
			findViewById(R.id.province_row).setVisibility(View.GONE);
			findViewById(R.id.province_list_row).setVisibility(View.GONE);

			postalCodeLabel.setText("ZIP");

			// set postal code field to a phone-style numeric keypad
			postalCode.setInputType(InputType.TYPE_CLASS_PHONE);

			// truncate postal code entry so it contains no more than ZIP_LENGTH
			// characters
			filter[0] = new InputFilter.LengthFilter(ZIP_LENGTH);
			postalCode.setFilters(filter);
		}
		else if (mCountryId == COUNTRY_ID_CANADA)
		{
			findViewById(R.id.state_row).setVisibility(View.GONE);
			findViewById(R.id.province_row).setVisibility(View.GONE);
			findViewById(R.id.province_list_row).setVisibility(View.VISIBLE);

			postalCodeLabel.setText("Postal Code");

			// Canadian Postal codes are alpha-numeric
			postalCode.setInputType(InputType.TYPE_CLASS_TEXT);

			// truncate postal code entry so it contains no more than
			// CANADA_POSTCODE_MAX_LENGTH characters
			filter[0] = new InputFilter.LengthFilter(CANADA_POSTCODE_MAX_LENGTH);
			postalCode.setFilters(filter);
		}
		// every other country
		else
		{
			findViewById(R.id.state_row).setVisibility(View.GONE);
			findViewById(R.id.province_row).setVisibility(View.VISIBLE);
			findViewById(R.id.province_list_row).setVisibility(View.GONE);

			postalCodeLabel.setText("Postal Code");

			// allow alpha-numeric postal code entry
			postalCode.setInputType(InputType.TYPE_CLASS_TEXT);

			// truncate postal code entry so it contains no more than
			// ALL_POSTCODE_MAX_LENGTH characters
			filter[0] = new InputFilter.LengthFilter(ALL_POSTCODE_MAX_LENGTH);
			postalCode.setFilters(filter);
		}
	}

	/**
	 * Every check runs even after one fails, and each failure posts its own alert, so several
	 * alerts can appear at once; the result is false if any check failed. Card rules are picked by
	 * billingType's id, so billingType must be set before this is called.
	 */
	boolean isValid(PurchaseRequest pr)
	{
		boolean isValid = true;

		// first name check
		if (pr.getCustomer().getFirstName() == null
		        || pr.getCustomer().getFirstName().equals(""))
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Please enter a valid first name");
			isValid = false;
		}
		// last name check
		if (pr.getCustomer().getLastName() == null
		        || pr.getCustomer().getLastName().equals(""))
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Please enter a valid last name");
			isValid = false;
		}
		// street check
		if (pr.getCustomer().getAddress().getStreet1() == null
		        || pr.getCustomer().getAddress().getStreet1().equals(""))
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Please enter a valid street");
			isValid = false;
		}
		// city check
		Log.d("Checkout", "Checking city:"
		        + pr.getCustomer().getAddress().getCity() + ".");

		if (pr.getCustomer().getAddress().getCity() == null
		        || pr.getCustomer().getAddress().getCity().equals(""))
		{
			Log.d("Checkout", "City invalid");
			AlertService.presentAlert(this, "Invalid field",
			        "Please enter a valid city");
			isValid = false;
		}
		// check for zip code length
		int numDigitsShortZipCode = ZIP_LENGTH;

		// If the entered zipcode is not the correct length, display an alert
		// message
		// The length check only applies to USA
		if ((mCountryId == COUNTRY_ID_USA)
		        && pr.getCustomer().getAddress().getZip().length() < numDigitsShortZipCode)
		{
			// USA input is capped at ZIP_LENGTH by the filter, so with this minimum exactly five
			// characters pass. Canada skips both this and the blank check below.
			AlertService.presentAlert(this, "Invalid field",
			        "Zip code is the wrong length. It must be "
			                + numDigitsShortZipCode + " digits");
			isValid = false;
		}
		// If the entered postal code is blank, throw error
		// check does not apply to Canada
		if ((mCountryId != COUNTRY_ID_CANADA)
		        && pr.getCustomer().getAddress().getZip().length() == 0)
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Postal code cannot be blank.");
			isValid = false;
		}
		// The phone is the long parsed in sendPurchase; zero or a negative value fails here.
		if (pr.getCustomer().getPhone() <= 0)
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Please enter a valid phone number");
			isValid = false;
		}

		// Values below 1,000,000,000 fail, so a seven-digit entry such as 5551234 is rejected as
		// too short.
		if (pr.getCustomer().getPhone() < 1000000000
		        || pr.getCustomer().getPhone() > 10000000000.000)
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Phone number is the wrong length. It must be 10 digits");

			isValid = false;
		}
		// Email validation
		EditText etmail2 = (EditText) findViewById(R.id.email);
		String mail2 = etmail2.getText().toString();

		if (!(pr.getCustomer().getEmail().trim())
		        .equalsIgnoreCase(mail2.trim()))
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Your email does not match.");
			isValid = false;
		}

		if (pr.getCustomer().getEmail() == null
		        || pr.getCustomer().getEmail().equals(""))
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Please enter a valid email.");
			isValid = false;
		}
		String EMAIL_PATTERN =
		        "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern;
		Matcher matcher;
		pattern = Pattern.compile(EMAIL_PATTERN);

		matcher = pattern.matcher(pr.getCustomer().getEmail());

		if (!matcher.matches())
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Please enter a valid email.");
			isValid = false;
		}
		// Credit Card Validation
		if (pr.getPayment().getAccountNumber() == 0)
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Please enter a valid credit card number.");

			isValid = false;
		}
		Log.d("Checkout", "Billing Type is " + billingType);
		// Length rules by billing id: "3" needs 15 digits, "15" and "1" need 16, and "2" accepts
		// 13 or 16. Any other id gets no length check. Long.toString drops leading zeros before
		// the count.
		if (billingType.getId().equals("3"))
		{
			if ((Long.toString(pr.getPayment().getAccountNumber()).length() != 15))
			{
				AlertService.presentAlert(this, "Invalid field",
				        "Credit card number is the wrong length.");

				isValid = false;
			}
		}
		if (billingType.getId().equals("15"))
		{
			if ((Long.toString(pr.getPayment().getAccountNumber()).length() != 16))
			{
				AlertService.presentAlert(this, "Invalid field",
				        "Credit card number is the wrong length.");

				isValid = false;
			}
		}
		if (billingType.getId().equals("1"))
		{
			if ((Long.toString(pr.getPayment().getAccountNumber()).length() != 16))
			{
				AlertService.presentAlert(this, "Invalid field",
				        "Credit card number is the wrong length.");

				isValid = false;
			}
		}
		if (billingType.getId().equals("2"))
		{
			if ((Long.toString(pr.getPayment().getAccountNumber()).length() != 16)
			        && (Long.toString(pr.getPayment().getAccountNumber()).length() != 13))
			{
				AlertService.presentAlert(this, "Invalid field",
				        "Credit card number is the wrong length.");

				isValid = false;
			}
		}
		// The prefix flag starts false and only the four known ids can set it, so a billing type
		// with any other id always fails this check. For example, id "2" with a number starting
		// with 4 passes.
		boolean ccHasPrefix = false;
		String cc = Long.toString(pr.getPayment().getAccountNumber());
		if (billingType.getId().equals("3"))
		{
			if (cc.startsWith("34") || cc.startsWith("37"))
			{
				ccHasPrefix = true;
			}
		}
		if (billingType.getId().equals("15"))
		{
			if (cc.startsWith("64") || cc.startsWith("65")
			        || cc.startsWith("622")
			        || cc.startsWith("6011"))
			{
				ccHasPrefix = true;
			}
		}
		if (billingType.getId().equals("1"))
		{
			if (cc.startsWith("51") || cc.startsWith("52")
			        || cc.startsWith("53")
			        || cc.startsWith("54")
			        || cc.startsWith("55"))
			{
				ccHasPrefix = true;
			}
		}
		if (billingType.getId().equals("2"))
		{
			Log.d("Checkout", "Billing type = visa");

			if (cc.startsWith("4"))
			{
				Log.d("Checkout", "Substring starts with 4");
				ccHasPrefix = true;
			}
		}
		Log.d("Checkout", "Prefix value is " + ccHasPrefix);
		if (!ccHasPrefix)
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Please enter a valid credit card number.");

			isValid = false;
		}

		if (pr.getPayment().getCvv2() == 0)
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Please enter a valid cvc code.");

			isValid = false;
		}
		// The expected CVC length is 4 digits for id "3" and 3 otherwise, so 123 passes for id "2"
		// but fails for id "3".
		int ccNumLength = 3;
		if (billingType.getId().equals("3"))
		{
			ccNumLength = 4;
		}
		if (Integer.toString(pr.getPayment().getCvv2()).length() != ccNumLength)
		{
			AlertService.presentAlert(this, "Invalid field",
			        "Please enter a valid cvc code.");

			isValid = false;
		}
		

		// The terms box is read straight from the view rather than from the request.
		CheckBox cb = (CheckBox) findViewById(R.id.agree_checkbox);

		if (!cb.isChecked())
		{
			AlertService.presentAlert(this, "Invalid field",
			        "You must accept the purchase terms in order to proceed.");
			isValid = false;

		}

		return isValid;
	}

	/*
	 * Method to send the purchase request after checking cart, then retrieving
	 * the order number in the response
	 * 
	 * 
	 * @return orderNumber
	 */
	protected String sendPurchase()
	{
		// Builds the request in this order: amounts and adjustments from a fresh cart check, then
		// payment, then customer, address, opt-ins and items. The fields are parsed and read from
		// the views along the way. A parse failure shows an alert and returns an empty string
		// before isValid runs.
		PurchaseRequest pr = new PurchaseRequest();

		try
		{
			// A fresh cart check supplies current amounts: the order amount is the payment due,
			// while the payment entry below gets the subtotal.
			CheckCartResponse ccr =
			        ShoppingCartService.checkCart(getApplicationContext());
			pr.setAgentId(1);
			pr.setOrderAmount(ccr.getPaymentDue());

			// When the response has no shipping method, the request gets an empty string instead.
			String shipMethod = null;
			AccessoResponse.ShippingMethod ccsm = ccr.getShipping().getShippingMethod();

			if (ccsm != null)
				shipMethod = ccsm.getShippingMethodType();

			if (shipMethod != null)
				pr.setShipMethod(shipMethod);
			else
				pr.setShipMethod("");

			pr.setFeeTotal(ccr.getFeeTotal());

			mCartAdjustments = ccr.getCartAdjustments();

			// Each server adjustment is copied into a request adjustment, and its string id is
			// parsed to an int.
			for (CheckCartResponse.CartAdjustment ca : mCartAdjustments)
			{
				CartAdjustment newCA = new CartAdjustment();
				newCA.setAmount(ca.getAmount());
				newCA.setId(Integer.parseInt(ca.getId()));
				newCA.setName(ca.getName());
				pr.addAdjustment(newCA);
			}

			PaymentRequestEntry payment = new PaymentRequestEntry();

			// Read cardholder info and set up payment
			EditText accNumber = (EditText) findViewById(R.id.cardNumber);
			EditText lname = (EditText) findViewById(R.id.lastName);
			String cardHolderLastName = lname.getText().toString();
			EditText fname = (EditText) findViewById(R.id.firstName);
			String cardHolderFirstName = fname.getText().toString();
			EditText mname = (EditText) findViewById(R.id.MI);
			mname.getText().toString();

			try
			{
				// Empty or non-numeric card text throws NumberFormatException, which shows an
				// alert and ends the purchase attempt.
				payment.setAccountNumber(new Long(accNumber.getText()
				        .toString()));
			}
			catch (NumberFormatException nfE)
			{
				AlertService.presentAlert(this, "Invalid field",
				        "Please enter a valid Credit Card number.");
				return "";
			}

			payment.setAmount(ccr.getSubTotal());

			// Set this.billingType as the billTo type from the payment screen
			Spinner bTypeSpinner = (Spinner) findViewById(R.id.card_type);
			// Re-reads the spinner so the request and isValid use the type currently on screen.
			billingType = (GetMerchantDetailsResponse.BillingType) bTypeSpinner.getSelectedItem();

			payment.setAuthType(billingType.getAuthorizationType());
			payment.setBillingId(Integer.parseInt(billingType.getId()));
			payment.setBillingType(billingType.getType());

			// Set expiration date
			String year =
			        ((Spinner) findViewById(R.id.year)).getSelectedItem()
			                .toString().trim();
			String month =
			        ((Spinner) findViewById(R.id.month)).getSelectedItem()
			                .toString().trim();
			// Takes the year's last two characters and appends the month padded to two digits, so
			// month 4 becomes "04" after them and the result is parsed as a four-digit number.
			String ccExpDate = year.substring(2);// Last two digits of year

			ccExpDate += String.format("%02d", Integer.parseInt(month));

			payment.setCardExpireDate(Integer.parseInt(ccExpDate));

			// Set name on card
			payment.setCardholderName(cardHolderLastName + ", "
			        + cardHolderFirstName);

			payment.setCepayMerchantId(Long.parseLong(billingType.getCePayMerchantId()));

			EditText cvc = (EditText) findViewById(R.id.cvc);

			String cvcString = cvc.getText().toString();
			try
			{
				payment.setCvv2(Integer.parseInt(cvcString));
			}
			catch (NumberFormatException nfE)
			{
				AlertService.presentAlert(this, "Invalid fields",
				        "Please enter a valid CVC code.");
				return "";
			}

			pr.setPayment(payment);

			// Read contact info and set
			Customer customer = new Customer();
			EditText emailAddress = (EditText) findViewById(R.id.email);
			customer.setEmail(emailAddress.getText().toString());
			customer.setFirstName(cardHolderFirstName);
			customer.setLastName(cardHolderLastName);

			try
			{
				// Only plain digits parse, so an entry typed as "555-123-4567" fails with an alert
				// and an empty result.
				long phoneNumber = Long.parseLong(((EditText) findViewById(R.id.phone)).getText()
				        .toString());
				customer.setPhone(phoneNumber);
			}
			catch (NumberFormatException nfE)
			{
				AlertService.presentAlert(this, "Invalid fields",
				        "Please enter a valid phone number.");
				return "";
			}

			// Read and set address info
			Customer.Address custAddress = new Customer.Address();

			EditText street = (EditText) findViewById(R.id.street);
			custAddress.setStreet1(street.getText().toString().trim());

			EditText city = (EditText) findViewById(R.id.city);
			custAddress.setCity(city.getText().toString().trim());

			String state2;

			// USA and Canada take the abbreviation kept by the spinner listener; other countries
			// use the free-text province field.
			if (mCountryId == COUNTRY_ID_USA
			        || mCountryId == COUNTRY_ID_CANADA)
			{
				state2 = this.state;
			}
			else
			{
				EditText province = (EditText) findViewById(R.id.province);
				state2 = province.getText().toString();
			}
			custAddress.setState(state2);

			EditText zip = (EditText) findViewById(R.id.zip);
			custAddress.setZip(zip.getText().toString().trim());

			// Set country
			custAddress.setCountry(this.country);
			custAddress.setType("B");
			customer.setAddress(custAddress);
			pr.setCustomer(customer);

			// Read opt-in chk box values
			CheckBox chk1 = (CheckBox) findViewById(R.id.optIn1);
			CheckBox chk2 = (CheckBox) findViewById(R.id.optIn2);
			// An opt-in is set only while its box is visible; otherwise the Customer keeps
			// whatever its own default is.
			if (chk1.getVisibility() == View.VISIBLE)
			{
				customer.setOptIn(chk1.isChecked());
			}
			if (chk2.getVisibility() == View.VISIBLE)
			{
				customer.setOptIn2(chk2.isChecked());
			}

			// Set cart items info in request
			for (CartProduct prod : this.cart)
			{
				pr.addItem(new CartItem(prod));
			}

			// Only a request that passes isValid is sent, and the order id from the response
			// becomes the return value.
			if (isValid(pr))
			{
				PurchaseResponse prr =
				        AccessoTicketServices.purchase(getApplicationContext(), pr);
				return prr.getOrderId();
			}
			return "";
		}

		catch (AmpTicketsFailureResponseException e)
		{
			// A failure response from the service shows only its first error message, and the
			// method then returns an empty string.
			PurchaseResponse prr = (PurchaseResponse) e.getResponse();
			String errorCode = (String) prr.getErrorCodes().get(0);

			String errorMessage = (String) prr.getErrorMessages().get(0);
			AlertService.presentAlert(this, "Error", errorMessage);

		}
		catch (AmpTicketsException e1)
		{
			// Any other service error shows a generic alert and closes this screen, then falls
			// through to return an empty string.
			AlertService
			        .presentAlert(this, "Error",
			                "Your order has not been processed.  An error has occurred.  Please try again later");
			e1.printStackTrace();
			this.finish();

		}
		return "";
	}

	/*
	 * Method to call check cart service when page loads. Allows calculation of
	 * fees
	 */
	private void checkCart()
	{
		try
		{
			CheckCartResponse ccr = ShoppingCartService.checkCart(this);
			// A null response leaves the totals and the views as they were.
			if (ccr != null)
			{
				retailTotal = ccr.getSubTotal();
				taxTotal = ccr.getTaxTotal();

				// The cart adjustment total is what appears as the processing fee, and the view
				// with the subtotal id shows the payment due.
				processingFee = ccr.getCartAdjustmentTotal();

				feeTotal = ccr.getFeeTotal();

				totalPrice = ccr.getPaymentDue();

				fees = ccr.getFees();

				NumberFormat nf = NumberFormat.getCurrencyInstance();
				TextView totalView = (TextView) findViewById(R.id.checkoutTotal);
				totalView.setText(nf.format(retailTotal));

				TextView taxView = (TextView) findViewById(R.id.checkoutTax);
				taxView.setText(nf.format(this.taxTotal));

				TextView procFee = (TextView) findViewById(R.id.checkoutProcFee);
				procFee.setText(nf.format(processingFee));

				TextView subtotal =
				        (TextView) findViewById(R.id.checkoutSubtotal);
				subtotal.setText(nf.format(totalPrice));

				// Runs after fees is assigned, since setupFees draws from that field.
				setupFees();
			}
		}

		catch (AmpTicketsFailureResponseException e)
		{
			CheckCartResponse ccr =
			        (CheckCartResponse) e.getResponse();
			String errorCode = (String) ccr.getErrorCodes().get(0);

			String errorMessage = (String) ccr.getErrorMessages().get(0);
			AlertService.presentAlert(this, "Error", errorMessage);

		}
		catch (AmpTicketsException e)
		{
			e.printStackTrace();
			AlertService.presentAlert(this, "Error", "An error has occurred.  Please try again later");
		}
	}

	/**
	 * Create Transaction fees display section dynamically
	 */
	private void setupFees()
	{
		// With no fees the table is left exactly as the layout defines it.
		if ((fees == null) || (fees.size() <= 0))
		{
			return;
		}

		TableLayout tv =
		        (TableLayout) findViewById(R.id.cartItemizedTotalTable);

		// findViewWithTag returns one match at a time, so the search repeats until no view tagged
		// "fee" remains.
		View noTransFees = tv.findViewWithTag("fee");

		while (noTransFees != null)
		{
			tv.removeView(noTransFees);
			noTransFees = tv.findViewWithTag("fee");
		}

		// Fee rows go right after the placeholder row; nFee starts at the placeholder's index plus
		// one, and nTotal is the row count once tagged views are gone.
		int nTotal = tv.getChildCount();
		int nFee = 0;
		boolean hasPH = false;
		for (int n = 0; n < nTotal; n++)
		{
			if (tv.getChildAt(n).getId() == R.id.cartFeePlaceholder)
			{
				nFee = n + 1;
				hasPH = true;
				break;
			}
		}
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		
		if (!hasPH)
		{
			Log.e(TAG,
			        "Fees placeholder not found in view. Unable to show fees.");
			return;
		}
		else
		{
			LayoutInflater inflater =
			        (LayoutInflater) this
			                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ArrayList<TableRow> buffer = new ArrayList<TableRow>();

			for (int i = 0; i < fees.size(); i++)
			{

				// Fees with a zero amount get no row.
				if (fees.get(i).getAmount() != 0)
				{
					TableLayout currTL =
					        (TableLayout) inflater.inflate(R.layout.cart_review_fee_row,
					                null);

					// The row is detached from the inflated TableLayout because a view can have
					// only one parent before it is added to the totals table.
					TableRow tr = (TableRow) currTL.getChildAt(0);

					currTL.removeAllViews();

					TextView name = (TextView) tr.findViewById(R.id.cartFeeLabel);
					name.setText(fees.get(i).getName() + ":");

					TextView amt =
					        (TextView) tr.findViewById(R.id.cartFeeAmount);
					amt.setText(nf.format(fees.get(i).getAmount()));

					// Each row that sits where a fee row goes is moved to buffer in its original
					// order. For example, with rows 0 to 4 and the placeholder at 2, two fees
					// buffer rows 3 and 4 and take their places.
					if (nFee < nTotal)
					{
						buffer.add((TableRow) tv.getChildAt(nFee));
						tv.removeViewAt(nFee);
						Log.d(TAG, "Removed existing row; "
						        + tv.getChildCount() + " rows now in table");
					}

					tv.addView(tr, nFee);
					Log.d(TAG, "Added fee row; " + tv.getChildCount()
					        + " rows now in table");
					nFee++;
				}
			}

			// Put back rows that were removed
			for (int x = 0; x < (nTotal - nFee); x++)
			{
				// Rows still after the fee rows are also buffered, then the whole buffer is
				// appended after the fees. With one fee in the 0 to 4 example, row 3 was buffered
				// and row 4 joins it, giving 0, 1, 2, fee, 3, 4. Every buffered row is cast to
				// TableRow, so rows after the placeholder must be TableRows.
				buffer.add((TableRow) tv.getChildAt(nFee));
				tv.removeViewAt(nFee);
			}
			for (int x = 0; x < buffer.size(); x++)
			{
				tv.addView(buffer.get(x), nFee);
				nFee++;
			}

		}

	}

	/*
	 * Method to calc totals
	 */
	private void calculateTotals()
	{
		// Sums each product's retail amount, tax and city fee times its quantity. For example,
		// retail 10, tax 1 and fee 0.5 at quantity 2 give 20, 2 and 1, so the total is 23.
		// processingFee stays 0 here.
		Iterator<CartProduct> prodIt = cart.iterator();

		retailTotal = 0;
		taxTotal = 0;
		feeTotal = 0;
		processingFee = 0;
		totalPrice = 0;

		while (prodIt.hasNext())
		{
			CartProduct prod = prodIt.next();
			retailTotal =
			        retailTotal
			                + (prod.getProduct().getRetailAmount() * prod.getQuantity());
			taxTotal =
			        taxTotal + (prod.getProduct().getTax() * prod.getQuantity());
			feeTotal =
			        feeTotal
			                + (prod.getProduct().getCityFee() * prod.getQuantity());

			// the running totals already include every product so far
			totalPrice = retailTotal + taxTotal + feeTotal;

		}

		NumberFormat nf = NumberFormat.getCurrencyInstance();

		TextView totalView = (TextView) findViewById(R.id.checkoutTotal);
		totalView.setText(nf.format(retailTotal));

		TextView taxView = (TextView) findViewById(R.id.checkoutTax);
		taxView.setText(nf.format(this.taxTotal));

		TextView procFee = (TextView) findViewById(R.id.checkoutProcFee);
		procFee.setText(nf.format(processingFee));

		TextView subtotal = (TextView) findViewById(R.id.checkoutSubtotal);
		subtotal.setText(nf.format(totalPrice));
	}

	/**
	 * One handler for every spinner on the screen. It dispatches on the parent view id and stores
	 * the choice in the activity's fields, which sendPurchase later reads.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
		public MyOnItemSelectedListener()
		{
		}

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
		        long id)
		{
			if (parent.getId() == R.id.card_type)
			{
				Log.d(TAG, "Parent matches card type");
				billingType =
				        (GetMerchantDetailsResponse.BillingType) parent.getItemAtPosition(pos);
			}
			else if (parent.getId() == R.id.state)
			{
				Log.d(TAG, "Parent matches state");
				// Position indexes straight into the abbreviation array, so the name and
				// abbreviation arrays must line up.
				state = stateAbbrs[pos];
			}
			else if (parent.getId() == R.id.provinces_list)
			{
				Log.d(TAG, "Parent matches province list");
				state = provinceAbbrs[pos];
			}
			else if (parent.getId() == R.id.country)
			{
				Log.d(TAG, "Parent matches country");

				// The guard skips the report of the position already in effect, such as the
				// initial selection made in onCreate, so the address fields are rebuilt only on a
				// real change.
				if (mCountryId != pos)
				{
					// Now set the state to null before we recycle
					state = null;

					// make sure our member variables point to the new screen
					TextView postalCode = (TextView) findViewById(R.id.zip);
					// Clears the postal code so text typed under the old country's keyboard and
					// length limit does not carry over.
					postalCode.setText(null);

					// update our member variable with the new id position
					mCountryId = pos;

					country = (String) parent.getSelectedItem();
					// once we've figured out where we are at on the screen,
					// recycle it to the appropriate layout
					setupCountrySpecific();
				}

			}
			else if (parent.getId() == R.id.month)
			{
				Log.d(TAG, "Parent matches month");
				// month and year keep the chosen item text, but sendPurchase reads both spinners
				// directly when it builds the expiry date.
				month = parent.getItemAtPosition(pos).toString();
			}
			else if (parent.getId() == R.id.year)
			{
				Log.d(TAG, "Parent matches year");
				year = parent.getItemAtPosition(pos).toString();
			}
			else
			{
				Log.d(TAG, "Parent matches nothing");
			}
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
			// Do nothing.
		}
	}

}

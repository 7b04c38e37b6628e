/*
 * Shows the ticket packages offered by the ticket service as one sectioned list, where the user
 * picks a quantity for each customer type and each choice goes straight into the shopping cart.
 * onCreate checks the network. It then calls setupTicketInfo, which finds the keywords (from the
 * launching item's id, or from the service), asks for the matching packages and hands them to
 * setupListView. setupListView groups them into sections by first keyword. processPromo fetches
 * promo-only packages, merges them into the shared packages field and rebuilds the list. The Add
 * to Cart button checks the cart and opens the review screen.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aetrion.flickr.util.StringUtilities;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.tickets.AccessoTicketServices;
import com.zenvevia.amp.lib.tickets.AmpTicketsException;
import com.zenvevia.amp.lib.tickets.AmpTicketsFailureResponseException;
import com.zenvevia.amp.lib.tickets.CheckCartResponse;
import com.zenvevia.amp.lib.tickets.GetMerchantKeywordsResponse;
import com.zenvevia.amp.lib.tickets.GetMerchantPackageListRequest;
import com.zenvevia.amp.lib.tickets.GetMerchantPackageListResponse;
import com.zenvevia.amp.lib.tickets.GetMerchantPackageListResponse.CustomerType;
import com.zenvevia.amp.lib.tickets.GetMerchantPackageListResponse.MerchantPackage;
import com.flurry.android.FlurryAgent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class BuyTicketsActivity extends Activity 
{
	private static final String TAG = "BuyTicketsActivity";
	
	/**
	 * Keywords for the current item, used up token by token while setupTicketInfo builds the
	 * package request.
	 */
	private StringTokenizer keywords; 
	/**
	 * Assigned a new empty list only when the launching intent carries no Id.
	 */
	private ArrayList<Product> products;
	/**
	 * The packages from the last package-list response, extended by processPromo.
	 * getMerchantPackageById and every MenuAdapter row look packages up here, so it must be loaded
	 * before the list is drawn.
	 */
	private List<GetMerchantPackageListResponse.MerchantPackage> packages;
	
	@Override
    public void onStart() 
	{
        super.onStart();
        // Opens the analytics session for this screen; onStop closes it, so the two calls stay
        // paired over the activity's visible lifetime.
        FlurryAgent.onStartSession( this, getResources().getString(R.string.flurry_key) );
    }
    @Override
    public void onStop() 
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG,"onResume");
		// Redrawing the current adapter makes MenuAdapter.getView run again, which reselects each
		// spinner from the cart as it may have changed on another screen.
		ListView lv = (ListView)findViewById(R.id.buy_list);
	    BaseAdapter adapter;
	    adapter = (BaseAdapter) lv.getAdapter();
	    if (adapter != null ) {
			((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();	
		}
	}
		
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG, "BuyTicketsActivity onCreate start" );
		super.onCreate(savedInstanceState);
		// The "Name" extra is both the title and the first words of the no-network alert.
		String activityName = getIntent().getStringExtra("Name");
		setTitle(activityName);
		
		// Inflate our UI  from its XML layout description.
		setContentView(R.layout.buy_tickets);
		
		LinearLayout BuyTicketsLayout = (LinearLayout) findViewById(R.id.linearlayout);
		
		// Set background image for the entire layout
		BuyTicketsLayout.setBackgroundResource(AppDomain.getResID(this.getApplicationContext(),"background","drawable"));
		
		// if no network 
		if (!ConnectivityService.networkAvailable())
		{		     
			// With no network the whole layout is hidden, so neither the list nor the buttons can
			// be used.
			BuyTicketsLayout.setVisibility(View.GONE);
			 
			// only alert user to network issue if this is not a bundle-restart.  this prevents the alert from popping up once per live orientation change
	        if (savedInstanceState == null) 
	        {
	    		AlertService.presentAlert(this, this.getResources().getText(R.string.no_network_connection), 
	    								 	activityName 
	    								 	+ " "
	    								 	+ this.getResources().getText(R.string.activity_requires_network_connection));
	        }					
		}
		else
		{
			Log.d(TAG, "setupTicketInfo call");
			// otherwise, we're good to go
			setupTicketInfo(null);
			Button goButton = (Button) findViewById(R.id.goBtn);
			goButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{						
					String promo = ((EditText)findViewById(R.id.promoCodeET)).getText().toString();
					processPromo(promo);
					Log.d(TAG, "clicked Promo Code button");
				}
			});
			
			Button addCartButton = (Button) findViewById(R.id.addCartBtn);
			addCartButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{						
					Log.d(TAG, "clicked Add to Cart button");
					try {
						
						// A null result leaves the user on this screen; only a non-null cart check
						// opens CartReviewActivity.
						CheckCartResponse ci = ShoppingCartService.checkCart(BuyTicketsActivity.this.getApplicationContext());
						
						if(ci != null) {
							Intent intent = new Intent().setClass(BuyTicketsActivity.this, CartReviewActivity.class);
							startActivity(intent);
						}
						
					}
					catch(AmpTicketsFailureResponseException afr) { 
						// A failure here is expected to carry a CheckCartResponse; only its first
						// error message is shown.
						CheckCartResponse checkCartResponse = (CheckCartResponse)afr.getResponse();
						List<String> errorMessages = checkCartResponse.getErrorMessages();
						if(errorMessages.size()>0) {
							String errorMessage = checkCartResponse.getErrorMessages().get(0);
							AlertService.presentAlert(BuyTicketsActivity.this, "Error", errorMessage);

						} else {
							AlertService.presentAlert(BuyTicketsActivity.this, "Error", "An unknown error has ocurred");
						}
						
					} catch (AmpTicketsException e) {
						e.printStackTrace();
						AlertService.presentAlert(BuyTicketsActivity.this, "Error", "An error has occurred.  Please try again later");
					}						
				}
			});
	
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// When a configuration change is delivered here instead of recreating the activity, the
		// list and its adapters stay as they are; this override only logs.
		Log.d(TAG,"onConfigurationChagned");
		
	}
	
	protected void processPromo(String promo) {
		GetMerchantPackageListRequest getMerchantPackageListRequest = new GetMerchantPackageListRequest();
		
		try
		{
			// Asks for detailed packages limited to promotions, with the typed code added whenever
			// the text is non-null.
			getMerchantPackageListRequest.setShowDetails(true);
			if(promo!=null) {
				getMerchantPackageListRequest.addPromoCode(promo);
			}
			getMerchantPackageListRequest.setPromosOnly(true);
			
			// SEND REQUEST
			Log.d(TAG, "Populate getMerchantPackageList response" );
			GetMerchantPackageListResponse getMerchantPackageListResponse = AccessoTicketServices.getMerchantPackageList(this.getApplicationContext(), getMerchantPackageListRequest);
			Log.d(TAG, "Done Populating getMerchantPackageList response" );
			List<GetMerchantPackageListResponse.MerchantPackage> getMerchantPackageLists = getMerchantPackageListResponse.getPackages();
			// Promo results not loaded yet are added to the packages already loaded. The whole list
			// is then rebuilt, so getMerchantPackageById also finds the promo packages.
			for (GetMerchantPackageListResponse.MerchantPackage mp : getMerchantPackageLists) {
				// Packages are matched by id, so a promo package already listed is not added
				// twice. If no package list was loaded, packages is null and the
				// NullPointerException catch below shows the generic alert.
				if (getMerchantPackageById(mp.getId()) == null) packages.add(mp);
			}
			
		    Log.d(TAG, "Package size is "+packages.size());
		    
		    // A fresh adapter is built because ListView reads the view-type count only when an
		    // adapter is set.
		    BuyTicketsActivity.SeparatedListAdapter adapter = new BuyTicketsActivity.SeparatedListAdapter(this);
		    	
			// A package whose section is already there is skipped, as setupListView gave the
			// group's first package the customer types of the whole group; a new promo package
			// joins that section as setupListView would have merged it.
			for (GetMerchantPackageListResponse.MerchantPackage mp : packages)
			{
				List<GetMerchantPackageListResponse.CustomerType> cp = mp.getCustomerTypes();
				BuyTicketsActivity.MenuAdapter madapter = new BuyTicketsActivity.MenuAdapter(this,cp,mp);
				// Section names follow setupListView's rule, with a fallback for packages without
				// a keyword. For example, a package with id "42" and no keyword gets section
				// "Promo_42", and its header shows "Promo".
				String section = mp.getKeyword();
				if(section == null) {
					section = "Promo_"+mp.getId();
				}
				section = section.split(",")[0];
				if(section.length()>20) section = section.substring(0,20);
				if(adapter.sections.containsKey(section)) {
					if(getMerchantPackageLists.contains(mp)) ((MenuAdapter)adapter.sections.get(section)).menuItems.addAll(cp);
					continue;
				}
				adapter.addSection(section, madapter);
				
			}
			
			ListView lv = (ListView)findViewById(R.id.buy_list);
		    // Replacing the adapter drops the old sections, so the loop above must rebuild every
		    // section, not just the promo ones.
		    lv.setAdapter(adapter);
		    
			adapter.notifyDataSetChanged();
			
		} catch (AmpTicketsException ate) {
			ate.printStackTrace();
			AlertService.presentAlert(this, "Error", "An error has occurred.  Please try again later");
		}
		catch (NullPointerException npe) {
			npe.printStackTrace();
			AlertService.presentAlert(this, "Error", "An error has occurred.  Please try again later");
		}
			
	}
	
	/**
	 * Populate the view with information about these tickets
	 */
	public void setupTicketInfo(String promo) 
	{
		Log.d(TAG, "Start setupTicketInfo" );
		
		Intent intent = getIntent();
		// An intent without "Id" yields 0.
		int id = intent.getIntExtra("Id", 0);
		
		
		if(id == 0) {
			products = new ArrayList<Product>();		
		}
		
		// The item's id decides which keywords the package request uses.
		keywords = ShoppingCartService.getKeywordsForItemID( id);
		
		Log.d(TAG, "Send getMerchantPackageListRequest" );
		GetMerchantPackageListRequest getMerchantPackageListRequest = new GetMerchantPackageListRequest();
		
		Log.d(TAG, "keyword tokens is 0" );
		try
		{
			// With no keywords for the item, every merchant keyword is requested instead.
			if(keywords.countTokens() == 0) {
				// Get the keywords and then add them to the package request
				GetMerchantKeywordsResponse response = AccessoTicketServices.getMerchantKeywords(this.getApplicationContext()); 
				
				List<String> kw_list = response.getKeywords();
				String[] kw_string_arr = new String[kw_list.size()];
				kw_list.toArray(kw_string_arr);
				// The list is joined with commas and then split on commas, so a keyword that
				// itself contains a comma becomes two tokens.
				String kwString = StringUtilities.join(kw_string_arr, ","); 
				keywords = new StringTokenizer(kwString,",");
			}
			while(keywords.hasMoreTokens()) {
				getMerchantPackageListRequest.addKeyword(keywords.nextToken());
			}
		}
		
		catch(AmpTicketsFailureResponseException afr) {
			afr.printStackTrace();
			// A failure response only alerts, and the package request below still runs, possibly
			// with no keywords. Any other AmpTicketsException ends the activity.
			GetMerchantKeywordsResponse  response = (GetMerchantKeywordsResponse )afr.getResponse();
			
			List<String> errorMessages = response.getErrorMessages();
			if(errorMessages.size()>0) {
				String errorMessage = response.getErrorMessages().get(0);
				AlertService.presentAlert(this, "Error", errorMessage);

			} else {
				AlertService.presentAlert(this, "Error", "An unknown error has ocurred");
			}
			
		}
		catch (AmpTicketsException ate) {
			ate.printStackTrace();
			// Returning after finish() keeps the package request from being sent for a closing
			// screen.
			finish();
			return;
		}
		// Populate response
		try
		{
			getMerchantPackageListRequest.setShowDetails(true);
			if(promo!=null) {
				getMerchantPackageListRequest.addPromoCode(promo);
			}
			
			
			// SEND REQUEST
			Log.d(TAG, "Populate getMerchantPackageList response" );
			GetMerchantPackageListResponse response = AccessoTicketServices.getMerchantPackageList(this.getApplicationContext(), getMerchantPackageListRequest);
			Log.d(TAG, "Done Populating getMerchantPackageList response" );
			
			// Only a successful response reaches setupListView, so packages keeps its earlier
			// value (or stays null) on any failure.
			setupListView(response);
			
		}
		catch(AmpTicketsFailureResponseException afr) {
			afr.printStackTrace();
			GetMerchantPackageListResponse  response = (GetMerchantPackageListResponse )afr.getResponse();
			
			List<String> errorMessages = response.getErrorMessages();
			if(errorMessages.size()>0) {
				String errorMessage = response.getErrorMessages().get(0);
				AlertService.presentAlert(this, "Error", errorMessage);

			} else {
				AlertService.presentAlert(this, "Error", "An unknown error has ocurred");
			}
			
		}
		catch (AmpTicketsException ate) {
			ate.printStackTrace();
			AlertService.presentAlert(this, "Error", "An error has occurred.  Please try again later");
		}
		catch (NullPointerException npe) {
			npe.printStackTrace();
			AlertService.presentAlert(this, "Error", "An error has occurred.  Please try again later");
		}
		
	}
	
	private void setupListView(GetMerchantPackageListResponse gmplResponse)
	{
		// The response list replaces packages, which also drops promo packages merged in by an
		// earlier processPromo.
		packages = gmplResponse.getPackages();
	
		// This local map shadows the keywords field; it maps each section name to the first
		// package seen with that name.
		HashMap<String,TicketPackage> keywords = new HashMap<String, TicketPackage>();
	    Log.d(TAG, "size of packages is "+packages.size());
	    
	    BuyTicketsActivity.SeparatedListAdapter adapter = new BuyTicketsActivity.SeparatedListAdapter(this);
	    	
		for (GetMerchantPackageListResponse.MerchantPackage mp : packages)
		{
			Log.d(TAG, "Looking at package named "+mp.getName());
			List<GetMerchantPackageListResponse.CustomerType> cps = mp.getCustomerTypes();
			String pkgKeywords = mp.getKeyword();
				
			// The section name is the first comma-separated keyword, cut to 20 characters. For
			// example, "Season Passes,Parking" gives "Season Passes", and "Annual Membership Plus
			// Pass" gives "Annual Membership Pl". A null keyword throws a NullPointerException,
			// which setupTicketInfo catches and reports.
			String firstKeyword = pkgKeywords.split(",")[0];
			if(firstKeyword.length() > 20) firstKeyword = firstKeyword.substring(0, 20);
			
			// Later packages in a group add their customer types to the list held for the group's
			// first package, so one section lists the rows of every package with that name.
			if(keywords.containsKey(firstKeyword)) {
				TicketPackage tp = keywords.get(firstKeyword);
				List<GetMerchantPackageListResponse.CustomerType> all = tp.cp;
				all.addAll(cps);					
			}
			else {
				keywords.put(firstKeyword, new TicketPackage(mp,cps));
			}
						
		}
		
		// Sections are added in HashMap iteration order, which need not match the order of the
		// response.
		Collection<String> c = keywords.keySet();
		Iterator<String> iter = c.iterator();
		
		while(iter.hasNext()) {
			String keyword = iter.next();
			TicketPackage tp = keywords.get(keyword);
			if(tp==null) Log.d(TAG, "tp is null");
			if(tp.cp == null) Log.d(TAG, "cp is null");
			if(tp.mp == null) Log.d(TAG,"mp is null");
			BuyTicketsActivity.MenuAdapter madapter = new BuyTicketsActivity.MenuAdapter(this,tp.cp,tp.mp);
			adapter.addSection(keyword, madapter);
			
		}
		
		 // LOAD LIST VIEW
	    ListView lv = (ListView)findViewById(R.id.buy_list);
	    lv.setAdapter(adapter);
	    
	    
	}
	
		 
	@Override
	public boolean onCreateOptionsMenu(Menu menu)  {
		// A single "Info" item with id 0.
		menu.add(0,0,0,"Info").setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every menu selection opens ShoppingCartInfoActivity, since "Info" is the only item.
		Intent intent = new Intent().setClass(this, ShoppingCartInfoActivity.class);
		startActivity(intent);

		return true;
	}
	
	/**
	 * A linear scan of packages that returns the first package whose id equals the given id, or
	 * null when none does.
	 */
	private MerchantPackage getMerchantPackageById(String id) {
		Iterator<MerchantPackage> mpI = packages.iterator();
		
		while(mpI.hasNext()) {
			MerchantPackage mp = mpI.next();
			if(mp.getId().equals(id)) {
				return mp;
			}				
		}
		
		return null;
	}
	


	

    /**
     * Caches a row's TextViews in the row view's tag so recycled rows skip findViewById.
     * MenuAdapter fills name, price and description; HeaderAdapter fills only name.
     */
    class ProductViewHolder
    {
    	TextView name;
		TextView price;
		TextView type;
		TextView description;
    }

	/**
	 * One section's rows, one per customer type. It is an inner class so getView can reach
	 * getMerchantPackageById and the packages list.
	 */
	private class MenuAdapter extends BaseAdapter
	{
		// by making this inner instead of static gives us a handle to the parent
		
		private LayoutInflater mInflater;
        /**
         * Customer types shown by this section; processPromo appends to this list when a promo
         * package shares the section.
         */
        private List menuItems;
		private Context ctx;
		private MerchantPackage merchantPackage;
		
		public MenuAdapter(Context context,List<GetMerchantPackageListResponse.CustomerType> items, MerchantPackage mp)
		{
			// Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            menuItems = items;
			ctx = context;
			merchantPackage = mp;
		}
		
		public int getCount()	{ return menuItems.size(); }
		/**
		 * Returns the position, not the customer type, so SeparatedListAdapter.getItem yields an
		 * Integer for a row.
		 */
		public Object getItem(int position)	{	return position; }
		public long getItemId(int position) { return position; }
		public View getView(int position, View convertView, ViewGroup parent)  
		{
        	ProductViewHolder productHolder;
        	final GetMerchantPackageListResponse.CustomerType row = (GetMerchantPackageListResponse.CustomerType)this.menuItems.get(position);
        	// Each row finds its own package by the row's package id, so in a merged section every
        	// row can still name the package it belongs to.
        	final GetMerchantPackageListResponse.MerchantPackage pkg = getMerchantPackageById(row.getPackageId());
        	// With the ViewHolder technique we can hold onto view objects that we find and then query their values or properties at will.
            if (convertView == null) 
            {
            	convertView = mInflater.inflate(R.layout.cell_ticket, null);
                productHolder = new ProductViewHolder();
                productHolder.name = (TextView)convertView.findViewById(R.id.ticketName);
                productHolder.price = (TextView)convertView.findViewById(R.id.ticketPrice);
                productHolder.description = (TextView)convertView.findViewById(R.id.ticketInfo);
                convertView.setTag(productHolder);
            }
            else 
            {
                productHolder = (ProductViewHolder) convertView.getTag();
            }
            
            String productName = row.getName();
            String description = "";
            
            // If no package has the row's package id, the row shows only the customer type name
            // and an empty description.
            if(pkg!=null) {
            	productName = pkg.getName() + "\n"+productName;
            	description = pkg.getDescription();
            }
            productHolder.name.setText(productName);
            // Prices are formatted as currency in the device's default locale.
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            productHolder.price.setText(nf.format(row.getRetailAmount()));
            productHolder.description.setText(description);
            
            
            final Spinner s = (Spinner)convertView.findViewById(R.id.ticketQty);
            
            // The quantity choices come from the quantity_array resource and are rebuilt on every
            // getView.
            ArrayAdapter adapter = ArrayAdapter.createFromResource(ctx, 
                    R.array.quantity_array, android.R.layout.simple_spinner_item);
            Log.d(TAG, "adapter is "+adapter.toString());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter); 
            
            // restore the quantity already in the cart once the spinner has its items
            Map cartMap = ShoppingCartService.getCart();
            
            // The cart is keyed by the customer type id boxed as an Integer.
            CartProduct prod = (CartProduct) cartMap.get(new Integer(row.getId()));
            // The cart quantity is used directly as the spinner index, so restoring it matches
            // only when the item at index n reads as n. Quantities at or beyond the item count
            // fall back to index 0.
            if(prod != null && prod.getQuantity() < s.getCount()) {
            	s.setSelection(prod.getQuantity());
            } else {
            	s.setSelection(0);
            }
            
            // Android spinners can also report the selection set above once the view is laid out,
            // so addToCart may run with the restored quantity, or 0, before the user touches the
            // spinner.
            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
				{
					// The quantity comes from the text of the chosen item, which must parse as an
					// integer. The cart entry uses the row's own package.
					int qty = Integer.parseInt(parent.getItemAtPosition(pos).toString());
					// if we have a new quantity for the item add/correct
					ShoppingCartService.addToCart(row, pkg, qty);
								
				}

				public void onNothingSelected(AdapterView<?> arg0) { }
            });
            
            return convertView;
        }
		
	}
	

	/**
	 * Supplies the header views for SeparatedListAdapter, one per section name, in the order the
	 * names were added.
	 */
	private class HeaderAdapter extends ArrayAdapter
	{
		 private LayoutInflater mInflater;
	     private List menuItems;
	     private Context ctx;
	     
	     public HeaderAdapter(Context context) {
	        super(context, R.layout.cell_ticket_header );
	        mInflater = LayoutInflater.from(context);
	        this.ctx =context;
	        this.menuItems = new ArrayList();
	     }
	        
	     @Override
	     public void add(Object object) {
	       // Each name goes both to the ArrayAdapter and to menuItems, and getCount and getView
	       // read only menuItems.
	       super.add(object);
	       this.menuItems.add(object);
	     }
	        
	     
	     public int getCount()	{ return menuItems.size(); }
	     
	     public Object getItem(int position) {	    	
	        return position;
	     }
	        
	     public long getItemId(int position) { return position; }
	        
	     public View getView(int position, View convertView, ViewGroup parent)  
	     {
	        	
	        	// only the part of the section name before the first '_' is shown
	        	String[] data = ((String) this.menuItems.get(position)).split("_");
	        	
	        	ProductViewHolder productHolder;

	        	// With the ViewHolder technique we can hold onto view objects that we find and then query their values or properties at will.
	            if (convertView == null) 
	            {
	            	convertView = mInflater.inflate(R.layout.cell_ticket_header, null);
	                productHolder = new ProductViewHolder();
	                productHolder.name = (TextView)convertView.findViewById(R.id.groupName);
	                convertView.setTag(productHolder);
	            }
	            else 
	            {
	                productHolder = (ProductViewHolder) convertView.getTag();
	            }

	            // Headers are drawn with a dark gray background so they stand apart from ticket
	            // rows.
	            productHolder.name.setText(data[0]);
	            convertView.setBackgroundColor(Color.DKGRAY);
	            
	            return convertView;
	      }
	        
	     
	}
	
	
	
	/**
	 * Allows us to make a sectioned up-down nav list
	 */
	public class SeparatedListAdapter extends BaseAdapter
	{

	     /**
	      * LinkedHashMap keeps sections in insertion order, which must match the order of the
	      * names in headers.
	      */
	     public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
	     /**
	      * getView asks this adapter for the header at each section's ordinal.
	      */
	     public final BuyTicketsActivity.HeaderAdapter headers;
	     /**
	      * View type 0 is reserved for headers; row types start at 1.
	      */
	     public final static int TYPE_SECTION_HEADER = 0;

	     public SeparatedListAdapter(Context context) 
	     {
	       headers = new BuyTicketsActivity.HeaderAdapter(context);
	     }

	     /**
	      * Adding the name to headers and the adapter to sections together keeps the two in the
	      * same order. A repeated name would add a second header but replace the section, which is
	      * why processPromo checks containsKey first.
	      */
	     public void addSection(String section, Adapter adapter) 
	     {
	       headers.add(section);
	       sections.put(section, adapter);
	     }

	     /**
	      * Positions are flattened as a header followed by that section's rows. For example, with
	      * sections A (2 rows) and B (3 rows), position 0 is "A", 1 and 2 are A's rows, 3 is "B",
	      * and 4 becomes B's row 0, since 4 - 3 = 1. Past the end it returns null.
	      */
	     public Object getItem(int position) 
	     {
	        for (Object section1 : sections.keySet()) 
	        {
	            Adapter adapter = sections.get(section1);
	            int size = adapter.getCount() + 1;

	            // check if position inside this section
	            if(position == 0) return section1;
	            if(position < size) return adapter.getItem(position - 1);

	            // otherwise jump into next section
	            position -= size;
	        }
	        return null;
	     }

	     public int getCount() 
	     {
	       // total together all sections, plus one for each section header
	       int total = 0;
	       // In the example above, the total is (2 + 1) + (3 + 1) = 7.
	       for(Adapter adapter : sections.values()) total += adapter.getCount() + 1;
	       return total;
	     }

	     public int getViewTypeCount() 
	     {
	       // assume that headers count as one, then total all sections
	       int total = 1;
	       // With two single-type sections this is 1 + 1 + 1 = 3, which covers types 0 to 2.
	       for(Adapter adapter : sections.values()) total += adapter.getViewTypeCount();
	       return total;
	     }

	     public int getItemViewType(int position) 
	     {
	       // Each section's types are offset past those of the sections before it. In the example,
	       // A's rows are type 1 and B's are type 2. Because ListView recycles views only within
	       // one type, a header view never reaches MenuAdapter's tag cast.
	       int type = 1;
	       
	       for(Object section1 : sections.keySet()) 
	       {
	           Adapter adapter = sections.get(section1);
	           int size = adapter.getCount() + 1;

	           // check if position inside this section
	           if(position == 0) return TYPE_SECTION_HEADER;
	           if(position < size) return type + adapter.getItemViewType(position - 1);

	           // otherwise jump into next section
	           position -= size;
	           type += adapter.getViewTypeCount();
	       }
	       return -1;
	     }

	     public boolean areAllItemsSelectable() { return false; }
	     /**
	      * Header rows cannot be clicked or selected.
	      */
	     public boolean isEnabled(int position) { return (getItemViewType(position) != TYPE_SECTION_HEADER); }

	     public View getView(int position, View convertView, ViewGroup parent) 
	     {
	       int sectionnum = 0;
	       for(Object section3 : sections.keySet()) 
	       {
	           Adapter adapter = sections.get(section3);
	           int size = adapter.getCount() + 1;

	           // check if position inside this section
	           if(position == 0) return headers.getView(sectionnum, convertView, parent);
	           if(position < size) return adapter.getView(position - 1, convertView, parent);

	           // otherwise jump into next section
	           position -= size;
	           sectionnum++;
	        }
	      return null;
	     }

	     public long getItemId(int position) { return position; }

	 }
	
	/**
	 * Pairs the first package of a keyword group with the list that gathers the customer types of
	 * every package in that group.
	 */
	private class TicketPackage {
		public MerchantPackage mp;
		public List<CustomerType> cp;
		
		public TicketPackage(MerchantPackage merchantPackage,
				List<CustomerType> cp) {
			this.mp = merchantPackage;
			this.cp = cp;
		}
		
	}
	
	private void showLoadingDialog(String string) {
	}
}

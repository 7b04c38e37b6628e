/*
 * Shows the printable tickets of one order as a list of barcode cells. onCreate reads the order ID
 * and a past-order flag from the launching intent. With no network it hides the info layout and
 * alerts. Otherwise it fetches the order through AccessoTicketServices.viewOrder and keeps only
 * the tickets whose printable flag is "1". Those tickets go to MenuAdapter, which draws each
 * barcode through BarCodeServices. If none qualify, a "no barcodes" text is added instead. Back
 * navigation uses the past-order flag to choose between returning to MainActivity and simply
 * finishing.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.tickets.AccessoTicketServices;
import com.zenvevia.amp.lib.tickets.AmpTicketsException;
import com.zenvevia.amp.lib.tickets.AmpTicketsFailureResponseException;
import com.zenvevia.amp.lib.tickets.BarCodeServices;
import com.zenvevia.amp.lib.tickets.ViewOrderResponse;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class TicketActivity extends ListActivity {
		
	private final static String TAG = "TicketActivity";
	
    private String orderNumber;
    /**
     * Written only by MenuAdapter.getView, which sets it to true as soon as any ticket row is
     * drawn.
     */
    boolean hasPrintable = false;
    /**
     * Read from the "isPastOrder" intent extra, defaulting to false, and used only by
     * onBackPressed to pick the back target.
     */
    boolean isPastOrder;
    
    @Override
	public void onStart() 
	{
		super.onStart();
		// Starts the Flurry analytics session with the key from resources; onStop ends it, so each
		// visible period forms one session.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
      	FlurryAgent.onEndSession(this);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The extra must hold a decimal number, because it is passed to Long.parseLong before the
        // order is fetched.
        this.orderNumber = getIntent().getStringExtra("OrderID");
        isPastOrder = getIntent().getBooleanExtra("isPastOrder", false);
        Log.d(TAG,"Order number is" + orderNumber);
        String activityName = "Order: " + orderNumber;
        this.setTitle(activityName);
        this.setContentView(R.layout.ticket_order);
        
        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.linearlayout);
	 	// The background drawable is looked up by the name "background" at run time rather than
	 	// through a compiled resource ID.
	 	infoLayout.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));

	 		 		
 		if (!ConnectivityService.networkAvailable()) 
		{
			infoLayout.setVisibility(View.GONE);
			// savedInstanceState is non-null when the activity is recreated, for example after
			// rotation, so the alert shows only on the first creation.
			if (savedInstanceState == null) 
			{
				AlertService.presentAlert(this, getResources().getText(R.string.no_network_connection), activityName + " " + getResources().getText(R.string.activity_requires_network_connection));
			}

		} 
 		else 
 		{
 			try 
 			{
 				ViewOrderResponse ticketInfo = AccessoTicketServices.viewOrder(this.getApplicationContext(), Long.parseLong(this.orderNumber));

 				List<ViewOrderResponse.Ticket> Tickets = ticketInfo.getTicketDetails();
 				//parse out the ones that have --PRINTABLE-- flag to a diff array
 				List<ViewOrderResponse.Ticket> printableTicket= new ArrayList<ViewOrderResponse.Ticket>();
 				
 				for (ViewOrderResponse.Ticket t : ticketInfo.getTicketDetails()){
 					// The flag is compared as trimmed text, so " 1 " counts as printable while
 					// "0", "true" or "" do not.
 					if (t.getPrintable().trim().equals("1"))
 					{
 		 				printableTicket.add(t);
 					}
 					
 				}
 			    if (printableTicket.size()>0){

 					 //set list adapter for listview
 					 this.setListAdapter(new MenuAdapter(this, printableTicket))	; 	
 					// Below the list, the TextView found in textview_scroll is added to
 					// listHolder.
 					LinearLayout ll = (LinearLayout)findViewById(R.id.listHolder);
					LayoutInflater inflator = LayoutInflater.from(this.getApplicationContext());
					View view = inflator.inflate(R.layout.textview_scroll, null);
					TextView tv = (TextView)view.findViewById(R.id.tvScroll);
					ll.addView(tv);//text to be shown
 					
 			    }
 			    else{
 					// With no printable tickets, no adapter is set and the no-barcodes message is
 					// added to listHolder.
 					LinearLayout ll = (LinearLayout)findViewById(R.id.listHolder);
					LayoutInflater inflator = LayoutInflater.from(this.getApplicationContext());
					View view = inflator.inflate(R.layout.textview_nobarcodes, null);
					TextView tv = (TextView)view.findViewById(R.id.noBarcodes);
					ll.addView(tv);//text to be shown

 			    }
 			} 
 			catch (AmpTicketsFailureResponseException e) 
 			{	
 				// The failure exception carries the parsed response; it must hold at least one
 				// error message, and only the first is shown.
 				ViewOrderResponse r = (ViewOrderResponse)e.getResponse();
  				String errorCode = (String) r.getErrorCodes().get(0);
  				String errorMessage = (String) r.getErrorMessages().get(0);
 				AlertService.presentAlert(this, "Error", errorMessage);
 			} 
 			catch (AmpTicketsException e) 
 			{
 				AlertService.presentAlert(this, "Error", "An error has occurred retrieving your ticket image.  Please try again later");
				e.printStackTrace();
 			}
 			
	 		//empty the old shopping cart
			ShoppingCartService.emptyCart();
 		}	 		

    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key is consumed here so the custom navigation in onBackPressed always applies.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		onBackPressed();
    		return true;
    	}
		return super.onKeyDown(keyCode, event);
	}
       
    @Override
    public void onBackPressed() {
 
    	//if they came from the past order menu, they have a back button
    	// return to that listview
    	
    	if (isPastOrder == false )
    	{
    		Log.d(TAG,"back pressed, not past order");
	        // CLEAR_TOP removes the activities above an existing MainActivity, including this one,
	        // and SINGLE_TOP delivers the intent to that instance instead of creating a new one.
	        Intent intent = new Intent().setClass(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
    	}
    	else
    	{	
    		Log.d(TAG,"back pressed, is past order");
    		// For a past order, finishing returns to the activity that started this one.
    		finish();
        }
    	
    		
    }
    
  
    
    private void showLoadingDialog(String message) {
	}
    
    
    /**
     * Binds ticket objects to cell_barcode rows and reuses row views through a ProductViewHolder
     * stored in each view's tag.
     */
    private class MenuAdapter extends BaseAdapter{
	    private LayoutInflater mInflater;
	    /**
	     * Raw list of ViewOrderResponse.Ticket; getView casts each entry back to Ticket.
	     */
	    private List menuItems;

	    public MenuAdapter(Context context, List menuItems){    	
	        mInflater = LayoutInflater.from(context);
	        this.menuItems = menuItems;
	    }

	    public int getCount() {
	        return menuItems.size();
	    }

	    public Object getItem(int position) {
	        // Returns the index itself, not the ticket; callers needing the ticket must look it up
	        // in menuItems.
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	  
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ProductViewHolder holder;
	    	ViewOrderResponse.Ticket row = (ViewOrderResponse.Ticket)menuItems.get(position);

	        hasPrintable = true;
	        
        	Log.d(TAG, row.toString());
	    	// A new row is inflated and its child views looked up only when there is no recycled
	    	// view; otherwise the holder is taken from the tag.
	    	if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.cell_barcode, null);

	            holder = new ProductViewHolder();
	            
	            //the name of the package bought
                holder.type = (TextView) convertView.findViewById(R.id.groupName);
	            //name of ticket 
                holder.name = (TextView) convertView.findViewById(R.id.ticketName);
                // barcode string, number
                holder.barcodeString = (TextView) convertView.findViewById(R.id.barcodeId);
                //the barcode itself
                holder.barcodeImage = (ImageView) convertView.findViewById(R.id.barcode_image);
  	            convertView.setTag(holder);
	        } else {
	            holder = (ProductViewHolder) convertView.getTag();
	        }

            holder.type.setText(row.getPackageName());
            holder.name.setText(row.getCustomerTypeName());
            holder.barcodeString.setText(row.getBarcode());

            try {
				// The barcode text must parse as a long. The image is regenerated on every getView
				// call, including when a scrolled row is recycled.
				Drawable bar_code_drawable = BarCodeServices.getBarCodeImage(getApplicationContext(), Long.parseLong(row.getBarcode())); 
				holder.barcodeImage.setImageDrawable(bar_code_drawable);

            } catch (AmpTicketsException e) {
				// The image is cleared so that a recycled row does not keep the previous ticket's
				// barcode.
				holder.barcodeImage.setImageDrawable(null);
				AlertService.presentAlert(getApplicationContext(), "Error", "There was a problem generating your barcode images.  Please try again later");
				e.printStackTrace();
 			}	
            
            return convertView;
	    }
	    
	    class ProductViewHolder {
	    	TextView name;
	    	TextView barcodeString;
	    	TextView type;
	    	ImageView barcodeImage;
	    }
	}
 
}

/*
 * Builds the cells for a list or grid of menu items. Items of type "Header" become non-scrolling
 * web views filled with HTML from AMPListActivity.getHeaderHtml. All other items become an image
 * and a name. The two view types have separate holders, so recycled views are never bound with the
 * wrong layout. Images load through an injected ImageLoader, using options cached for one cell
 * width. Names of products that have not been purchased are greyed. init, or the two-argument
 * constructor, must run before use, because it sets the list, the inflater and the context.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPListActivity;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class ImageMenuAdapter extends AmpAdapter {

	public static final String TAG = "ImageMenuAdapter";
    
    /**
     * Kept by reference, so the caller's list and this adapter share state; changes to it need
     * notifyDataSetChanged.
     */
    private List<Item> menuItems;
    private LayoutInflater mInflater;
    
    private Activity ctx;
    
    private DisplayImageOptions options;
    private ImageParams params;
	private boolean isTypeColor = false;
	
	@Inject protected Provider<ImageLoader> providerForImageLoader;
	
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();	
	
	@Inject private BillingManager billingManager;
	
	public ImageMenuAdapter(Activity context, List<Item> items) {
		super(context);
    	setupAdapter(context,items);
    }
	
	
	/**
	 * Injection constructor: menuItems stays null, so getCount throws until init is called.
	 */
	@Inject
	public ImageMenuAdapter(Context context){
		super(context);
	}
	
	public void init(Activity context, List<Item> items, int rootId) {		
		super.init(rootId);
		setupAdapter(context, items);
	}
	
	private void setupAdapter(Activity context, List<Item> items) {
    	menuItems = items;
    	mInflater = LayoutInflater.from(context);
    	ctx = context;
    	
		// The colour flag becomes true only for a MenuActivity with a non-zero root id. A
		// MenuActivity at root 0 leaves the flag at its previous value, which starts as false.
		if(context instanceof MenuActivity){
			MenuActivity menuActivity = (MenuActivity) ctx;
            if (menuActivity.getRootId()!=0)
			    setTypeColor(true);
		}else{
			setTypeColor(false);
		}
	}
    
    public int getCount() {
    	return menuItems.size();
    }
    
    public int getViewTypeCount(){
    	// Must equal the number of values getItemViewType returns, 0 for headers and 1 for
    	// everything else.
    	return 2;
    }

    public Object getItem(int position) {
        // Returns the position rather than the Item; getItemId below does the same, and callers
        // rely on this to index their lists.
        return position;
    }

    public int getItemViewType(int pos){
    	Item row = menuItems.get(pos);
    	if(row.getItemType().equalsIgnoreCase("Header"))
    		return 0;
    	else
    		return 1;
    }
    public long getItemId(int position) {
        return position;
    }
    
    private String getHeaderHtml(Item row){
    	return AMPListActivity.getHeaderHtml(row.getId(), row.getContent(), ctx);

    }

    public View getView(int position, View convertView, ViewGroup parent) {
       Item row = menuItems.get(position);             
       
       if(row.getItemType().equalsIgnoreCase("Header")){
           HeaderViewHolder headerHolder;
           if (convertView == null) {         
           	convertView = mInflater.inflate(R.layout.cell_header, null);
           	

               headerHolder = new HeaderViewHolder();
               headerHolder.webview = (WebView)convertView.findViewById(R.id.webview);
               convertView.setTag(headerHolder);
           }else {               
            headerHolder = (HeaderViewHolder) convertView.getTag();
           }

        headerHolder.webview.setVerticalScrollBarEnabled(false);
        headerHolder.webview.setHorizontalScrollBarEnabled(false);
        headerHolder.webview.setBackgroundColor(0x00000000);
        
        // Consuming every touch keeps the header web view from scrolling or reacting to taps.
        headerHolder.webview.setOnTouchListener(new View.OnTouchListener() {
	           @Override
	           public boolean onTouch(View v, MotionEvent event) {
	              Log.d(TAG,"Touched header. don't move!");
	              return true;
	           }
	       });
        
        String html = getHeaderHtml(row);
        headerHolder.webview.loadData(html, "text/html", "utf-8");
        
       }else{
           MenuViewHolder menuHolder;
           if (convertView == null) {         
           	convertView = mInflater.inflate(R.layout.cell_image_menu, null);
           	
               menuHolder = new MenuViewHolder();
               menuHolder.icon = (ImageView)convertView.findViewById(R.id.image);
               menuHolder.text = (TextView)convertView.findViewById(R.id.name);               
               // The layout's own text colours are saved once at inflation, so a recycled cell can
               // be reset after being greyed or given a custom colour.
               menuHolder.defaultTextColor = menuHolder.text.getTextColors();
               
               convertView.setTag(menuHolder);
           }else {               
            menuHolder = (MenuViewHolder) convertView.getTag();
           }
           
           // If the item is a placeholder then clear the image
           if (row.getItemType().equalsIgnoreCase("NoItems")) {
        	   // A "NoItems" placeholder gets no image; only the image is cleared here.
        	   menuHolder.icon.setImageDrawable(null);
           } else {
        	   // The cell width may still be 0 before layout, which affects which options
        	   // getOptions caches.
        	   providerForImageLoader.get().displayImage(row.getImageUrl(), menuHolder.icon, getOptions(menuHolder.icon.getWidth()),animateFirstListener );
        	   menuHolder.text.setText(row.getName());

        	   // See whether this item is a product that hasn't been purchased
        	   String productId = row.getItemExtraProperty("AndroidProductId");
        	   // Order matters: an unpurchased product is always grey (alpha 200, grey 136), even
        	   // if it has a custom colour. A getTextColor of 0 means no custom colour, so the
        	   // layout default is restored.
        	   if (productId != null && !billingManager.isPurchased(productId)) {
        		   menuHolder.text.setTextColor(Color.argb(200, 136, 136, 136));
        	   } else if (getTextColor(row) != 0) {
            	   menuHolder.text.setTextColor(getTextColor(row));
        	   } else {
        		   menuHolder.text.setTextColor(menuHolder.defaultTextColor);
        	   }

        	   // The name is set as the description on the cell, its text and its image for
        	   // accessibility services.
        	   convertView.setContentDescription(row.getName());
        	   menuHolder.text.setContentDescription(row.getName());
        	   menuHolder.icon.setContentDescription(row.getName());
           }
        
       	convertView.setBackgroundColor(0x00000000);
       }
       
       return convertView;
    }
        
    
    static class HeaderViewHolder {
        WebView webview;
    }
    
    
    static class MenuViewHolder {
        ImageView icon;
        TextView text;        
        ColorStateList defaultTextColor;
    }
    
    
    /**
     * The first call fixes the base width and caches its options. Later calls with that width
     * reuse them, while any other width builds new options each time without caching. For example,
     * if the first call passes 0 and the rest pass 120, every call with 120 creates fresh options.
     */
    public DisplayImageOptions getOptions(int width) {
    	if (params==null) {
    		params = new ImageParams(width,-1, false);
    		this.options = params.createNewOptions();
    	}
    		
    	DisplayImageOptions options;
    	
    	if (width!=params.getWidth()) {
        	ImageParams customParams = new ImageParams(width,-1, false);
    		options = customParams.createNewOptions();
    	} else {
    		options = this.options;
    	}
		return options;
    }

	public void setTypeColor(boolean isTypeColor) {
		this.isTypeColor = isTypeColor;
	}
	
	public boolean isTypeColor() {
		return isTypeColor;
	}
}

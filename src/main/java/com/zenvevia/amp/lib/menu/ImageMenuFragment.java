/*
 * Shows menu items in a list through ImageMenuAdapter, beside a home image that cross-fades
 * through six drawables. A Handler task runs every 50 ms while the fragment is resumed and lowers
 * an alpha counter by 20 from 1500. Only once the counter is below 255 does the front image's
 * alpha change, so each image holds for about 3 seconds and then fades over about 0.65 seconds. At
 * 0 the front image takes the current back image, and the back image moves on to the next
 * drawable. onResume starts the task and onPause stops it.
 */
package com.zenvevia.amp.lib.menu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.util.List;

public class ImageMenuFragment extends AbstractMenuFragment {
		
	private final String TAG = "ImageMenuFragment";
	@Inject ImageMenuAdapter imageMenuAdapter;
	private ImageView frontImage;
	private ImageView backImage;
	
	
	/**
	 * Index of the drawable put in front at the next swap; starting at 1 means the first swap
	 * shows the second drawable.
	 */
	private volatile int homeImageIndex = 1;

    private int[] homeImageImages = new int[] {
    	R.drawable.homepage_image1,
    	R.drawable.homepage_image2,
    	R.drawable.homepage_image3,
    	R.drawable.homepage_image4,
    	R.drawable.homepage_image5,
    	R.drawable.homepage_image6
    };
    
    /**
     * Indexed together with homeImageImages, so the string array needs at least six entries.
     */
    private String[] imageDescriptions;
    
    /**
     * Despite the name, this is the starting value of the alpha counter, not a time: 1500 takes 63
     * ticks (about 3.15 s) to fall below 255.
     */
    private int MAX_ALPHA_TIMER = 1500;
    
    private int alpha;
    private Handler mHandler;
	
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return super.onCreateView(inflater, container, savedInstanceState, R.layout.image_menu);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        
    	frontImage = (ImageView) getView().findViewById(R.id.homepage_top);
    	backImage = (ImageView) getView().findViewById(R.id.homepage_bottom);
    	alpha = MAX_ALPHA_TIMER;
    	
    	imageDescriptions = getResources().getStringArray(R.array.home_images_description);
    }
    
    @Override
    public void onResume() {
		super.onResume();
		
		if(mHandler == null)
		    mHandler = new Handler();
		// Removing the task first keeps repeated resumes from running two rotation loops at once.
		mHandler.removeCallbacks(mRotateImageTask);
		mHandler.postDelayed(mRotateImageTask, 10);
    }
    
	@Override
	public void onPause() {
		super.onPause();
		if(mHandler != null)
		    mHandler.removeCallbacks(mRotateImageTask);
	}
    
    private Runnable mRotateImageTask = new Runnable() {
        public void run() {
            alpha -=20;
            
            // Clamping makes the counter land exactly on 0, which is the condition that triggers
            // the swap.
            if(alpha<0)
                alpha = 0;
            if(alpha < 255){
                getActivity().runOnUiThread(new Runnable(){
            		public void run() {
            			frontImage.setAlpha(alpha);
            		
		                // if we've finished fading out, replace the image
		                if(alpha == 0){
		                    frontImage.setImageResource(homeImageImages[homeImageIndex]);
                            frontImage.setContentDescription(imageDescriptions[homeImageIndex]);
		                    Log.d(TAG,"frontImage height:" + frontImage.getHeight() + " width:" + frontImage.getWidth() );
		                    // Resets the counter and shows the new front image fully opaque for
		                    // the next hold period.
		                    alpha = MAX_ALPHA_TIMER;
		                    frontImage.setAlpha(255);
		                    
		                    Log.d(TAG,"set front Image:" + homeImageIndex);
		                    homeImageIndex++;
		                    // Wraps around after the sixth drawable, so the cycle runs 1, 2, …, 5,
		                    // 0, 1, and so on.
		                    if(homeImageIndex >= homeImageImages.length)
		                        homeImageIndex = 0;
		                        
		                    backImage.setImageResource(homeImageImages[homeImageIndex]);
		                    
		                    Log.d(TAG,"set back image:" + homeImageIndex);
		                }
		            }
                });
            }
            
            // Reschedules itself every time; only onPause's removeCallbacks stops the loop.
            mHandler.postDelayed(this, 50);
        }
    };

	@Override
	public List<Item> populateMenuItems(int id) {
		return ItemManager.getMenuItems(id);
	}
	
	@Override
	public void setupListAdapter() {

		// Initialise the list
		imageMenuAdapter.init(getActivity(), menuItems, rootId);
		setListAdapter(imageMenuAdapter);

        ListView lv = getListView();
        
        DatabaseService database = Factory.getMainDatabase();
        String div;
        try {
        	// The lock is released in finally, so a failed query does not leave the database
        	// locked.
        	database.lock();
        	div = database.getItemExtraProperty(rootId, "separatorrgbstring");
        } finally {
        	database.unlock();
        }
        
        Log.d("MenuActivity", "div is " + div);
        
          // Dividers are hidden and the cache colour hint is fully transparent, whatever separator
          // value was read above.
          lv.setDividerHeight(0);
          int cch = AppDomain.getResID(LibraryApplication.context, "cache_color_hint", "drawable");
          Log.d("MenuActivity", "Cache color hint is " + cch);
          lv.setCacheColorHint(Color.argb(0, 0, 0, 0));

        // Set up the item click listener
        setupOnItemClickListener();
	}

	public void handleItemClick(long id, int position) {
		
		Intent newIntent = new Intent();
		// The adapter's getItemId returns the position, so the id indexes menuItems directly.
		Item line = menuItems.get((int) id);
		newIntent = Factory.getNavigationManager().getIntentForItem(getActivity(), line);
		
		// A null intent means the item has no screen to open, so no loading dialog is shown.
		if (newIntent != null) {
			showLoadingDialog(newIntent.getStringExtra("Name"));
			startActivity(newIntent);
		}
		
    }
}

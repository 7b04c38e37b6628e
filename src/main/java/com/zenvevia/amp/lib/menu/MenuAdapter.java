/*
 * Renders a list of Item rows as menu cells in one of three modes: item, survey or bookmark. One
 * of the init overloads must run before the list is shown, because it sets the base menu id, the
 * cell layout, the rows and the mode. getView splits rows typed "Header", built by the base
 * class's header helpers, from regular rows. Regular rows reuse a cached view holder, then get the
 * base class's background, text colour and row height, and finally setupRow. setupRow fills the
 * text, optional text size, purchase greying and mode-specific icons. In bookmark mode the delete
 * button forwards clicks to the BookmarkDelegate.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.survey.SurveyAnswer;
import com.zenvevia.amp.lib.web.Bookmark;
import com.google.inject.Inject;

import java.util.List;

public class MenuAdapter extends AmpAdapter {
	/**
	 * Chooses which branch of setupRow fills the icons: SURVEY shows checkmarks for SurveyAnswer
	 * rows, ITEM loads icons and disclosure indicators, and BOOKMARK shows the URL and a delete
	 * button.
	 */
	public enum MenuType{
		ITEM,
		SURVEY,
		BOOKMARK
	}

	public static final String TAG = "MenuAdapter";

	/**
	 * Rows indexed by list position; init and update replace the whole reference, while remove
	 * edits the list in place.
	 */
	protected List<Item> items;

	private MenuType menuType;
	
	private int layoutId;
	
	/**
	 * Set only by the init overload that takes a delegate; when it stays null, delete-button
	 * clicks do nothing.
	 */
	private BookmarkDelegate bookmarkDelegate;

	public interface BookmarkDelegate{
		public void toggleBookmark(int position);
	}

	@Inject
	BillingManager billingManager;
	
	@Inject public MenuAdapter(Context context) {
		super(context);
	}


	public void init(Activity activity, List<Item> items, MenuType menuType, int menuId, BookmarkDelegate bookmarkDelegate){
		init(activity, items, menuType, R.layout.cell_menu, menuId);
		this.bookmarkDelegate = bookmarkDelegate;
	}
	
	public void init(Activity activity, List<Item> items, MenuType menuType, int menuId){
		init(activity, items, menuType, R.layout.cell_menu, menuId);
	}

	/**
	 * items must be assigned here before the list asks for getCount, which dereferences it.
	 */
	public void init(Activity activity, List<Item> items, MenuType menuType, int layoutId, int menuId){
		super.init(menuId);
		setLayoutId(layoutId);
		this.items = items;
		setMenuType(menuType);
	}
	
	public void update(List<Item> items){
		this.items = items;
		
		this.notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {	
		return items.size();
	}	
	
	/**
	 * Two view types matching getItemViewType, 0 for headers and 1 for all other rows, so the list
	 * only hands a recycled regular cell to a regular row.
	 */
	@Override
	public int getViewTypeCount() {        
	    return 2;                
	}   
	
	/**
	 * Returns the position itself, boxed as an Integer, not the Item at that position.
	 */
	@Override public Object getItem(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {      
	    Item row = items.get(position);	    
	    return row.getItemType().equalsIgnoreCase("Header") ? 0 : 1; 
	}  

	@Override public long getItemId(int position) {
		return position;
	}


	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh the list after removing.
	 */
	public void remove(int position){
		items.remove(position);
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
	    
	    Item row = items.get(position);
	   	 	    
	    // Non-clickable header
	    if(row.getItemType().equalsIgnoreCase("Header")){
	    	// we have header
	    	String headerType = (String) row.getItemExtraProps().get("headertype");
	    	
	    	// An image header is used only when the row's "headertype" extra property equals
	    	// "image", ignoring case; a missing property falls through to the text header.
	    	if(headerType != null && headerType.equalsIgnoreCase("image")){
	    		convertView = this.setupImageHeader(convertView, row);
	    	}
	    	else{
	    		convertView = this.setupHeader(convertView, row);
	    	}
	    }
	    else{
	    	 
	    	AmpAdapter.MenuViewHolder menuHolder = null;

	        if (convertView == null) {
	            convertView = getInflater().inflate(getLayoutId(), parent, false);
	
	            menuHolder = new AmpAdapter.MenuViewHolder();
	            menuHolder.text = (TextView) convertView.findViewById(R.id.name);
	            // The original text colours are kept in the TextView's tag so setupRow can restore
	            // them for rows without a custom colour. Otherwise a recycled cell would keep the
	            // previous row's colour.
	            menuHolder.text.setTag(menuHolder.text.getTextColors());
	            menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);	
	            menuHolder.nextarrow = (ImageView)convertView.findViewById(R.id.nextarrow);

	            // The link view is looked up only at inflation and only in bookmark mode, so it
	            // stays null in the other modes; the bookmark branch of setupRow relies on it.
	            if(getMenuType() == MenuType.BOOKMARK){
	            	// we have a bookmark scene
	            	menuHolder.link = (TextView)convertView.findViewById(R.id.link);
	            	LinearLayout menubar = (LinearLayout)convertView.findViewById(R.id.menubar);
	            	menubar.setLayoutParams(new LinearLayout.LayoutParams(220, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
	            }
	    
	            convertView.setTag(menuHolder);
	        }
	        else {
	        	menuHolder = (AmpAdapter.MenuViewHolder) convertView.getTag();
	        }
	              
	        
	    	// setBackground and setupRowHeight return a view, so convertView is reassigned after
	    	// each call before it is returned.
	    	convertView = this.setBackground(row, convertView);	    	
	    	this.setTextColor(row, menuHolder);
	    	convertView = this.setupRowHeight(convertView, row, menuHolder);	    	
	    	this.setupRow(row, menuHolder, position);
	    }
	   	    
	    return convertView;
	}
	
		
	private void setupRow(Item row, final MenuViewHolder menuHolder, final int position){
		menuHolder.text.setText(row.getName());
		setTextColor(row, menuHolder);
		// A text colour of 0 means the row has no custom colour, so the default ColorStateList
		// saved at inflation is put back.
		if (getTextColor(row) == 0) {
			menuHolder.text.setTextColor((ColorStateList) menuHolder.text.getTag());
		}
		
		// Custom sizing applies only when a "MenuSizeLarge" app setting exists, meaning it differs
		// from the -1 default; handleTextSize then picks the size from the user's saved choice.
		if(LibraryApplication.getAppDomainSettingInt("MenuSizeLarge", -1) != -1){
			// we have different menu sizes to handle
			Log.d(TAG, "have menuSize setting");
			handleTextSize(menuHolder.text);
		}
		else{
			Log.d(TAG, "no menu size setting");
		}
		
		//if item has android product id, and that product id has not been purchased, then display text in grey
		String androidProductId = row.getItemExtraProperty("AndroidProductId");
		
		// Runs after the colour setup, so a product that has not been purchased always shows grey
		// at alpha 200, overriding any custom colour.
		if(androidProductId != null && !billingManager.isPurchased(androidProductId) ){
			menuHolder.text.setTextColor(Color.argb(200, 136, 136, 136));
		}
		
		if(getMenuType() == MenuType.SURVEY){
			// we have a survey scene
			if(row.getItemType().equalsIgnoreCase("SurveyAnswer")){
				// Relies on rows typed "SurveyAnswer" being SurveyAnswer instances; any other
				// class throws ClassCastException here.
				SurveyAnswer answer = (SurveyAnswer)row;				
				menuHolder.icon.setImageDrawable(getContext().getResources().getDrawable(answer.getCheckmarkDrawable()));
				menuHolder.nextarrow.setImageDrawable(null);
			}
		}
		else if(getMenuType() == MenuType.ITEM){
			if(row.getItemType().equalsIgnoreCase("NoItems")){
				// do not show icons for 'NoItems' row
				menuHolder.icon.setImageDrawable(null);
				menuHolder.nextarrow.setImageDrawable(null);
			}
			else{
				// load icon
				if(row.getImageFileName() == null || row.getImageFileName().trim().length() <= 0 || row.getImageFileName().contains("spacer.gif")){
					// no icon specified, do something
					//but only if the setting says so
					if(!LibraryApplication.context.getResources().getBoolean(R.bool.use_spacer)){
						menuHolder.icon.setVisibility(View.GONE);
					}
					
				}
				else{
					menuHolder.icon.setVisibility(View.VISIBLE);
					// The icon's current layout width is passed so loadIcon can size the image to
					// the cell.
					int iconWidth = menuHolder.icon.getLayoutParams().width;
					
					this.loadIcon(position, row, iconWidth, menuHolder.icon);
				}
				
				this.setDisclosureInd(row, menuHolder);
			}
		}
		else{
			// Reached for BOOKMARK mode.
			menuHolder.icon.setImageDrawable(null);
			menuHolder.nextarrow.setImageResource(R.drawable.delete_btn);
			menuHolder.icon.setVisibility(View.GONE);
			
			menuHolder.link.setVisibility(View.VISIBLE);
			menuHolder.link.setText(((Bookmark)row).getUrl());
			
			// A new listener is set on every bind so the captured position matches the row now
			// shown in this recycled cell.
			menuHolder.nextarrow.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(bookmarkDelegate != null){
						bookmarkDelegate.toggleBookmark(position);
					}
					
				}				
			});

		}
		
	}
	
	/*
	 * Handle texting sizing
	 */
	private void handleTextSize(TextView textView){

		// The saved option is read from the "ttt_prefs" preferences, defaulting to "medium", and
		// mapped to the MenuSizeSmall, MenuSizeMedium or MenuSizeLarge setting. For example,
		// "large" with MenuSizeLarge=20 calls setTextSize(20), which is in scaled pixels. An
		// unknown option or a missing setting leaves -1, and the size is then unchanged.
		SharedPreferences settings = getContext().getSharedPreferences("ttt_prefs", Context.MODE_PRIVATE);
		
		String selectedText = settings.getString("savedTextOption", "medium");
		
		int desiredSize = -1;	
		Log.d(TAG, "checking desired text size. selectedText is " + selectedText);
		
		//check to see if we have special menu sizes
		if(selectedText.equals("small")){
			desiredSize =  LibraryApplication.getAppDomainSettingInt("MenuSizeSmall", -1);
		}
		else if(selectedText.equals("medium")){
			desiredSize = LibraryApplication.getAppDomainSettingInt("MenuSizeMedium", -1);			
		}
		else if(selectedText.equals("large")){
			desiredSize = LibraryApplication.getAppDomainSettingInt("MenuSizeLarge", -1);			
		}
		
		Log.d(TAG, "setting desired text size:" + desiredSize);
		
		if(desiredSize != -1){
			//found text size
			textView.setTextSize(desiredSize);
		}
		
		
	}
	
	/**
	 * Clears the favourite flag through ItemManager using the row's URL and name; the list itself
	 * is left unchanged.
	 */
	private void removeBookmark(int position){
		Log.d(TAG, "toggle favorite");
		Bookmark row = (Bookmark)items.get(position);
		
		ItemManager.setFavorite(row.getUrl(),row.getName(), false);
	}

	
	public MenuType getMenuType() {
		return menuType;
	}

	public void setMenuType(MenuType menuType) {
		this.menuType = menuType;
	}


	public int getLayoutId() {
		return layoutId;
	}


	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}
	
	

}

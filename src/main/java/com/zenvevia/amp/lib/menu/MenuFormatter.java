/*
 * Builds MenuSettings cell-formatting values from two sources: the app-wide domain settings in
 * getGlobalSettings and a menu's extra properties from the main database in getMenuSettings. Every
 * numeric field starts at NOT_SET and every string at null. A field is overwritten only when its
 * key is present and not blank, so callers can tell which values were configured. Colour strings
 * go through ColorService and numbers through Integer.parseInt on the trimmed value. Database
 * reads hold the database lock and release it in a finally block.
 */
package com.zenvevia.amp.lib.menu;

import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.HashMap;
import java.util.Map;

public class MenuFormatter {

	private final String TAG = "MenuFormatter";
	
	private int menuId;
	
	public static class MenuSettings{
		
		/**
		 * Sentinel that all int fields start at, marking a value that was never configured.
		 */
		public static final int NOT_SET = -124;
		
		private int childrenTextColor = NOT_SET;
		private int childrenBkgColor = NOT_SET;
		private int childrenRowHeight = NOT_SET;
		private int childrenDiscWidth = NOT_SET;
		private int childrenMenuIconWidth = NOT_SET;
		private String childrenDiscInd;
		private String cellType;
		private String childrenBkgImagePath;
		
				
		public int getChildrenTextColor() {
			return childrenTextColor;
		}
		public void setChildrenTextColor(int childrenTextColor) {
			this.childrenTextColor = childrenTextColor;
		}
		public int getChildrenBkgColor() {
			return childrenBkgColor;
		}
		public void setChildrenBkgColor(int childrenBkgColor) {
			this.childrenBkgColor = childrenBkgColor;
		}
		public int getChildrenRowHeight() {
			return childrenRowHeight;
		}
		public int getChildrenDiscWidth() {
			return childrenDiscWidth;
		}
		public int getChildrenMenuIconWidth(){
			return this.childrenMenuIconWidth;
		}
		public void setChildrenRowHeight(int childrenRowHeight) {
			this.childrenRowHeight = childrenRowHeight;
		}
		public String getChildrenDiscInd() {
			return childrenDiscInd;
		}
		public void setChildrenDiscInd(String childrenDiscInd) {
			this.childrenDiscInd = childrenDiscInd;
		}
		
		public void setChildrenDiscWidth(int childrenDiscWidth){
			this.childrenDiscWidth = childrenDiscWidth;
		}
		
		public void setChildrenMenuIconWidth(int childrenMenuIconWidth){
			this.childrenMenuIconWidth = childrenMenuIconWidth;
		}	
		
		public String getCellType(){
			return this.cellType;
		}
		public void setCellType(String cellType){
			this.cellType = cellType;
		}		
	
		
		
		public String getChildrenBkgImagePath() {
			return childrenBkgImagePath;
		}
		public void setChildrenBkgImagePath(String childrenBkgImagePath) {
			this.childrenBkgImagePath = childrenBkgImagePath;
		}
		@Override
		public String toString() {
			return "MenuSettings [childrenTextColor=" + childrenTextColor
					+ ", childrenBkgColor=" + childrenBkgColor
					+ ", childrenRowHeight=" + childrenRowHeight
					+ ", childrenDiscInd=" + childrenDiscInd + ", cellType="
					+ cellType + ", childrenDiscWidth=" + childrenDiscWidth
					+ ", childrenMenuIconWidth=" + childrenMenuIconWidth
					+ ", childrenBkgImagePath=" + childrenBkgImagePath + "]";
		}

		
	}
	
	/**
	 * 
	 * @param menuId number > 0 is valid
	 */
	public MenuFormatter(int menuId){
		this.menuId = menuId;
	}
	
	/**
	 * Reads keys without the "children" prefix and, unlike getMenuSettings, also fills the menu
	 * icon width and the disclosure icon width.
	 */
	public MenuSettings getGlobalSettings(){
		// app-wide cell formatting
		Map<String, String> props = LibraryApplication.getAppDomainSettings();
	
		MenuSettings formatSettings = new MenuSettings();
		
		String bkgImagePath = props.get("cellbackgroundimage");
		if(bkgImagePath != null && bkgImagePath.trim().length() > 0){
			formatSettings.setChildrenBkgImagePath(bkgImagePath);
		}		
		
		String textColor = props.get("celltextcolor");			
		if(textColor != null && textColor.trim().length() > 0){
			formatSettings.setChildrenTextColor(ColorService.getColorInt(textColor));
		}
		 			
		String bkgColor = props.get("cellbackgroundcolor");
		if(bkgColor != null && bkgColor.trim().length() > 0){
			formatSettings.setChildrenBkgColor(ColorService.getColorInt(bkgColor));
		}	
		
		String rowHeight = props.get("rowheight");
		if(rowHeight != null && rowHeight.trim().length() > 0){
			// Integer.parseInt throws NumberFormatException for a non-numeric value such as "44px";
			// blank values are filtered out first and surrounding whitespace is trimmed.
			formatSettings.setChildrenRowHeight(Integer.parseInt(rowHeight.trim()));
		}			
		
		// A non-numeric width throws NumberFormatException, as with rowheight.
		String menuIconWidth = props.get("menuiconwidth");
		if(menuIconWidth != null && menuIconWidth.trim().length() > 0){
			formatSettings.setChildrenMenuIconWidth(Integer.parseInt(menuIconWidth.trim()));
		}	
		
		// Stored as given, untrimmed, once a non-blank value is confirmed.
		String disclosureInd = props.get("disclosureurl");
		if(disclosureInd != null && disclosureInd.trim().length() > 0){
			formatSettings.setChildrenDiscInd(disclosureInd);
		}
		
		String disclosureIconWidth = props.get("disclosureiconwidth");
		if(disclosureIconWidth != null && disclosureIconWidth.trim().length() > 0){
			formatSettings.setChildrenDiscWidth(Integer.parseInt(disclosureIconWidth.trim()));
		}
		
		String cellType = props.get("celltype");
		if(cellType != null && cellType.trim().length() > 0){
			formatSettings.setCellType(cellType);								
		}		
		
		return formatSettings;
	}
	
	/**
	 * When menuId is 0 or less, the database is never queried and all fields stay unset. Otherwise
	 * the per-menu keys use the "children" prefix, except "celltype", which uses the same key as
	 * the global settings.
	 */
	public MenuSettings getMenuSettings(){
		// initialize our menu settings to empty.  if we don't find any valid menu settings, the keys for getting 
		// settings should return null, and our settings are left untouched
		MenuSettings formatSettings = new MenuSettings();
		
		// try to get all properties associated with this item

		if(menuId > 0){
			// check the database for the item's properties
			Map<String, String> props = getItemExtraProperties(this.menuId);
								
			String bkgImagePath = props.get("childrencellbackgroundimage");
			if(bkgImagePath != null && bkgImagePath.trim().length() > 0){
				formatSettings.setChildrenBkgImagePath(bkgImagePath);
			}		
			
			String textColor = props.get("childrencelltextcolor");			
			if(textColor != null && textColor.trim().length() > 0){
				formatSettings.setChildrenTextColor(ColorService.getColorInt(textColor));
			}
			 			
			String bkgColor = props.get("childrencellbackgroundcolor");
			if(bkgColor != null && bkgColor.trim().length() > 0){
				Log.d(TAG, "setting children bkg color:" + bkgColor);
				formatSettings.setChildrenBkgColor(ColorService.getColorInt(bkgColor));
			}	
			
			String rowHeight = props.get("childrenrowheight");
			// The parse throws NumberFormatException on a non-numeric value, which propagates to
			// the caller.
			if(rowHeight != null && rowHeight.trim().length() > 0){
				formatSettings.setChildrenRowHeight(Integer.parseInt(rowHeight.trim()));
			}			
			
			String disclosureInd = props.get("childrendisclosureurl");
			if(disclosureInd != null && disclosureInd.trim().length() > 0){
				formatSettings.setChildrenDiscInd(disclosureInd);
			}
			
			String cellType = props.get("celltype");
			if(cellType != null && cellType.trim().length() > 0){
				formatSettings.setCellType(cellType);								
			}
		}
		
		
		
		
		return formatSettings;
	}	
	
	
	/**
	 * The lock is taken before the read and released in finally, so an exception from the query
	 * does not leave the database locked. The empty map is replaced by the query result whenever
	 * the query returns.
	 */
	private Map<String, String> getItemExtraProperties(int menuId){
		DatabaseService db = Factory.getMainDatabase();		
		Map<String, String> properties = new HashMap<String, String>();

		try{
			db.lock();
			
			// get the menu's extra properties
			properties = db.getItemExtraProperties(menuId);
			
		}
		finally{		
			db.unlock();									
		}
		
		return properties;
	}
	
	/**
	 * Uses the same lock and unlock pattern as getItemExtraProperties, but reads the app domain
	 * settings from the main database.
	 */
	private Map<String, String> getAppDomainSettings() {
		DatabaseService db = Factory.getMainDatabase();
		Map<String, String> appDomainProps = new HashMap<String, String>();
		try {
			db.lock();
			appDomainProps = db.getAppDomainSettings();
		} finally {
			db.unlock();
		}
		return appDomainProps;
	}
	

	
}

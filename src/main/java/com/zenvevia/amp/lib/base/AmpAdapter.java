/*
 * Base list adapter that styles menu rows and renders header cells for a menu identified by a root
 * id. Row styling comes from two settings objects that setupColors loads through MenuFormatter:
 * one for the menu and one global. Text color, background, row height, cell type and disclosure
 * indicator are each resolved in the order item, then menu, then global, with -124 read as "not
 * set". Icons and indicators load through the injected image loader, using display options cached
 * for one default width. Header rows either show item HTML in a WebView whose links go to the
 * injected client, or show an image sized from a 320-unit reference width.
 */
package com.zenvevia.amp.lib.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuFormatter;
import com.zenvevia.amp.lib.web.AmpWebViewClient;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * The base getCount, getItem and getView report zero rows and a null view, so a subclass must
 * override them to show anything.
 */
public abstract class AmpAdapter extends BaseAdapter {
	private static final String TAG = "AmpAdapter";
	private Context ctx;
	/**
	 * One listener instance is passed to every displayImage call this adapter makes.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Built from the application context when the adapter is constructed; setInflater can replace
	 * it before rows are inflated.
	 */
	private LayoutInflater mInflater = LayoutInflater.from(LibraryApplication.context);

	/**
	 * getMenuBackgroundImage fills this on first need and reuses it for every row while it is
	 * non-null.
	 */
	private Drawable menuBackground;
	private Drawable menuDisclosureInd;
	private int menuDisclosureWidth;
	private int rootId;

	/**
	 * Both stay null until setupColors runs; several methods dereference them without a null
	 * check, so init must come first.
	 */
	private MenuFormatter.MenuSettings menuSettings;
	private MenuFormatter.MenuSettings appDomainSettings;
	/**
	 * Measured in dp; setupRowHeight scales it by screen density before subtracting it from the
	 * row height.
	 */
	private static final int CELL_PADDING = 6;
	
	/**
	 * A single client serves every header WebView; setupHeader reinitialises it with each header's
	 * HTML before attaching it.
	 */
	@Inject
	protected AmpWebViewClient webClient;
	
	/**
	 * The provider is asked for a loader on every image request rather than holding one instance.
	 */
	@Inject
	protected Provider<ImageLoader> providerForImageLoader;

	
	/**
	 * Default image parameters and their display options; getOptions reuses the options only when
	 * the requested width matches params.
	 */
	private ImageParams params;
	private DisplayImageOptions options; 

	
	/**
	 * Injected fields are not filled by either constructor; they need member injection before any
	 * image or header work.
	 */
	public AmpAdapter(Activity context) {
		ctx = context;
	}

	public AmpAdapter(Context context) {
		ctx = context;
	}

	/**
	 * The order matters: setupColors builds its formatter from rootId, and setupImageParams reads
	 * menuSettings, which setupColors loads.
	 */
	public void init(int rootId)
	{
		this.rootId = rootId;
		setupColors();
		setupImageParams();
		this.notifyDataSetChanged();
	}
	
	/**
	 * A menu icon width of zero or less falls back to the global width; for example, menu 0 and
	 * global 40 gives params with width 40, height -1 and no aspect lock.
	 */
	public void setupImageParams(){
        int iconWidth = menuSettings.getChildrenMenuIconWidth();
        if(iconWidth <= 0)
        	iconWidth = appDomainSettings.getChildrenMenuIconWidth();
        setParams(iconWidth, -1, false);
	}
	
	public void setParams(int width, int height, boolean keepAspectRatio){
        params = new ImageParams(width, height, keepAspectRatio);
        options = params.createNewOptions();
	}
	
	/**
	 * For a width other than the cached one, this builds fresh options on every call and does not
	 * cache them; e.g. params width 40 and a request for 24 create a new option set each time.
	 */
	protected DisplayImageOptions getOptions(int iconWidth){
		DisplayImageOptions newOptions;
		if(iconWidth != params.getWidth()){
	        ImageParams newParams = new ImageParams(iconWidth, -1, false);
	        newOptions = newParams.createNewOptions();
		}
		else
			newOptions = options;
		return newOptions;
	}
	
	/**
	 * The item's image URL is loaded asynchronously into the view with options matched to
	 * iconWidth.
	 */
	public void loadIcon(int position, Item item, int iconWidth, ImageView iconImage){
		providerForImageLoader.get().displayImage(item.getImageUrl(), iconImage, getOptions(iconWidth), animateFirstListener);
	}
	
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * The cell type is resolved first because it decides whether the row gets an image, a flat
	 * color or nothing.
	 */
	protected View setBackground(Item item, View row) {
		return setupCellBackground(row, item, getCellType(item));
	}

	/**
	 * A resolved color of 0 means no level set one, so the view keeps its current color; a
	 * configured color whose value is 0 is therefore never applied.
	 */
	protected void setTextColor(Item item, MenuViewHolder holder) {
		
		// ---set the text color---
		int cellTextColor = getTextColor(item);
		if (cellTextColor != 0) {
			holder.text.setTextColor(cellTextColor);
		}

	}

	/**
	 * Controlled by the app-domain setting ShowDisclosureIndicator, default false. When it is on
	 * and getDiscIndicator returns null, the image loader is already filling the arrow view.
	 */
	protected void setDisclosureInd(Item item, MenuViewHolder holder) {
		// ---set the next arrow
		if (LibraryApplication.getAppDomainSettingBoolean("ShowDisclosureIndicator", false)) {
			Drawable indicator = getDiscIndicator(item, holder.nextarrow, holder);
			if (indicator != null)
				holder.nextarrow.setImageDrawable(indicator);
		} else {
			holder.nextarrow.setImageDrawable(null);
		}

	}

	/**
	 * A URL is taken from the item, then the menu, then global; item and menu values that are
	 * blank after trimming are skipped. With a URL the image loads remotely and this returns null;
	 * otherwise it returns the bundled com_nextarrow drawable.
	 */
	protected Drawable getDiscIndicator(Item item, ImageView nextArrow, MenuViewHolder holder) {
		Drawable drawable = null;
		
		int discIndicatorWidth = getDiscIndicatorWidth(item, holder);
		String discInd = item.getDisclosureUrl();
		// fall back to the menu, then the global setting, when no indicator is set
		if (discInd == null || discInd.trim().length() == 0)
			discInd = menuSettings.getChildrenDiscInd();

		if (discInd == null || discInd.trim().length() == 0)
			discInd = appDomainSettings.getChildrenDiscInd();

		if (discInd != null) {
			int iconWidth = (int)convertDpToPixel(discIndicatorWidth);
			providerForImageLoader.get().displayImage(discInd, nextArrow,getOptions(iconWidth), animateFirstListener);
		} else {
			drawable = LibraryApplication.context.getResources().getDrawable(AppDomain.getResID(LibraryApplication.context, "com_nextarrow", "drawable"));
		}

		return drawable;
	}

	/**
	 * Resolves the width from the menu setting, then the global one, and finally from the arrow
	 * view's current layout width.
	 */
	private int getDiscIndicatorWidth(Item item, MenuViewHolder holder){
		// calculate disclosure indicator width
		int discIndicatorWidth = -124;
		if (menuSettings.getChildrenDiscWidth() != -124)
			discIndicatorWidth = menuSettings.getChildrenDiscWidth();
		else if (appDomainSettings.getChildrenDiscWidth() != -124)
			discIndicatorWidth = appDomainSettings.getChildrenDiscWidth();
		else
			discIndicatorWidth = holder.nextarrow.getLayoutParams().width;
		
		return discIndicatorWidth;
	}
	/**
	 * Scales by densityDpi over the 160 dpi baseline; for example, 24 dp at 480 dpi gives 24 × 3 =
	 * 72 px.
	 */
	public float convertDpToPixel(float dp){
	    Resources resources = LibraryApplication.context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT );
	    return px;
	}
	/**
	 * Runs only when getRowHeight finds a height. For the icon width it prefers the dimension
	 * resource, then the global icon width, then the row height minus padding. For example, 48 dp
	 * at density 2 gives a 96 px row and, with 12 px of padding, an 84 px icon.
	 */
	protected View setupRowHeight(View row, Item item, MenuViewHolder holder) {
		int rowHeight = getRowHeight(item);
		if (rowHeight != -124) {

			float scale = LibraryApplication.context.getResources().getDisplayMetrics().density;
			// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
			int rowHeightpx = (int) (rowHeight * scale + 0.5f);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightpx);
			holder.icon.setAdjustViewBounds(true);

			LinearLayout.LayoutParams llp = null;

			// read constant from resources
			float iconWidth = LibraryApplication.context.getResources().getDimension(R.dimen.menu_icon_width);
			int globMenuIconWidth = appDomainSettings.getChildrenMenuIconWidth();
			if (iconWidth != 0) {
				llp = new LinearLayout.LayoutParams((int)iconWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			} else {
				if (globMenuIconWidth != -124) {
					float scale2 = LibraryApplication.context.getResources().getDisplayMetrics().density;
					int globMenuIconWidthpx = (int) (globMenuIconWidth * scale2 + 0.5f);
					llp = new LinearLayout.LayoutParams(globMenuIconWidthpx, ViewGroup.LayoutParams.MATCH_PARENT);
					holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					int cellPaddingPx = (int) (CELL_PADDING * scale + 0.5f);
					llp = new LinearLayout.LayoutParams(rowHeightpx - cellPaddingPx, ViewGroup.LayoutParams.MATCH_PARENT);
					holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}
			holder.icon.setAdjustViewBounds(true);
			holder.icon.setLayoutParams(llp);
			// The row gets AbsListView parameters because it is placed directly in the list.
			row.setLayoutParams(lp);
		}

		return row;
	}

	public int getTextColor(Item item) {
		if (item != null && item.getCellTxtColor() != -124)
			return item.getCellTxtColor();
		else if (menuSettings != null && menuSettings.getChildrenTextColor() != -124)
			return menuSettings.getChildrenTextColor();
		else if (appDomainSettings != null && appDomainSettings.getChildrenTextColor() != -124)
			return appDomainSettings.getChildrenTextColor();
		else return 0;
	}

	/**
	 * Returns 0 when no level sets a color, and setupCellBackground still applies that value as
	 * the row color.
	 */
	private int getBkgColor(Item item) {
		if (item != null && item.getCellBkgColor() != -124)
			return item.getCellBkgColor();
		if (menuSettings != null && menuSettings.getChildrenBkgColor() != -124)
			return menuSettings.getChildrenBkgColor();
		else if (appDomainSettings != null && appDomainSettings.getChildrenBkgColor() != -124)
			return appDomainSettings.getChildrenBkgColor();
		else
			return 0;
	}

	/**
	 * The lookup order is item, then menu, then global, and both -124 and 0 count as unset. The
	 * method returns -124 when no level sets a height, so setupRowHeight keeps the row layout.
	 */
	private int getRowHeight(Item item) {
		int rowHeight = -124;
		if (item != null && item.getCellHeight() != -124 && item.getCellHeight() != 0)
			rowHeight = item.getCellHeight();
		else if (menuSettings != null && menuSettings.getChildrenRowHeight() != -124 & menuSettings.getChildrenRowHeight() != 0)
			rowHeight = menuSettings.getChildrenRowHeight();
		else if (appDomainSettings != null && appDomainSettings.getChildrenRowHeight() != -124 && appDomainSettings.getChildrenRowHeight() != 0)
			rowHeight = appDomainSettings.getChildrenRowHeight();

		return rowHeight;

	}

	/**
	 * Each call builds a new formatter for the current rootId, so it must run after rootId is set.
	 */
	public void setupColors() {

		MenuFormatter formatter = new MenuFormatter(rootId);
		menuSettings = formatter.getMenuSettings();
		appDomainSettings = formatter.getGlobalSettings();

	}

	/**
	 * Loads settings lazily if they are missing. Item and menu cell types count only when they are
	 * "itembar" or "color", but any non-null global value is used; e.g. item "none" and menu
	 * "color" yield "color".
	 */
	private String getCellType(Item item) {
		if (appDomainSettings == null) {
			setupColors();
		}

		if (item != null && item.getCellType() != null && (item.getCellType() == null || (item.getCellType().equals("itembar") || item.getCellType().equals("color"))))
			return item.getCellType();
		else if (menuSettings != null && menuSettings.getCellType() != null && (menuSettings.getCellType().equals("itembar") || (menuSettings.getCellType().equals("color"))))
			return menuSettings.getCellType();
		else if (appDomainSettings != null && appDomainSettings.getCellType() != null)
			return appDomainSettings.getCellType();
		else
			return null;
	}

	/**
	 * When the has_multiple_domains flag is set and an itembar drawable is found, that drawable
	 * wins over every cell type. Otherwise the display width is passed to ImageFinder as the image
	 * size.
	 */
	private View setupCellBackground(View row, Item item, String cellType) {

		WindowManager wm = (WindowManager)LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int imageSize = display.getWidth();

		Drawable drawable = null;
		
		if(LibraryApplication.context.getResources().getBoolean(R.bool.has_multiple_domains)){
			drawable = LibraryApplication.context.getResources().getDrawable(AppDomain.getResID(LibraryApplication.context, "itembar", "drawable"));
			if(drawable != null){
				row.setBackgroundDrawable(drawable);
				return row;
			}
		}
		
		if (cellType == null || cellType.equals("none"))
			return row;
		else if (cellType.equals("itembar")) {
			if (item != null && item.getCellBkgImagePath() != null) {
				String imageUrl = item.getCellBkgImagePath();
				// Takes the text after the last slash as the file name; for "a/b/bar.png" that is
				// "bar.png", and a path without a slash is kept whole.
				int pos = imageUrl.lastIndexOf("/");
				String filename = imageUrl.substring(pos + 1);
				// The item image goes on the row directly, and drawable stays null, so the check
				// below does not replace it.
				row.setBackgroundDrawable(ImageFinder.getDrawable(filename, imageUrl, imageSize));
			} else {
				drawable = getMenuBackgroundImage(imageSize);
			}

			if (drawable != null) {
				row.setBackgroundDrawable(drawable);
			}
		} else if (item != null && cellType.equals("color")) {
			row.setBackgroundColor(this.getBkgColor(item));
		}

		return row;

	}

	/**
	 * The menu path is tried before the global one. The result is shared by all rows without their
	 * own image, and item-specific images never enter this cache.
	 */
	private Drawable getMenuBackgroundImage(int imageSize) {
		if (menuBackground == null) {
			String filename = null;
			String imageUrl = null;
			if (menuSettings.getChildrenBkgImagePath() != null) {
				imageUrl = menuSettings.getChildrenBkgImagePath();
				int pos = imageUrl.lastIndexOf("/");
				filename = imageUrl.substring(pos + 1);

			} else if (appDomainSettings.getChildrenBkgImagePath() != null) {
				imageUrl = appDomainSettings.getChildrenBkgImagePath();
				int pos = imageUrl.lastIndexOf("/");
				filename = imageUrl.substring(pos + 1);
			}
			menuBackground = ImageFinder.getDrawable(filename, imageUrl, imageSize);
		}

		return menuBackground;

	}

	/**
	 * The holder is created once per inflated view and recovered from its tag on reuse. WebView
	 * settings are reapplied on every bind because a recycled view may have shown another header.
	 */
	protected View setupHeader(View convertView, Item item) {
		HeaderViewHolder holder;
		// ---when no view is reusable---
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_header, null);

			holder = new HeaderViewHolder();
			holder.webview = (WebView) convertView.findViewById(R.id.webview);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		holder.webview.setVerticalScrollBarEnabled(false);
		holder.webview.setHorizontalScrollBarEnabled(false);
		holder.webview.setBackgroundColor(0);
		holder.webview.getSettings().setJavaScriptEnabled(true);

		String content = item.getContent();
		WebViewManager webViewManager = new WebViewManager(item.getId());
		String mappedHTML = webViewManager.reformatHtml(content, item.getItemType());

		// An optional "headeritem" extra sets the height, scaled from a 320-wide reference; e.g.
		// 100 on a 1080 px screen gives 100 × 1080 / 320 + 0.5 = 338 px. A non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		if (item.getItemExtraProps().get("headeritem") != null) {

			int headerItemWidth = Integer.valueOf(item.getItemExtraProps().get("headeritem"));
			WindowManager wm = (WindowManager) LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE);

			Display display = wm.getDefaultDisplay();

			int screenWidth = display.getWidth();
			double scale = ((double) headerItemWidth * screenWidth) / 320 + 0.5f;

			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) scale);
			holder.webview.setLayoutParams(llp);
		}

		// The client is initialised with this header's HTML before it is attached and the page
		// loads, so it handles links for this content.
		webClient.init(ctx, mappedHTML);
		// ---need to set the client so we can intercept links in the webview---
		holder.webview.setWebViewClient(webClient);
		// This base URL lets relative references in the HTML resolve against the app's drawable
		// resources.
		holder.webview.loadDataWithBaseURL("file:///android_res/drawable/", mappedHTML, "text/html", "UTF8", null);

		return convertView;

	}
	
	/**
	 * Unlike setupHeader, this one requires the "headeritem" extra: a missing key gives
	 * Integer.valueOf a null, which throws NumberFormatException. The item content is treated as
	 * the image URL.
	 */
	protected View setupImageHeader(View convertView, Item item) {
		ImageHeaderViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_image_header, null);

			holder = new ImageHeaderViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			convertView.setTag(holder);
		} else {
			holder = (ImageHeaderViewHolder) convertView.getTag();
		}

		int headerItemWidth = Integer.valueOf(item.getItemExtraProps().get("headeritem"));
		
		WindowManager wm = (WindowManager) LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		int screenWidth = display.getWidth();
		double scale = ((double) headerItemWidth * screenWidth) / 320 + 0.5f;
		
		String imageUrl = item.getContent();
		int pos = imageUrl.lastIndexOf("/");
		String filename = imageUrl.substring(pos + 1);

		holder.imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) scale));
		holder.imageView.setImageDrawable(ImageFinder.getDrawable(filename, imageUrl, screenWidth));
		
		return convertView;
	}
	

	/**
	 * Holders are stored with setTag so recycled views skip findViewById lookups.
	 */
	public static class ImageHeaderViewHolder{
		public ImageView imageView;
	}
	public static class HeaderViewHolder {
		public WebView webview;
	}

	public static class MenuViewHolder {
		public TextView text;
		public ImageView icon;
		public TextView link;
		public ImageView nextarrow;
	}

	public LayoutInflater getInflater() {
		return mInflater;
	}

	public void setInflater(LayoutInflater mInflater) {
		this.mInflater = mInflater;
	}

	public Context getContext() {
		return ctx;
	}

	public int getRootId() {
		return rootId;
	}

	/**
	 * Changing the root id does not reload settings; init or setupColors must run afterwards for
	 * the change to take effect.
	 */
	public void setRootId(int rootId) {
		this.rootId = rootId;
	}

}

/*
 * Shows one tour as a list. Row 0 is a WebView with the tour's HTML description, row 1 holds the
 * Map and Start buttons, and the rows after that are the tour's stops. TourFragment reads the
 * Content, Name and mappinpath arguments and hands them, with its menu items, to TourAdapter.init,
 * which must run before the list asks for any row. Header, bar and button colors come from the app
 * domain settings tourcontentbackgroundcolor and tourcontenttextcolor, with resource colors as
 * fallbacks. Links tapped in the header go to in-app screens, the directions viewer, email or the
 * dialer instead of loading in place, and both buttons open the tour map item after a
 * connection-mode check.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import android.net.MailTo;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;

import java.util.List;

public class TourFragment extends AbstractMenuFragment {
	@Inject TourAdapter adapter;
	/**
	 * Copied into the adapter by setAdapter, so it must be set through setSocialTour before the
	 * list adapter is built; otherwise the map button sends false.
	 */
	private boolean isSocialTour = false;
	/**
	 * Read from the mappinpath fragment argument in onActivityCreated and passed on to the tour
	 * map as MapPinPath.
	 */
	private String pinPath;
	
	private static final String TAG = "TourFragment";

	@Override
	public List<Item> populateMenuItems(int itemId) {
		return ItemManager.getMenuItems(itemId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pinPath = getMapPinPath();
	}

	protected String getMapPinPath() {
		// Requires the fragment to have arguments; with none, getArguments() is null and this
		// throws a NullPointerException.
		return this.getArguments().getString("mappinpath");
	}

	@Override
	public int getRootId() {
		return rootId;
	}

	@Override
	public void setRootId(int rootId) {
		this.rootId = rootId;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_editable);
	}

	@Override
	public void setupListAdapter() {
		setAdapter();
		ListView lv = getListView();
		setupDivider(lv);
		setupOnItemClickListener();

	}

	protected void setAdapter() {
		String contentString = getArguments().getString("Content");
		// init copies rootId as the tour id and keeps menuItems by reference, so items inserted or
		// removed through the adapter change this fragment's list too.
		adapter.init(getActivity(), contentString, rootId, menuItems, getArguments().getString("Name"), isSocialTour, pinPath);
		setListAdapter(adapter);

	}

	public void setSocialTour(boolean isSocialTour) {
		this.isSocialTour = isSocialTour;
	}

	public void handleItemClick(long id, int position) {
		// Rows 0 and 1 are the header and button rows, so position 2 maps to menuItems index 0,
		// and the same index is passed on as TourPosition.
		Item item = menuItems.get(position - adapter.NUM_HEADER_ROWS);
		Bundle bundle = new Bundle();
		bundle.putInt("TourPosition", position - adapter.NUM_HEADER_ROWS);

		Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item, bundle);

	}

	public static class TourAdapter extends AmpAdapter {
		// tag for debug
		public static final String TAG = "TourAdapter";

		protected LayoutInflater mInflater;
		/**
		 * Same list object the fragment passed to init; getCount, getView and the insert and
		 * remove methods all read or change it directly.
		 */
		public List<Item> tourItems;

		private Activity ctx;
		/**
		 * Decides whether the map and start buttons may open the tour map, and shows its own alert
		 * when they may not.
		 */
		private ConnectionModeService connectionService;

		/**
		 * Rows before the first tour item: the HTML header at 0 and the button bar at 1.
		 */
		private final int NUM_HEADER_ROWS = 2;
		/**
		 * Supplies the last known GPS or network fix that fills in directions links from the
		 * header.
		 */
		@Inject AmpLocationManager locationManager;
		String headerString;

		/**
		 * Same value as the rootId given to init; used to look up the tour map item.
		 */
		int tourId;

		boolean isSurvey;

		private boolean isSocialTour;

		private String pinPath;

		private String tourName;

		private String indImageName; 


		@Inject
		public TourAdapter(Context context) {
			super(context);
		}

		/**
		 * Must run before the list requests any row, since getCount and getView read the tourItems
		 * and mInflater set here.
		 */
		public void init(Activity context, String contentString, int rootId, List<Item> menuItems, String tourName, boolean isSocialTour, String pinPath) {
			super.init(rootId);
			this.tourItems = menuItems;
			mInflater = LayoutInflater.from(context);
			headerString = contentString;
			tourId = rootId;
			connectionService = Factory.getConnectionMode();
			ctx = context;
			this.pinPath = pinPath;
			this.isSocialTour = isSocialTour;
			this.tourName = tourName;
		}

		public int getCount() {
			// Example: three tour stops give five rows.
			return tourItems.size() + NUM_HEADER_ROWS;
		}

		public int getViewTypeCount() {
			// One type each for the header, the button bar and the stop rows, matching
			// getItemViewType, so a recycled view only comes back for the kind of row that
			// inflated it.
			return 3;
		}

		public Item getItem(int position) {
			// Returns null for the two fixed rows, so callers must not expect an Item there.
			return position > 1 ? tourItems.get(position - 2) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getItemViewType(int position) {
			if (position == 0) {
				return 0; // header
			} else if (position == 1) {
				return 1;
			} else {
				return 2;
			}
		}

		/*
		 * for dynamic adding and removing from adapter
		 */

		public void insert(Item object, int index) {
			// The index counts tour items only; the matching list position is index plus
			// NUM_HEADER_ROWS.
			tourItems.add(index, object);
		}

		public void remove(Item item) {
			tourItems.remove(item);
		}

		public void remove(int position) {
			// Here position is a tourItems index, not a list row.
			tourItems.remove(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				convertView = setupHeader(convertView);
			}

			else if (position == 1) {
				convertView = setupButtons(convertView);
			} else {
				// Example: list position 4 shows tourItems index 2.
				Item row = tourItems.get(position - NUM_HEADER_ROWS);
				MenuViewHolder menuHolder;

				// The holder caches the three child views once per inflated cell, so reused cells
				// skip findViewById.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.cell_menu, null);

					menuHolder = new MenuViewHolder();
					menuHolder.text = (TextView) convertView.findViewById(R.id.name);
					menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
					menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);
					convertView.setTag(menuHolder);
				} else {

					menuHolder = (MenuViewHolder) convertView.getTag();
				}

				menuHolder.text.setText(row.getName());
				convertView = setBackground(row, convertView);
				setTextColor(row, menuHolder);
				// NoItems rows show plain text with both images cleared, because a recycled cell
				// may still carry the previous row's icon and arrow.
				if (row.getItemType().equalsIgnoreCase("NoItems")) {
					menuHolder.icon.setImageDrawable(null);
					menuHolder.nextarrow.setImageDrawable(null);
				} else {
					loadIcon(position, row, -1, menuHolder.icon);

					menuHolder.icon.setVisibility(View.VISIBLE);

					// arrow
					setDisclosureInd(row,menuHolder);
				}

			}
			return convertView;
		}



		private View setupHeader(View convertView) {
			HeaderViewHolder headerHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_header, null);
				headerHolder = new HeaderViewHolder();

				headerHolder.webview = (WebView) convertView.findViewById(R.id.webview);
				convertView.setTag(headerHolder);
			} else {
				headerHolder = (HeaderViewHolder) convertView.getTag();
			}

			// These settings are applied on every bind, whether the view is new or reused.
			headerHolder.webview.setHorizontalScrollBarEnabled(false);
			headerHolder.webview.getSettings().setJavaScriptEnabled(true);

			String[] tourColors = getTourColors();

			// set text color here
			String styledHeader;
			// tourColors[1] is the text color setting; when it is empty or missing the text falls
			// back to black.
			if (tourColors[1] != null && !tourColors[1].equals("")) {

				styledHeader = "<div style=\"color:#" + ColorService.getColorHex(tourColors[1]) + "\">" + headerString + "</div>";
			} else {
				styledHeader = "<div style=\"color:#000000\">" + headerString + "</div>";
			}

			WebViewManager wvMan = new WebViewManager(-1);
			String html = wvMan.reformatHtml(styledHeader, "tour");

			// Set Background Color
			if (tourColors[0] != null && !tourColors[0].equals("")) {
				// tourColors[0] is the background setting; without it the tour_bar_color resource
				// is used.
				int bgColor = ColorService.getColorInt(tourColors[0]);
				headerHolder.webview.setBackgroundColor(bgColor);

			} else {

				headerHolder.webview.setBackgroundColor(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));
			}

			// A new client is set on each bind and sends every link away from the header, which
			// keeps showing the description.
			headerHolder.webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.d(TAG, "URL is " + url);
					if (url.startsWith("internal")) {
						String rowId = url.replaceFirst("internal://", "");

						if (rowId.endsWith("/")) {
							rowId = rowId.substring(0, rowId.length() - 1);
						}

						int itemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId));
						Intent newIntent = Factory.getNavigationManager().getIntentForItem(ctx, itemId);

						// No activity opens when the navigation manager has no intent for that
						// item.
						if (newIntent != null) {
							ctx.startActivity(newIntent);
						}
					} else if (url.contains("maps.google.com")) {
						Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

						if (loc == null) {
							loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						}

						if (loc != null) {
							// Example: a fix at latitude 10.5 and longitude -20.25 gives
							// 10.5,-20.25.
							String gpsString = loc.getLatitude() + "," + loc.getLongitude();

							url = url.replace("My Location", gpsString);
							url = url.replace("My%20Location", gpsString);
						}

						Intent intent = new Intent(LibraryApplication.context, UrlActivity.class);

						intent.putExtra("Name", "Directions");

						intent.putExtra("Content", url);
						ctx.startActivity(intent);
					} else if (url.startsWith("mailto:")) {
						// The mailto fields are split into a plain-text send intent, and CC is
						// added only when present.
						MailTo mt = MailTo.parse(url);
						Log.d(TAG, "show email " + url);
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
						emailIntent.putExtra(android.content.Intent.EXTRA_CC, mt.getCc() != null ? new String[] { mt.getCc() } : null);
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());

						ctx.startActivity(emailIntent);
						// Reloads the header once the email has been handed off.
						view.reload();
					} else if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						ctx.startActivity(intent);
					} else if(!url.contains("about:blank")) {

						Intent intent = new Intent(LibraryApplication.context, UrlActivity.class);
						String urlTitle = "Info - " + tourName;
						intent.putExtra("Name", urlTitle);

						intent.putExtra("Content", url);
						ctx.startActivity(intent);

					}
					// Returning true for every URL means the WebView itself never navigates away
					// from the description.
					return true;

				}

			});
			// The drawable base URL lets relative image paths in the header HTML resolve to the
			// app's drawable resources.
			headerHolder.webview.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);

			return convertView;
		}

		public View setupButtons(View convertView) {
			ButtonHolder buttonHolder;

			// Colors and click listeners are set only when the cell is first inflated; a reused
			// button row already carries them, so its tag is just read back.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.cell_button, null);

				setBarColors(convertView);
				setButtonColors(convertView);

			} else {
				buttonHolder = (ButtonHolder) convertView.getTag();
			}

			return convertView;
		}

		public void setButtonColors(View convertView) {
			String[] tourColors = getTourColors();
			ButtonHolder buttonHolder;
			buttonHolder = new ButtonHolder();

			// wire up buttons
			buttonHolder.mapButton = (Button) convertView.findViewById(R.id.map_button);
			handleMapButton(buttonHolder);

			buttonHolder.startButton = (Button) convertView.findViewById(R.id.start_button);

			handleStartButton(buttonHolder);

			if (tourColors[1] != null && !tourColors[1].equals("")) {
				int textColor = ColorService.getColorInt(tourColors[1]);
				buttonHolder.mapButton.setTextColor(textColor);
				buttonHolder.startButton.setTextColor(textColor);
			} else {
				buttonHolder.mapButton.setTextColor(LibraryApplication.context.getResources().getColor(R.color.tour_bar_text_color));
				buttonHolder.startButton.setTextColor(LibraryApplication.context.getResources().getColor(R.color.tour_bar_text_color));
			}

			// The tour-colored gradient is used only when the background setting exists and
			// hastourbuttoncolors is true, since hasCustomButtonColors returns the negation of
			// that setting.
			if (tourColors[0] != null && !tourColors[0].equals("") && !hasCustomButtonColors()) {

				int bgColor = ColorService.getColorInt(tourColors[0]);
				int darkerBg = getHSV(bgColor); // darken the color
				int gradientTop = ColorService.getColorInt(tourColors[0]);
				// Buttons fade from the tour color at the top to its darkened form at the bottom,
				// which is the same color setBarColors paints behind them.
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { gradientTop, darkerBg });

				gd.setCornerRadius(3f);
				gd.setStroke(1, gradientTop);

				buttonHolder.mapButton.setBackgroundDrawable(gd);
				buttonHolder.startButton.setBackgroundDrawable(gd);

			} else {

				// The fallback gradient runs from the fixed color string to the darkened bar
				// resource color, with a 1px outline in the fixed color.
				int darkerBg = getHSV(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));

				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { ColorService.getColorInt("105,105,105,1"), darkerBg });
				gd.setCornerRadius(3f);
				gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
				buttonHolder.mapButton.setBackgroundDrawable(gd);
				buttonHolder.startButton.setBackgroundDrawable(gd);
			}

			// The holder is stored as the tag so setupButtons can read it back on reuse.
			convertView.setTag(buttonHolder);
		}

		/**
		 * Paints the button row with the tour background, or the bar resource color, darkened by
		 * getHSV.
		 */
		public void setBarColors(View convertView) {
			String[] tourColors = getTourColors();

			if (tourColors[0] != null && !tourColors[0].equals("")) {
				// setting bg color
				int bgColor = ColorService.getColorInt(tourColors[0]);
				int darkerBg = getHSV(bgColor);
				convertView.setBackgroundColor(darkerBg);

			} else {
				int darkerBg = getHSV(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));
				convertView.setBackgroundColor(darkerBg);
			}
		}

		// return background and text colors from settings
		public String[] getTourColors() {
			// Index 0 is the background color and index 1 the text color; either may come back
			// null or empty, and each caller checks for both.
			String[] tourColors = { LibraryApplication.getAppDomainSetting("tourcontentbackgroundcolor"), LibraryApplication.getAppDomainSetting("tourcontenttextcolor") };

			return tourColors;
		}

		public boolean hasCustomButtonColors() {
			// True when hastourbuttoncolors is false or unset.
			return !LibraryApplication.getAppDomainSettingBoolean("hastourbuttoncolors", false);
		}

		// darken color
		private int getHSV(int color) {
			float[] hsv = new float[3];

			Color.colorToHSV(color, hsv);
			// Scales brightness to 80% and leaves hue and saturation alone; example: white, with V
			// of 1.0, becomes V 0.8, which is RGB 204,204,204.
			hsv[2] *= 0.80f; // value component
			int darkerBg = Color.HSVToColor(hsv);

			return darkerBg;
		}
		public void handleMapButton(ButtonHolder buttonHolder) {
			buttonHolder.mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMap();
				}
			});

		}

		public void showMap() {

			// The connection-mode service shows its own alert when it blocks the action, so
			// nothing else happens on false.
			boolean allow = connectionService.isOperationAllowedAndShowAlert(ctx, "Tour Map");
			if (allow) {
				// The map screen is the item LocationInfoManager reports for this tour id; nothing
				// opens when no intent exists for it.
				Intent intent = Factory.getNavigationManager().getIntentForItem(ctx, LocationInfoManager.getTourMap(tourId));

				if (intent != null) {
					intent.putExtra("TourId", tourId);
					intent.putExtra("Name", "Tour Map");
					intent.putExtra("SocialTour", isSocialTour);
					intent.putExtra("MapPinPath", pinPath);
					ctx.startActivity(intent);
				}
			}

		}

		public void handleStartButton(ButtonHolder buttonHolder) {
			buttonHolder.startButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean allow = connectionService.isOperationAllowedAndShowAlert(ctx, "Start Tour");
					if (allow) {
						// Opens the same tour map as showMap, but flagged StartTour and without
						// the SocialTour and MapPinPath extras.
						Intent intent = Factory.getNavigationManager().getIntentForItem(ctx, LocationInfoManager.getTourMap(tourId));
						if (intent != null) {
							intent.putExtra("TourId", tourId);
							intent.putExtra("StartTour", true);
							intent.putExtra("Name", "Tour Map");
							ctx.startActivity(intent);
						}

					}
				}
			});

		}

		class HeaderViewHolder {
			WebView webview;
		}

		class ButtonHolder {
			Button mapButton;
			Button startButton;
		}
	}
}

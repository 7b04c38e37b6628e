/*
 * Intercepts every link tapped in a web view and turns it into an app action;
 * shouldOverrideUrlLoading always returns true, so the view never loads the URL itself. init must
 * run first to set the context and the page text used by the invite e-mail. The internal, invite
 * and fallback branches cast the context to Activity. The prefix or host picks the action: item
 * screens for "pbn" and "internal" ids, mail and dialer apps, an HTML invitation e-mail, the
 * YouTube player, directions with the device position filled in, or UrlActivity for other
 * addresses.
 */
package com.zenvevia.amp.lib.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import android.net.MailTo;
import com.google.inject.Inject;

public class AmpWebViewClient extends WebViewClient {
	
	private static String TAG = "AmpWebViewClient";

	protected Context ctx;
	protected String pageContent;
	/**
	 * This is used only by the maps branch to read the last known position.
	 */
	@Inject AmpLocationManager locationManager;

	public void init(Context activity, String pageContent) {
		this.ctx = activity;

		if (pageContent == null) {
			// A null page becomes empty text, so the invite branch can call trim() on it.
			this.pageContent = "";
		} else {
			this.pageContent = pageContent;
		}

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		Log.d(TAG,"URL is " + url);
		
		if (url.startsWith("pbn")) {
			// Example: "pbn:/42" becomes "42". A non-numeric remainder makes parseInt throw
			// NumberFormatException.
			String rowID = url.replaceFirst("pbn:/", "");
			Intent newIntent = Factory.getNavigationManager().getIntentForItem(ctx, Integer.parseInt(rowID));

			// start corresponding activity
			ctx.startActivity(newIntent);
		}  else if(url.startsWith("internal")) {
			String rowId = url.replaceFirst("internal://", "");
			if(rowId.endsWith("/")) {
				rowId = rowId.substring(0, rowId.length() - 1);
			}
			int itemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId));
			Item item = ItemManager.getItemForId(itemId);
			Factory.getNavigationManager().handleItemClickAndLoadActivity((Activity) ctx, 0, item);
		}
		else if(url.startsWith("mailto:")) {

			// Matched with startsWith, so only URLs beginning with "mailto:" take this branch, which
			// is checked ahead of tel: and the later ones.
			MailTo mt = MailTo.parse(url);

			Log.d(TAG,"show email " + url);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ mt.getTo()});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
			// CC is set only when the mailto URL has one.
			i.putExtra(android.content.Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{ mt.getCc()});
			i.putExtra(android.content.Intent.EXTRA_TEXT,mt.getBody());
			try {
				ctx.startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "no activity to send the e-mail", e);
			}
			view.reload();

		}
		else if (url.startsWith("tel:")) {
			// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
			ctx.startActivity(intent);

		}

		// invite friend to this app
		else if (url.startsWith("invite")) {

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			String header = ctx.getString(R.string.invite_email_header);
			String footer = String.format(ctx.getString(R.string.invite_email_footer), ctx.getString(R.string.extended_app_name));
			String downloadPrompt = String.format(ctx.getString(R.string.invite_download_prompt), ctx.getString(R.string.extended_app_name));
			String moreInfo = ctx.getString(R.string.more_info_string);

			String moreInfoUrl = ctx.getString(R.string.more_info_url);
			String moreInfoUrlName = ctx.getString(R.string.more_info_url_name);

			String emailBodyHtml = "<div style=\"font-family:Helvetica; font-size:13px;\"> " +
					"<p>" + header + "</p>" +
					"<p>" + pageContent.trim() + "</p>" +
					"<p style=\"color:#009900; font-size:12px;\">" +
					"<b>" + footer + "</b>" +
					"</p>" +
					"<p style=\"font-size:13px\">" + downloadPrompt +
					"<br><br>" + moreInfo + " <a href=\"" + moreInfoUrl + "\"> <b>" + moreInfoUrlName + "</b></a>" +
					"</p>" +
					"</div>";

			// The subject comes from the launching activity's "Name" extra, or is empty without
			// one.
			String titleString = ((Activity)ctx).getIntent().getStringExtra("Name");

			if (titleString == null) {
				titleString = "";
			}

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, titleString);
			// Html.fromHtml turns the markup into styled text for mail apps that accept it.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBodyHtml));


			ctx.startActivity(Intent.createChooser(emailIntent, "Email:"));
		}
		// YouTube links are played with the YouTube app
		else if(url.contains("www.youtube.com")) {
			String[] addressPieces = url.split("/");
			String videoId = addressPieces[addressPieces.length-1].split("&")[0];

			startVideo(ctx, videoId);
		}

		// if it is a directions link
		else if(url.contains("maps.google.com")) {					
			// GPS is tried first, then the network provider. With neither, the URL goes out
			// unchanged.
			Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null) {
				loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (loc != null) {
				String gpsString = loc.getLatitude() + "," + loc.getLongitude();
				// Both the plain and URL-encoded forms are replaced. For example,
				// "saddr=My%20Location" becomes "saddr=40.1,-75.2".
				url = url.replace("My Location", gpsString);
				url = url.replace("My%20Location", gpsString);
			}

			Intent intent = new Intent(ctx.getApplicationContext(), UrlActivity.class);
			intent.putExtra("Name", "Directions");
			intent.putExtra("Content", url);
			ctx.startActivity(intent);
		} 
		else if (!url.contains("about:blank")){
			Intent intent = new Intent(ctx.getApplicationContext(), UrlActivity.class);

			String titleString = ((Activity)ctx).getIntent().getStringExtra("Name");

			if (titleString != null) {
				// Example: a screen named "Parks" opens the link as "Info - Parks".
				titleString = "Info - " + titleString;
			} else {
				titleString = ctx.getString(R.string.information);
			}

			intent.putExtra("Name", titleString);
			intent.putExtra("Content", url);

			ctx.startActivity(intent);
		}
		return true;
	}

	public static void startVideo(Context ctx, String videoID) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));

		// Check whether a YouTube player is installed
		boolean noPlayer = ctx.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() == 0;

		if(noPlayer) {
			AlertService.presentAlert(ctx, "Cannot play video", "Sorry, this video cannot be played");

		}
		else {
			ctx.startActivity(i);
		}
	}

}

/*
 * Shows a Help & FAQ page in a WebView from HTML stored in the AppDomainSettings "AccessoFAQText"
 * value. onCreate reads that HTML and passes it through getReformattedContent. It then saves the
 * result as a file in the app's files directory and loads that file by URL. getReformattedContent
 * escapes percent signs and non-ASCII characters. It also points img tags at local file names and
 * starts a background task to download those images, then unwraps object tags, turns embed tags
 * into YouTube thumbnail links or audio buttons, and wraps the body with the default stylesheet.
 * The audio buttons call back into the activity through a JavaScript interface named "amp", and
 * onStart and onStop bracket an analytics session.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShoppingCartInfoActivity extends Activity {

	String TAG = "ShoppingCartInfoActivity";
	
    @Override
    public void onStart() {
     super.onStart();
     // Opened here and closed in onStop, so each session covers the time the activity is visible.
     FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurry_key));
    }
    
	@Override
	public void onStop(){
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Help & FAQ");
		
		setContentView(R.layout.purchase_help);
		WebView webview = (WebView) findViewById(R.id.webview);
		// Color 0 is fully transparent, so the layout's background shows through the page.
		webview.setBackgroundColor(0);
		webview.setHorizontalScrollBarEnabled(false);
		WebSettings ws = webview.getSettings();
		ws.setJavaScriptEnabled(true);
		// Exposes playMedia to page script as window.amp.playMedia, which the audio buttons built
		// in replaceYouTubeVideos call. This needs JavaScript enabled, as set just above.
		webview.addJavascriptInterface(new JavascriptInterface(), "amp");
		webview.setOnTouchListener(new View.OnTouchListener()
		{	 
            @Override
            public boolean onTouch(View v, MotionEvent event){
            	Log.d(TAG, "webview touched");
            	// Returning true for ACTION_MOVE consumes drags before the WebView handles them.
            	// Returning false for other actions lets taps reach the links.
            	if(event.getAction() == MotionEvent.ACTION_MOVE)
                    return true;
            	
                return false;
            }
        });
		
		//Get the HTML source for the faq from the AppDomainSettings table
		
		String fileName = "accessofaq.html";
		// Built from getFilesDir() and the same file name that FileService.save receives below.
		String fileUrl = "file://"+ getFilesDir() +"/"+ fileName;
		
		String url = "";
		
		
		DatabaseService database = com.zenvevia.amp.lib.Factory.getMainDatabase();
		try
		{
			// The lock is released in finally, so a failing lookup still unlocks the shared
			// database.
			database.lock();
			
			url = database.getAppDomainSetting("AccessoFAQText");
	
		}finally
		{
			database.unlock();
		}
		
  		Log.d(TAG, "Url is " + url);
        
        // Besides rewriting the HTML, this call starts the background image downloads.
        url = getReformattedContent(this.getApplicationContext(),url);
        
        
        Log.d(TAG, "reformatted content: " + url);
         
        InputStream iStream = null;
        
        // convert the formatted html to an input stream	
        try {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run.
			iStream = new ByteArrayInputStream(url.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,
					"UnsupportedEncodingException thrown trying to convert the content to UTF-8");
		}
				
		FileService.save(iStream, fileName);
        
		Log.d(TAG, "Loading fileUrl: " + fileUrl);
		// Relative image names written into the page by getReformattedContent resolve against the
		// directory of this file URL.
		webview.loadUrl(fileUrl);
	}


		

	/**
	 * The steps run in this order: escaping, image rewriting, object unwrapping, embed
	 * replacement, then wrapping. Object tags are unwrapped before the embed pass so that embeds
	 * inside them are found.
	 */
	public String getReformattedContent(Context ctx, String content) {
		// Replace every % that is not followed by a digit or * with &#37;
		String s = content.replaceAll("%(?![0-9*])", "&#37;");

		// Convert foreign characters into html encoded values
		for (int i = 0; i < s.length(); i++) {
			char a = s.charAt(i);
			// Each char above 127 becomes a decimal entity, so 'é' (233) becomes "&#233;".
			if (a > 127) {
				String aStr = Character.toString(a);
				String newStr = "&#" + String.format("%d", (int) a) + ";";
				Log.d(TAG, "aStr: " + aStr + "    newStr:" + newStr);

				// replaceAll changes every copy of the character at once, so later copies are
				// already gone when the loop reaches them. The loop re-reads the growing length
				// each pass and steps over the ASCII entity text.
				s = s.replaceAll(aStr, newStr);
			}
		}

		// Group 1 captures the src value of an img tag. The lazy quantifiers keep a match inside
		// one tag on a line.
		Pattern p = Pattern.compile(
				"(?:<img.*?src=\")([^\"]*)(?:\".*?>)",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(s);
		Log.v(TAG, "Printing all matches...");
		ArrayList<HashMap<String, Object>> images = new ArrayList<HashMap<String, Object>>();

		String imageName;
		while (m.find()) {
			String remoteUrl = m.group(1);
			Log.v(TAG, remoteUrl + "    ");

			// The name comes from the last path segment with each %XX escape turned into an
			// underscore. For example, ".../img/my%20pic.png" becomes "accessofaq_my_pic.png".
			String[] urlPieces = remoteUrl.split("/");
			imageName = "accessofaq_"
					+ urlPieces[urlPieces.length - 1]
					.replaceAll("%[0-9][0-9]", "_");

			Log.v(TAG, "imageName: " + imageName);

			HashMap<String, Object> imageData = new HashMap<String, Object>();
			imageData.put("imageName", imageName);
			imageData.put("remoteUrl", remoteUrl);
			images.add(imageData);

			// The Matcher still scans the string it was created with, so rewriting s here does not
			// disturb the search.
			s = s.replace(remoteUrl, imageName);
		}
		// The HTML is returned before the images exist. onPostExecute reloads the page once the
		// downloads finish.
		new DownloadImageTask().execute(images);

		Pattern objectPattern = Pattern.compile(
				"<object[^>]*>(.*?)</object>",
				Pattern.CASE_INSENSITIVE);

		Matcher objectMatcher = null;
		objectMatcher = objectPattern.matcher(s);
		while (objectMatcher.find()) {
			Log.v(TAG, "Found an object tag set");

			// Keeps only the inner content, so "<object x><embed src=a></object>" becomes "<embed
			// src=a>". Because '.' does not match newlines, only objects on one line are
			// unwrapped.
			s = s.replace(objectMatcher.group(0),
					objectMatcher.group(1));
		}
		
		

		s = replaceYouTubeVideos(s);

		// Processing for default stylesheet //
		String stylesheet = "";

		DatabaseService db = Factory.getMainDatabase();
		Cursor c;

		try {
			db.lock();

			c = db.query("AppDomainSettings",
					new String[] { "Value" },
					"Name=\"DefaultStyleSheet\"", null, null, null,
					null);

			// If several rows match, the last one wins. If none match, stylesheet stays "" and the
			// link href is empty.
			while (c.moveToNext()) {
				stylesheet = c.getString(c
						.getColumnIndex("Value"));
			}

			c.close();

		} finally {
			db.unlock();
		}

		String strStart = "<body>";

		// Strips a leading "<body>" (6 chars) and a trailing "</body>" (7 chars) so the content is
		// not nested inside the body added below. Only these exact lowercase forms are removed.
		if (s.startsWith(strStart)) {
			s = s.substring(6);
		}

		String strEnd = "</body>";

		if (s.endsWith(strEnd)) {

			String substitute = s.substring(0,
					s.length() - 7);

			s = substitute;

		}

		s = "<html><head>" + "<link rel=\"stylesheet\" type=\"text/css\" href=\""
				+ stylesheet
				+ "\" />"
				+ "</head><body style=\"margin-top:0px;margin-left:0px;\">"
				+ s + "</body></html>";

		return s;
	}

	/**
	 * Each matched embed tag is replaced with a YouTube thumbnail link or an audio play button,
	 * chosen by its src address.
	 */
	private String replaceYouTubeVideos(String content) {
		// Replaces embed tags with YouTube thumbnail links or audio play buttons
	
		Pattern p;
		p = Pattern.compile(
				"<EMBED.* src=(\"|\')?([^\\s\"\']*)(\"|\')?.*>.*(^<|</EMBED>)?",
				Pattern.CASE_INSENSITIVE);
		Matcher m = null;
		m = p.matcher(content);
		while (m.find()) {
			// groupCount counts the pattern's groups, which is four here, so this test holds for
			// every match.
			if (m.groupCount() >= 3) {
			
			
				// Group 2 is the src value without surrounding quotes.
				String mediaAddress = m.group(2);
	
				String mediaLink = "";
	
				// The video id is the last path segment cut at the first '&'. For example,
				// ".../v/abc123&hl=en" gives "abc123", and the thumbnail is then
				// ".../vi/abc123/0.jpg".
				if (mediaAddress.contains("http://www.youtube.com/")) {
					String[] addressPieces = mediaAddress.split("/");
					String videoId = addressPieces[addressPieces.length - 1]
							.split("&")[0];
					String thumbnailAddress = "http://img.youtube.com/vi/" + videoId
									+ "/0.jpg";
	
					Log.v(TAG, "thumbnailAddress: " + thumbnailAddress);
	
					mediaLink = "<a href=\"" + mediaAddress
							+ "\">[YouTube video - Tap to view]</a><br><a href=\""
							+ mediaAddress + "\"><img width=\"300\" src=\""
							+ thumbnailAddress + "\"></a>";
	
				} else {
					// Code for audio file links
	
					mediaLink = "<button style='padding: 5px;background-color: White;width: 150px;text-align: center;' onClick=\"window.amp.playMedia('"
							+ mediaAddress
									+ "');return false;\">"
									+ "<img src=\"http://cdn.media.example/5/audio.png\"></a>"
									+ "<div style='color: Black;'>Play</div></button>";
				}
	
				// Replaces every copy of the matched text. The Matcher keeps scanning the original
				// content.
				content = content.replace(m.group(0), mediaLink);
			}

		}
		return content;
	}


	/**
	 * Runs on a background thread and downloads each image listed by getReformattedContent, saving
	 * each under its local name.
	 */
	private class DownloadImageTask extends
	AsyncTask<ArrayList, HashMap, Integer> {

		@Override
		protected Integer
		doInBackground(ArrayList... imageArrays) {
			// Only the first list passed to execute is processed.
			ArrayList<HashMap<String, Object>> images = imageArrays[0];

			for (int j = 0; j < images.size(); j++) {
				String url = (String) images.get(j)
						.get("remoteUrl");
				String imageName = (String) images.get(j)
						.get("imageName");

				// Spaces in the src are encoded as %20 before the request is made.
				url = url.replaceAll(" ", "%20");

				HttpAmpService http = new HttpAmpService(
						url);
				InputStream sb = http.get();

				if (!FileService.save(sb, imageName)) {
					System.out.println("Failed to save "
							+ imageName);
				} else {
					// Only images that saved successfully are reported to onProgressUpdate.
					publishProgress(images.get(j));
				}
			}

			// Returns the number of images attempted, which includes failed saves.
			return images.size();
		}

		@Override
		protected void onProgressUpdate(HashMap... image) {
			// Runs on the UI thread for each saved image and sets Location to "filesDir" on the
			// Image row whose _id equals the map's "_id" entry.
			ContentValues values = new ContentValues();
			values.put("Location", "filesDir");

			DatabaseService db = Factory.getMainDatabase();
			try {
				db.lock();

				db.update("Image", values, "_id="
						+ image[0].get("_id"));

			} finally {
				db.unlock();
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			// attempt to reload the page if it contains images
			System.out.println("Downloaded " + result
					+ " images.");
			// The NullPointerException is caught for the case where the current layout has no
			// webview to reload.
			try {
				WebView webview = (WebView) ShoppingCartInfoActivity.this
						.findViewById(R.id.webview);
				webview.reload();
			} catch (NullPointerException e) {
				Log.d(TAG,
						"No R.id.webview resource found in current layout.  DownloadImageTask is probably being called from FriendFinderActivity");
			}

		}
	}

	/**
	 * Only methods marked with the JavascriptInterface annotation can be called from page script.
	 * WebView calls them on its own background thread, not the UI thread.
	 */
	final class JavascriptInterface {

		// Start the audio player with the media file
		@android.webkit.JavascriptInterface
		public void playMedia(String mediaAddress) {
			Log.d(TAG, "Media file clicked. ");
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);

			Uri musicUri = Uri.parse(mediaAddress);

			// The audio/mpeg type lets an app that plays audio handle the address. If no app can,
			// the failure is logged and nothing else happens.
			intent.setDataAndType(musicUri, "audio/mpeg");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Error when starting player activity");
			}
		}
	}

}

/*
 * Builds the HTML shown for one content item in a web view, rewriting it so its stylesheet and
 * images point at local copies. Content is first read from a saved "<id>.html" file (assets, then
 * the files directory) with its first head link pointed at the current stylesheet; otherwise the
 * base class regenerates it. Each image or CSS background URL is mapped to a local file, and
 * missing ones get a placeholder and are queued. startImageDownloads then fetches the queue in the
 * background, and the delegate reloads the page. The styles.css font size is rewritten from saved
 * text-size preferences at construction.
 */
package com.zenvevia.amp.lib.web;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.http.HttpAmpService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class WebViewManager extends AbstractWebviewManager {
	/**
	 * Filled by handleCachedImageOrNewImageDownload for each image with no local copy, then handed
	 * whole to DownloadImageTask by startImageDownloads.
	 */
	private List<ImageData> imagesToDownload = new ArrayList<ImageData>();

	private static final String TAG = "WebViewManager";
	public static final String BASE_URL = "file:///android_res/drawable/";
	public static final String ENCODING = "UTF8";
	public static final String MIME_TYPE = "text/html";

	private int mItemId;
	private Resources mResources;

	static final String TEXT_SIZE_SOUND_PREFS = "ttt_prefs";
	/**
	 * Static, so the preferences and the text-size strings below are shared by all instances and
	 * reloaded by each constructor.
	 */
	static SharedPreferences mPrefs;

	static String textSizeSmall;
	static String textSizeMedium;
	static String textSizeLarge;
	static String textOption;
	static String textSizeToUse;

	/**
	 * Order matters: the text sizes must be loaded and textSizeToUse chosen before
	 * updateCssWithPrefs writes that size into styles.css.
	 */
	public WebViewManager(int id) {
		super(id);
		mItemId = id;
		mResources = LibraryApplication.context.getResources();

		// Restore preferences
		mPrefs = LibraryApplication.context.getSharedPreferences(TEXT_SIZE_SOUND_PREFS, 0);
		// Defaults are pixel values as strings, used when no preference has been saved, e.g.
		// "medium" selects "13".
		textSizeSmall = mPrefs.getString("savedSmallTextSize", "10");
		textSizeMedium = mPrefs.getString("savedMediumTextSize", "13");
		textSizeLarge = mPrefs.getString("savedLargeTextSize", "16");
		textOption = mPrefs.getString("savedTextOption", "medium");

		// set the text size to use based on saved prefs.
		updateTextSizeToUse();

		// updates the css file with new prefs if necessary.
		updateCssWithPrefs();
	}

	/**
	 * Copies the size string that matches textOption, compared case-insensitively, into the shared
	 * textSizeToUse.
	 */
	private void updateTextSizeToUse(){
		
		if(textOption.equalsIgnoreCase("small")) {
			textSizeToUse = textSizeSmall;
		}else if(textOption.equalsIgnoreCase("medium")) {
			textSizeToUse = textSizeMedium;
		}else if(textOption.equalsIgnoreCase("large")) {
			textSizeToUse = textSizeLarge;
		}else {
			// An unknown option leaves textSizeToUse at whatever an earlier call set, which is
			// null if no call ever matched.
			Log.d(TAG, "text option is invalid: " + textOption);
		}
	}

	/**
	 * A saved content file wins; only when it is missing, unreadable or blank does the base
	 * class's loadHtmlAndSaveLocally produce the HTML.
	 */
	public String getHtmlContent(WebviewManagerDelegate act, String html, boolean external, String itemType) {
		String format = getContentFileData();

		if (format == null || format.trim().length() <= 0) {
			format = loadHtmlAndSaveLocally(act, html, external, itemType);
		}

		return format;
	}

	/**
	 * Always regenerates, skipping any saved content file; external is fixed to false.
	 */
	public String reformatHtml(WebviewManagerDelegate act, String html, String itemType) {
		String format = loadHtmlAndSaveLocally(act, html, false, itemType);

		return format;
	}

	/**
	 * Same as above with no delegate passed on.
	 */
	public String reformatHtml(String html, String itemType) {
		String format = loadHtmlAndSaveLocally(null, html, false, itemType);

		return format;
	}

	/**
	 * Returns null unless the show_event_invite string resource parses as true (case-insensitive)
	 * and itemType is "event" or "schedule"; then returns the body of a parsed fragment holding an
	 * invite banner table and a one-pixel divider table.
	 */
	@Override
	public Node getBodyBeginning(String itemType) {
		Element body = null;
		String invite_str;
		boolean show_invite = false;
		invite_str = LibraryApplication.context.getResources().getString(R.string.show_event_invite);
		if (invite_str != null) {
			show_invite = Boolean.parseBoolean(invite_str);
		}
		if (show_invite && (itemType != null) && ( itemType.equalsIgnoreCase("event") || itemType.equalsIgnoreCase("schedule"))) {
			StringBuilder itemTemplate = new StringBuilder();
			// Event header invitation banner.
			itemTemplate.append("<table width=\"100%\" height=\"41\" style=\"background-color: #EEEEEE;\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
			itemTemplate.append("<tr>");
			itemTemplate.append("<td align=\"center\">");
			
			// Add the picture.
			itemTemplate.append("<a href=\"invite:\"><img src=\"http://cdn.media.example/21/Event_invite_ON.png\"");
			itemTemplate.append(" border=\"0\"></a>");
			
			itemTemplate.append("</td></tr></table>");
			itemTemplate.append("<table width=\"100%\" height=\"1\" style=\"background-color: #BBBBBB;\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
			itemTemplate.append("<tr><td></td></tr></table>");
			
			Document dc = Jsoup.parseBodyFragment(itemTemplate.toString());
			Element body_elem = dc.body();
			body = body_elem;
		}
		return body;
	}
	/**
	 * Wraps a single stylesheet link in a head element; if getCssPathName finds no stylesheet, the
	 * href is an empty string.
	 */
	@Override
	public Element getHtmlHead() {
		String path = getCssPathName();
		String headString = "<head><link rel=\"stylesheet\" type=\"text/css\" href=\"" + path + "\" /> </head>";
		Document doc = Jsoup.parse(headString);
		return doc.head();
	}

	/**
	 * Only checks that a rel attribute exists, not its value, before overwriting href with the
	 * current stylesheet path; an element without rel raises a RuntimeException that reaches the
	 * caller of replaceCssElement.
	 */
	private Element replaceCss(Element element) {
		Log.d(TAG, "original element:" + element.toString());
		String path = getCssPathName();

		if (element.hasAttr("rel")) {
			Log.d(TAG, "replacing css with " + path);
			element.attr("href", path);
		} else {
			throw new RuntimeException("This element does not reference a css stylesheet");
		}

		Log.d(TAG, "modified element:" + element.toString());
		return element;
	}
	/**
	 * Rewrites the font-size of the .defaultFont rule in the files-directory styles.css to the
	 * chosen preference and saves it back.
	 */
	public void updateCssWithPrefs(){
		
		// Grab the css from the files directory.
		String path = LibraryApplication.context.getFilesDir() + "/" + "styles.css";
		File file = new File(path);
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(file);
		}catch(IOException ex){
			Log.d(TAG, "CSS does not exist!");
		}
		// The file is only saved again when a font-size declaration is found.
		String cssString = FileService.getStringForInputStream(fis);
		
		// Specific CSS for Android without regular expression.
		// .defaultFont {font-size: tttsfpx; font-family:Helvetica; line-height: 1.5em; }
		// remove the default font then find font size.
		
		if(cssString != null){
			// Find the index of the second occurrence, by telling where to start searching.
			int start = cssString.indexOf(".defaultFont");
			// The end index is the first semicolon after font-size, so the replaced text is the
			// whole declaration including its semicolon.
			start = cssString.indexOf("font-size:", start);
			int end = cssString.indexOf(";", start);

			String sizeToReplace = null;
			if(start != -1){
				sizeToReplace = cssString.substring(start, end + 1);
				// For example "font-size: tttsfpx;" becomes "font-size: 13px;" with the medium
				// option at its default. String.replace changes every identical declaration in the
				// file, not only the one under .defaultFont.
				cssString = cssString.replace(sizeToReplace, "font-size: " + textSizeToUse + "px;");
				FileService.save(new ByteArrayInputStream(cssString.getBytes()), "styles.css");
			}
		}
	}
	
	/**
	 * Picks the stylesheet URL in order: files-directory styles.css, a download from the
	 * DefaultStyleSheet setting, the bundled asset, else an empty string.
	 */
	private String getCssPathName() {

		// look in the files directory.
		String destinationFileName = "styles.css";

		String path = LibraryApplication.context.getFilesDir() + "/" + destinationFileName;
		Log.d(TAG, "looking for css file in files at path:" + path);
		File f = new File(path);
		if (f.exists()) {
			path = "file://" + path;
			Log.d(TAG, "returning " + path);
		} else {
			path = null;
			if (ConnectivityService.networkAvailable()) {

				// try and pull down the file.
				String defaultStyleSheetUrl = LibraryApplication.getAppDomainSetting("DefaultStyleSheet");

				// if the setting returns a value, then pull down the style
				// sheet.
				if (defaultStyleSheetUrl != null) {
					// Spaces are escaped as %20 so the setting can hold a URL with spaces.
					defaultStyleSheetUrl = defaultStyleSheetUrl.replaceAll(" ", "%20");
					DownloadCssTask task = new DownloadCssTask();
					// The download runs asynchronously, yet the local path is returned at once;
					// DownloadCssTask reloads the delegate's web view once the download task
					// finishes.
					task.execute(new String[] { defaultStyleSheetUrl, destinationFileName });
					path = LibraryApplication.context.getFilesDir() + "/" + destinationFileName;
					path = "file://" + path;
					Log.d(TAG, "found files dir file:" + path);
				}

			}

			// Reached when offline, when the setting is absent, or when the file was missing;
			// opening and closing the asset only tests that it exists.
			if (path == null) {
				try {
					Log.d(TAG, "looking for css file in assets:" + destinationFileName);
					LibraryApplication.context.getAssets().open(destinationFileName).close();
					path = "file:///android_asset/" + destinationFileName;
					Log.d(TAG, "returning: " + path);
				} catch (IOException e) {
					Log.e(TAG, "css not in assets");
				} 
			}
		}
		if (path == null) {
			path = "";
		}
		return path;
	}

	/**
	 * Maps an img src, or a CSS background URL when style is true, to a local file and rewrites
	 * the element to use it when possible.
	 */
	@Override
	public void handleCachedImageOrNewImageDownload(Element element, boolean style) {
		URL url = null;
		String remoteUrl = "";
		String styleAtt = "";
		String style_substr1 = "background-image:url(";
		String style_substr2 = "background:url(";
		try{
			// Check whether it is a image <img> url or css background-image url.
			if(!style){
				String originalImgUrl = element.attr("src");
	
				// An empty src leaves the element untouched; parsing through URI rejects malformed
				// URLs, which end in the catch below.
				if("".equals(originalImgUrl))
					return;
	
				URI uri = new URI(originalImgUrl);
				url = uri.toURL();
				remoteUrl = url.toString();
			}else{
	
				// that way will get the remoteUrl, which is the whole string in url().
				styleAtt = element.attr("style");
				String curr_substr;
				// Takes the text between "url(" and the next ")". For
				// style="background:url("a.png")" the slice is "a.png" in quotes, and removing
				// quotes gives a.png.
				if(styleAtt.contains(style_substr1)){
					curr_substr = style_substr1;
				}else{
					curr_substr = style_substr2;
				}
				int substr1_ind = styleAtt.indexOf(curr_substr);
				int startInd = substr1_ind + curr_substr.length();
				int substr2_ind = styleAtt.indexOf(")", startInd);
				String theUrl = styleAtt.substring(startInd, substr2_ind);
	
				if("".equals(theUrl) || theUrl == null)
					return;
	
				// get rid of the quotation marks for the url() string
				remoteUrl = theUrl.replace("\"", "");
	
			}
			
		}catch(Exception ex){
			Log.e(TAG, "unable to handle url:" + element.attr("src"), ex);
			return;
		}
		// getLocalImagePathName then looks for that name as a drawable, a files-directory file and
		// an asset, in that order.
		String theImageName = getMD5ImagePath(remoteUrl);
		ImageData imageData = getLocalImagePathName(theImageName);
		String imageToUse = imageData.getImageName();
		if(!imageData.isFileExists()){

			// first set the image to a place holder. This is done here
			// so that the delegate doesn't need to set the placeholder.
			if (delegate != null) {
				FileService.save(getPlaceholder(remoteUrl), theImageName);
			}

			ImageData data = new ImageData(theImageName, remoteUrl);
			imagesToDownload.add(data);
		}

		// point the document at the local image
		if (imageData.isFileExists() || delegate != null) {
				if (!style) {
					element.attr("src", imageToUse);
				} else {
					String newStyleAtt = "";
					if(styleAtt.contains(remoteUrl)){
						newStyleAtt = styleAtt.replace(remoteUrl, imageToUse);
						element.attr("style", newStyleAtt);
					}else{
						// should never happen, but just in case.
						Log.w(TAG, "error replacing remote url with local image ref");
					}
				}
		}

	}
	/**
	 * Chooses a loading image by the text after the last dot, case-insensitively: gif, png or jpg.
	 * Any other extension returns null; a URL with no dot uses the whole URL as the extension.
	 */
	private InputStream getPlaceholder(String remoteUrl) {
		InputStream ret = null;
		String extension = remoteUrl.substring(remoteUrl.lastIndexOf(".")+1, remoteUrl.length());		
		Log.d(TAG, "getting placeholder for ext:" + extension);
		if(extension.equalsIgnoreCase("gif")) {
			Log.d(TAG, "gif");
			ret = mResources.openRawResource(R.raw.image_loading_gif);
		} else if (extension.equalsIgnoreCase("png")) {
			Log.d(TAG, "png");
			ret = mResources.openRawResource(R.raw.image_loading_png);
		} else if (extension.equalsIgnoreCase("jpg")) {
			Log.d(TAG, "jpg");
			ret = mResources.openRawResource(R.raw.image_loading_jpg);
		}
		return ret;
	}

	@Override
	public void startImageDownloads() {
		Log.d(TAG, "begin startImageDownloads");
		// Downloads only when something is queued and the connection mode reports 1. A
		// RejectedExecutionException from the AsyncTask executor is logged and the queue is left
		// as it is.
		if (imagesToDownload.size() > 0 && Factory.getConnectionMode().getCurrentMode() == 1) {
			Log.d(TAG, "downloading images");
			try{
				new DownloadImageTask()
						.execute(new List[] { imagesToDownload });
			}catch(RejectedExecutionException ee){
				Log.e(TAG, "Spawn new DownloadImageTask Rejected. Too many tasks.", ee);
			}
		} else {
			Log.d(TAG, "not downloading. images size:" + imagesToDownload.size());
		}
		

	}
	/**
	 * Returns the whole re-serialised document with its first head link pointed at the current
	 * stylesheet, or null when the head has no link, which makes getHtmlContent regenerate the
	 * content.
	 */
	private String replaceCssElement(String contentData) {
		// and then, if it has the replaceCss element, replace it.
		Document dom = Jsoup.parse(contentData);
		Elements elements = dom.head().getElementsByTag("link");

		if (elements != null) {
			Element element = elements.first();
			if (element != null) {

				// replace the element.
				replaceCss(element);

				contentData = dom.toString();
				return contentData;
			}
		}

		Log.d(TAG, "no css to replace. returning null");
		return null;
	}
	/**
	 * Only positive item ids are looked up; the asset "<id>.html" is tried first and the
	 * files-directory copy only if opening the asset throws IOException. A missing file in both
	 * places yields null.
	 */
	private String getContentFileData() {
		String result = null;
		// first look in the assets directory
		if (mItemId > 0) {
			// Get input stream
			String filename = String.format("%d.html", mItemId);
			try {
				InputStream item = LibraryApplication.context.getAssets().open(filename);
				Log.d(TAG, "found asset:" + filename);
				String contentData = FileService.getStringForInputStream(item);

				result = replaceCssElement(contentData);

			} catch (IOException e) {

				// look for content file in application document directory
				if (mItemId != 0) {
					String path = LibraryApplication.context.getFilesDir() + "/" + filename;
					File file = new File(path);
					// get the stream
					try {
						FileInputStream item = new FileInputStream(file);
						Log.d(TAG, "found file: " + path);
						
						String contentData = FileService.getStringForInputStream(item);
						result = replaceCssElement(contentData);
						
					} catch (FileNotFoundException e1) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the located name with fileExists true, or, when nothing is found, the
	 * files-directory URL with fileExists false.
	 */
	private ImageData getLocalImagePathName(String themeImageName) {
		// first set image to be returned with the same name
		String theImageName = themeImageName;
		String content = themeImageName;
		// The drawable lookup uses the name without its extension, e.g. "abc.png" is looked up as
		// resource "abc".
		int bmi = themeImageName.lastIndexOf(".");
		if (bmi != -1) {
			content = themeImageName.substring(0, bmi);
		}
		// try and get name from drawables
		ImageData imageData = null;
		int resId = LibraryApplication.context.getResources().getIdentifier(content, "drawable",
				LibraryApplication.context.getPackageName());
		if (resId != 0) {
			LibraryApplication.context.getResources().getDrawable(resId);
			imageData = new ImageData(theImageName, true);
		} else {
			// "&amp;" and ";" are removed from the name before building file and asset paths.
			String path = LibraryApplication.context.getFilesDir() + "/"
					+ themeImageName.replace("&amp;", "").replace(";", "");
			File file = new File(path);
			path = "file://" + path;
			if (file.exists()) {
				imageData = new ImageData(path, true);
			} else {
				String newImageName = "";
				try {
					String temp_name = themeImageName.replace("&amp;", "");
					newImageName = temp_name.replace(";", "");
					
					LibraryApplication.context.getAssets().open(newImageName).close();
					theImageName = "file:///android_asset/" + newImageName;
					imageData = new ImageData(theImageName, true);
				} catch (IOException e) {
					imageData = new ImageData(path, false);
				}
			}
		}
		return imageData;
	}

	/**
	 * Saves the document UTF-8 encoded as "<itemId>.html" through FileService; ids of zero or
	 * below save nothing and return false.
	 */
	@Override
	public boolean saveFile(int itemId, String document) {
		boolean ret = false;
		String contentFile = null;
		// Get input stream
		if (itemId > 0) {
			contentFile = String.format("%d.html", itemId);
			InputStream stream = null;
			try {
				stream = new ByteArrayInputStream(document.getBytes(ENCODING));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "UnsupportedEncodingException thrown trying to convert the content to " + ENCODING);
			}
			if (itemId != 0) {
				Log.d(TAG, "saving file:" + contentFile);
				ret = FileService.save(stream, contentFile);
			}
		}
		return ret;
	}

	// ///////////////////////
	// private classes
	// ///////////////////////
	private static class ImageData {
		private String imageName;
		private String remoteUrl;
		private boolean fileExists;

		/**
		 * Used for lookup results: a displayable name and whether a local copy exists.
		 */
		public ImageData(String imageName, boolean fileExists){
			this.imageName = imageName;
			this.setFileExists(fileExists);
		}

		/**
		 * Used for the download queue: the local file name to save under and the URL to fetch;
		 * fileExists stays false.
		 */
		public ImageData(String imageName, String remoteUrl){
			this.imageName = imageName;
			this.remoteUrl = remoteUrl;
		}

		public String getImageName(){
			return imageName;
		}

		public String getRemoteUrl(){
			return remoteUrl;
		}

		public void setFileExists(boolean fileExists) {
			this.fileExists = fileExists;
		}

		public boolean isFileExists() {
			return fileExists;
		}
	}

	/**
	 * Downloads each queued image in order on a background thread, then asks the delegate to
	 * reload the current HTML.
	 */
	private class DownloadImageTask extends AsyncTask<List<ImageData>, Void, Void> {
		
		public DownloadImageTask(){
		}

		@Override
		protected Void doInBackground(List<ImageData>... params) {
			List<ImageData> images = params[0];
			for (int i = 0; i < images.size(); i++) {
				ImageData image = images.get(i);
				String url = image.getRemoteUrl();
				String destinationFileName = image.getImageName();
				// Each URL has its spaces escaped before the GET, and each result is saved under
				// the queued name; a failed save is logged and the loop goes on.
				url = url.replaceAll(" ", "%20");
				HttpAmpService service = new HttpAmpService(url);
				InputStream stream = service.get();
				boolean result = FileService.save(stream, destinationFileName);
				if (!result) {
					Log.e(TAG, "Failed to save " + destinationFileName);
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread after all downloads, so the reload shows the real images in place
		 * of the placeholders.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (delegate != null) {
				delegate.reloadWebview(mHtmlContent);
			}
		}
	}

	/**
	 * Expects a URL and a file name as its first two parameters; with fewer, nothing is
	 * downloaded, but the delegate still reloads.
	 */
	private class DownloadCssTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... params) {
			if (params.length >= 2) {
				String url = params[0];
				String file = params[1];
				HttpAmpService service = new HttpAmpService(url);
				InputStream stream = service.get();
				FileService.save(stream, file);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if (delegate != null) {
				delegate.reloadWebview(mHtmlContent);
			}
		}

	}
}

/*
 * Turns an HTML body fragment into a complete page for a web view, using subclass hooks for the
 * head, a leading node, image caching and downloads, and saving. loadHtmlAndSaveLocally escapes
 * stray percent signs and parses the fragment with jsoup. It then swaps in the subclass head,
 * zeroes the body margins and prepends the subclass node. Object and embed media are replaced by a
 * YouTube link-and-thumbnail block or, for other addresses, by a play button that calls
 * window.amp.playMedia. Each img element and each element with an inline background url style goes
 * to the subclass. The page is then optionally saved, downloads are started, and the final markup
 * is stored and returned. getMD5ImagePath derives a local file name from an image URL.
 */
package com.zenvevia.amp.lib.web;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

//This class manages all of the HTML of the various entities.
public abstract class AbstractWebviewManager {

	public String mHtmlContent;
	public WebviewManagerDelegate delegate;
	/**
	 * This id is passed to saveFile as its pushId argument.
	 */
	private int mItemId;
	private String TAG = "AbstractWebviewManager";

	public AbstractWebviewManager(int itemId) {
		mItemId = itemId;
	}

	/**
	 * itemType is handed to getBodyBeginning unchanged; saveFile decides whether a copy is
	 * written.
	 */
	public String loadHtmlAndSaveLocally(WebviewManagerDelegate act, String content, boolean saveFile, final String itemType) {
		delegate = act;
		// A '%' not followed by a digit or '*' becomes an entity. For example, "50% off" becomes
		// "50&#37; off", while "%20" is left as is.
		content = content.replaceAll("%(?![0-9*])", "&#37;");
		// parseBodyFragment wraps the fragment in a full html, head and body shell, so doc.head()
		// and doc.body() exist here.
		Document doc = Jsoup.parseBodyFragment(content);

		Element head = getHtmlHead();
		if (head != null) {
			// When the subclass returns null, the empty head generated by jsoup stays.
			doc.head().replaceWith(head);
		}

		Element body = doc.body();
		body.attr("style", getBodyStyle());
		final Node firstEl = getBodyBeginning(itemType);
		if (firstEl != null) {
			body.prependChild(firstEl);
		}

		Iterator<Element> iterator = doc.getAllElements().iterator();
		while (iterator.hasNext()) {
			Element element = iterator.next();
			if (!element.tag().equals(Tag.valueOf("body"))) {
				if (element.tag().equals(Tag.valueOf("object"))) {

					handleYouTubeObject(element);

				} else if (element.tag().equals(Tag.valueOf("embed"))) {

					handleYouTubeEmbed(element);

				} else if (element.tag().equals(Tag.valueOf("img"))) {
					handleCachedImageOrNewImageDownload(element, false);
				}
			}
		}

		// These are literal substring matches on the style attribute, so "background-image: url("
		// with a space matches neither this query nor the next one.
		iterator = doc.getElementsByAttributeValueContaining("style", "background-image:url").iterator();
		while (iterator.hasNext()) {
			Element e = iterator.next();
			handleCachedImageOrNewImageDownload(e, true);
		}

		iterator = doc.getElementsByAttributeValueContaining("style", "background:url").iterator();
		while (iterator.hasNext()) {
			Element e = iterator.next();
			handleCachedImageOrNewImageDownload(e, true);
		}

		if (saveFile) {
			saveFile(mItemId, doc.outerHtml());
		}

		startImageDownloads();
		// The returned markup is the same document that was saved, serialized again after
		// startImageDownloads.
		mHtmlContent = doc.outerHtml();
		return mHtmlContent;
	}



	private String getBodyStyle() {
		return "margin-top:0px;margin-left:0px;margin-bottom:0px;margin-right:0px;";
	}

	/**
	 * The object is replaced by the block built from its first embed descendant. An object with no
	 * embed inside is left as it is.
	 */
	private void handleYouTubeObject(Element element) {
		Element newHtml = null;

		Elements children = element.getElementsByTag("embed");

		for (Element child : children) {
			String link = child.attr("src");

			if (link == null) {
				continue;
			}

			newHtml = getYouTubeString(link);

			if (newHtml != null) {
				break;
			}
		}

		if (newHtml != null) {
			element.replaceWith(newHtml);
		}
	}

	private void handleYouTubeEmbed(Element element) {
		String link = element.attr("src");

		if (link == null) {
			return;
		}

		Element newHtml = getYouTubeString(link);

		if (newHtml != null) {
			element.replaceWith(newHtml);
		}
	}

	private Element getYouTubeString(String original) {
		String mediaAddress = original;
		
		String mediaLink;
		Element body;

		if (mediaAddress.contains("http://www.youtube.com/")) {
			String[] addressPieces = mediaAddress.split("/");
			String videoId = addressPieces[addressPieces.length - 1].split("&")[0];

			final String thumbnailAddress = "http://img.youtube.com/vi/" + videoId + "/0.jpg";

			mediaLink = "<a>[YouTube video - Tap to view]</a>" + 
			"<br><a><img width=\"300\"></a>";

			body = Jsoup.parseBodyFragment(mediaLink).body();
			for (Element link : body.getElementsByTag("a")) {
				link.attr("href", mediaAddress);
			}
			for (Element img : body.getElementsByTag("img")) {
				img.attr("src", thumbnailAddress);
			}

		} else {
			mediaLink = "<button style='padding: 5px;background-color: White;width: 150px;text-align: center;'>" +
			"<img src=\"http://cdn.media.amp.zenvevia.com/5/audio.png\">" +
			"</a><div style='color: Black;'>Play</div></button>";

			body = Jsoup.parseBodyFragment(mediaLink).body();
			for (Element button : body.getElementsByTag("button")) {
				// The address is escaped so it stays inside the single-quoted argument to
				// playMedia.
				button.attr("onclick", "window.amp.playMedia('" + escapeJavaScriptString(mediaAddress) + "');return false;");
			}
		}

		return body;
	}

	private static String escapeJavaScriptString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	abstract public Node getBodyBeginning(String type);
	abstract public Element getHtmlHead();
	abstract public void startImageDownloads();
public abstract void handleCachedImageOrNewImageDownload(Element element, boolean isBackgroundImage);
	abstract public boolean saveFile(int pushId, String html);
	
public static String getMD5ImagePath(String url) {
		
		String[] splitUrl = url.split("//");
		
		String secondPiece;
		if(splitUrl.length < 2) {
			secondPiece = url;
		}
		else {
			secondPiece = splitUrl[1];
		}

		int start = secondPiece.indexOf("/") + 1;
		int end = secondPiece.lastIndexOf(".");
		
		if(start >= secondPiece.length()) {
			// Used when the only "/" is the last character. With no "/" at all, indexOf gives -1
			// and start is already 0.
			start = 0;
		}
		
		if(end == -1 || end <= start) {
			// With no dot after start, end is the length, so the extension comes out empty.
			end = secondPiece.length();
		}
	
		String subUrl = secondPiece.substring(start);
		Log.d("ImageFinder", "subUrl to md5:" + subUrl);
		
		int argIndex = secondPiece.lastIndexOf("?");
		
		String ext = "";
		if(end > -1 && argIndex > end && argIndex <= secondPiece.length()) {
			ext = secondPiece.substring(end, argIndex);
		}
		else if(end > -1) {
			ext = secondPiece.substring(end);
		}
		
		String encoded = "i" + getMd5Digest(subUrl) + ext;
		return encoded.toLowerCase();
	} 
	
	private static String getMd5Digest(final String url) {
		MessageDigest messageDigest = null;
		byte[] messageDigestByteArray;
		final String algo = "MD5";

		try {
			messageDigest = MessageDigest.getInstance(algo);
			// getBytes uses the platform default charset, so non-ASCII URLs hash according to it.
			messageDigestByteArray = messageDigest.digest(url.getBytes());
			// Signum 1 makes the digest a positive number. Its base-36 form has no fixed length
			// because leading zeros are dropped.
			BigInteger number = new BigInteger(1, messageDigestByteArray);
			
			return number.toString(36);
		} catch (NoSuchAlgorithmException e) {
			// should never happen
			throw new RuntimeException(e);
		}
	}
	
	public interface WebviewManagerDelegate {
		public void reloadWebview(String content);
	}

}

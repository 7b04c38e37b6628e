/*
 * Shows one RSS article passed in through intent extras, with the title in a text view and the
 * HTML description in a WebView. A stylesheet from the app's files directory is added to the page
 * when one exists. onCreate sets up the WebView and its injected client, then calls
 * loadWebviewContent, which builds the page from the content field. A non-blank link extra reveals
 * a button that opens the link in UrlActivity, and reloadWebview runs the same load again.
 */
package com.zenvevia.amp.lib.rss;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.AmpWebViewClient;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LocalRssActivity extends AMPActivity implements AbstractWebviewManager.WebviewManagerDelegate {
	private final static String TAG = "LOCALRSSACTIVITY"; 
	private WebView contentView;
	
	@Inject private AmpWebViewClient webClient;
	
	/**
	 * Holds the HTML to display; loadWebviewContent puts the style block in front of it before
	 * loading.
	 */
	String content = "";
	String rssTitle = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.local_rss);
	    setTitle(getIntent().getStringExtra("PageTitle"));
	    
	    rssTitle = getIntent().getStringExtra("RssTitle");
	    String rssContent = getIntent().getStringExtra("RssContent");
	    final String link = getIntent().getStringExtra("Link");
	    
	    content = rssContent;
	    
	    TextView titleView = (TextView)this.findViewById(R.id.rss_title); 
	    if (contentView == null) {
	    	contentView = (WebView) this.findViewById(R.id.rss_content);
        }
	    
	    Button fullArticleButton = (Button)this.findViewById(R.id.followLinkButton);
	    
	    titleView.setText(rssTitle);
	    
	    Log.d(TAG, "rssContent: " + rssContent);
	    
        webClient.init(this, content);
        contentView.setWebViewClient(webClient);
        contentView.setHorizontalScrollBarEnabled(false);
        contentView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        contentView.setWillNotCacheDrawing(true);
        contentView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes the WebView fetch the resources the page references instead of
        // reading them from its cache.
        contentView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        loadWebviewContent();
        
        // The menu fragment passes an empty string when an article has no URL, so such articles
        // leave the button at its layout default.
        if(link != null && link.trim().length() > 0){
        	fullArticleButton.setVisibility(View.VISIBLE);
        	
	        fullArticleButton.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	        		Intent intent = new Intent(LocalRssActivity.this, UrlActivity.class);
	        		intent.putExtra("Content", link);
	        		intent.putExtra("Name", rssTitle);
	        		startActivity(intent);
				}
			});
	    }

	}
	
	public void loadWebviewContent()
	{
		WebView webview = (WebView) findViewById(R.id.rss_content);
		
		String path = getFilesDir() + "/styles.css";
	    
	    Log.d(TAG,	"looking for file at " + path );
	            

	    File css = new File(path);
	    // Without styles.css in getFilesDir() the article HTML is loaded with no styling.
	    if(css.exists())
	    {
	        Log.d(TAG,	"found file:" + path);
	        
	        FileInputStream stream = null;
	        try {
				stream = new FileInputStream(css);
			} catch (IOException e) {
				Log.d(TAG,	"CSS does not exist!");
			}
	        
	        String css2 = FileService.getStringForInputStream(stream);
	        
	        // The result is "<head> <style ...>CSS</style> </head>" followed by the current value
	        // of content, stored back into the field.
	        content = "<head> <style type=\"text/css\">" + css2 + "</style> </head>".concat(content);
	    }
	    
	    // Colour 0 is fully transparent, so the activity background shows behind the page.
	    webview.setBackgroundColor(0);
	    
	    Log.d(TAG,	"loading content:" + content);
	    // With this base URL, relative image or style references in the HTML resolve against the
	    // app's drawable resources.
	    webview.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "UTF8", null);
	}
	
	@Override
	public void reloadWebview(String content){
        // Clearing the view first means the reload starts from a blank page; nothing happens while
        // getRootId() returns 0.
        if (this.getRootId() != 0){
	        contentView.clearCache(false);
	        contentView.clearView();
	        
	        loadWebviewContent();
        }
    }
	
}

/*
 * Shows one content page in a WebView, built from the fragment arguments, and adds extras that
 * those arguments switch on: a native one-question form posted in the background, an email or
 * share button, tour video and audio buttons, and map and schedule menu entries. onCreateView
 * reads the arguments and text size preferences, works out the landmark id, stores the HTML
 * content, then configures and loads the WebView; tour and event setup wait for onActivityCreated.
 * Page HTML passes through WebViewManager.getHtmlContent and, when styles.css exists in the app
 * files directory, has its head swapped for that stylesheet before loading. Toggling the schedule
 * writes through EventService and then patches the visible row of the shared schedule list.
 * Twitter, Facebook and webview manager callbacks report back as toasts or alerts, or reload the
 * page.
 */
package com.zenvevia.amp.lib.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;
import com.zenvevia.amp.lib.photoshare.PhotoshareConstants;
import com.zenvevia.amp.lib.res.ResourceUtils;
import com.zenvevia.amp.lib.schedule.AbstractScheduleFragment;
import com.zenvevia.amp.lib.schedule.Event;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.sn.facebook.FacebookPostListener;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.lib.video.VideoViewActivity;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PageFragment extends AmpFragment implements PhotoshareConstants, TwitterHelper.TweetDelegate, AbstractWebviewManager.WebviewManagerDelegate, FacebookPostListener
{
	/**
	 * Menu item ids passed to menu.add and matched in onOptionsItemSelected; MAP and MAP2 both
	 * show a "Map" entry but lead to different targets.
	 */
	protected static final int DIRECTIONS = 3;
	protected static final int MAP = 2;
	protected static final int MAP2 = 3;
	protected static final int SCHEDULE = 4;

	private static final String TAG = "PageFragment";
	private WebView webview;
	/**
	 * Whether this event is in My Schedule; setupEvent reads it from EventService and
	 * updateSchedule flips it after each toggle, and it picks the menu label.
	 */
	private boolean inMySchedule;
	private boolean isEvent;
	private int eventId;
	/**
	 * Read from the "Expired" argument; an expired event gets no schedule menu entry.
	 */
	private boolean expired;

	@Inject
	EventService eventSvc;
	private int itemId;
	protected boolean handledResource;

	/**
	 * Page HTML from the "Content" argument; the form parsers, the email body, webClient.init and
	 * the standard load all read it, so it must be set before setupWebview runs.
	 */
	private String content;

	/**
	 * -1 means no landmark; onCreateOptionsMenu adds a Map entry only when this is at least 0 and
	 * a map id exists.
	 */
	protected int landmarkId = -1;
	/**
	 * Set in onCreateOptionsMenu when the landmark's map id is not a map, then sent as TourId with
	 * the MAP2 intent.
	 */
	private int tourId;

	private String itemType;

	private final String FACEBOOK = "Facebook";
	private final String TWITTER = "Twitter";
	private final String EMAIL = "Email";

	/**
	 * Rebuilt on every share click; the dialog's click position indexes straight into this list.
	 */
	private List<String> shareItems;

	/**
	 * The text size fields are static, so every instance shares them; onCreateView reloads them
	 * from this preference file on each create.
	 */
	static final String TEXT_SIZE_SOUND_PREFS = "ttt_prefs";
	static SharedPreferences mPrefs;
	static String textSizeSmall;
	static String textSizeMedium;
	static String textSizeLarge;
	static String textOption;
	static String textSizeToUse;

	RelativeLayout bar;

	@Inject protected AmpWebViewClient webClient;

	/**
	 * Parsed from the "tourenabled" string argument; Boolean.parseBoolean gives false for null or
	 * anything other than "true" in any case.
	 */
	boolean hasTour;

	/**
	 * At most one of showEmail and showShare ends up true, because the email button takes
	 * precedence over sharing.
	 */
	private boolean showEmail;
	private boolean showShare;
	private String shareContent;
	private String title;
	/**
	 * Set just before a tweet is posted so that handleTweetResult reports only tweets started from
	 * this page.
	 */
	private boolean shareByTweet;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Uses the default page layout; callers needing another layout go through the
		// four-argument overload.
		View pageView = onCreateView(inflater, container, savedInstanceState, R.layout.page);
		return (pageView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResource)
	{
		View pageView = super.onCreateView(inflater, container, savedInstanceState, layoutResource);
		// rootId is set here and again by setRootId below, where a missing "Id" gives 0 instead of
		// -1.
		itemId = getArguments().getInt("Id", -1);
		rootId = itemId;
		// An "unknown" item returns the inflated view without setup; onShowedAndCreated then shows
		// the update alert.
		if (getArguments().getBoolean("unknown") == false)
		{
			String htmlfilename = getArguments()
					.getString("html");
			if (htmlfilename != null)
			{
				if (htmlfilename.equalsIgnoreCase("eula"))
				{
					// The EULA page shows no options menu; onCreateOptionsMenu clears the menu
					// when this flag is set.
					hideOptionsMenu = true;
				}
			}
			// Mode 0 is private mode. With the default values, option "medium" makes
			// updateTextSizeToUse choose "13".
			mPrefs = LibraryApplication.context.getSharedPreferences(TEXT_SIZE_SOUND_PREFS, 0);
			textSizeSmall = mPrefs.getString("savedSmallTextSize", "10");
			textSizeMedium= mPrefs.getString("savedMediumTextSize", "13");
			textSizeLarge = mPrefs.getString("savedLargeTextSize", "16");
			textOption = mPrefs.getString("savedTextOption", "medium");
			updateTextSizeToUse();

			setupSNPrompts(savedInstanceState);
			setRootId(getArguments().getInt("Id", 0));
			Log.d(TAG, "root id is " + rootId);
			itemType = getArguments().getString("ItemType");
			Log.d(TAG, "item type is " + itemType);
			// The "ItemType" argument must be present, since it is dereferenced without a null
			// check here and in setupContent.
			if (itemType.equalsIgnoreCase("Location"))
			{
				landmarkId = rootId;
				Log.d(TAG, "itemType = location.");
			}
			else if (itemType.equalsIgnoreCase("Event"))
			{
				landmarkId = LocationInfoManager.getLocationIdForEventId(rootId);
			}
			// Falls back to the general lookup when the item is neither a location nor an event,
			// or when the event lookup gave 0 or less.
			if (landmarkId <= 0)
			{
				landmarkId = LocationInfoManager.getLocationIdForId(rootId);
			}
			Log.d(TAG, "landmarkId is " +landmarkId);
			LinearLayout scrollView = (LinearLayout) pageView.findViewById(R.id.scrollview);
			setupBackground(scrollView);

			hasTour = Boolean.parseBoolean(getArguments().getString("tourenabled"));
			expired = getArguments().getBoolean("Expired", false);
			Log.d(TAG, "event page item expired? : " + expired);

			// Content must be stored before setupWebview, which hands it to webClient and loads
			// it.
			setupContent(getArguments().getString("Content"));
			setupWebview(pageView);
			if (itemType.equalsIgnoreCase("form"))
			{
				// Runs after the WebView has been configured and loaded, then hides it in favour
				// of the native form.
				setupForm(pageView);
			}
			setupEmailButton(pageView);

			if (getActivity().getTitle() == null)
			{
				getActivity()
						.setTitle(getString(R.string.information));
			}
		}
		return pageView;
	}

	@Override
	public void onShowedAndCreated()
	{
		// Only items flagged "unknown" skip setup in onCreateView and prompt the user to update
		// here.
		if (getArguments().getBoolean("unknown"))
		{
			NavigationManagerImpl.showUpdateAlert(getActivity());
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// setupTour finds its buttons through getView(), which is set only after onCreateView.
		if (hasTour)
		{
			setupTour();
		}
		// itemType stays null on the "unknown" path, hence the null check.
		if (itemType != null && itemType.equalsIgnoreCase("Event"))
		{
			setupEvent();
		}
	}
	/**
	 * Swaps the web page for a native form: the question and the input name are cut out of
	 * content, and each Submit tap starts a new SendFormResponseTask with name, typed value and
	 * action URL in that order, which doInBackground reads by index.
	 */
	private void setupForm(View pageView)
	{
		WebView webView = (WebView) pageView.findViewById(R.id.webview);
		webView.setVisibility(View.GONE);
		RelativeLayout formLayout = (RelativeLayout) pageView.findViewById(R.id.form_layout);
		formLayout.setVisibility(View.VISIBLE);
		final TextView questionView = (TextView) pageView.findViewById(R.id.form_question);
		final EditText input = (EditText) pageView.findViewById(R.id.form_input);
		Button submitButton = (Button) pageView.findViewById(R.id.form_submit);
		
		// The URL, question and field name are parsed once at setup, so later content changes do
		// not affect the form.
		final String serviceUrl = getFormServiceUrl();
		final String question = getFormQuestion();
		questionView.setText(question);
		
		final String nameValue = getInputNameValue();

		submitButton.setOnClickListener(new View.OnClickListener()
		{
		
			@Override
			public void onClick(View arg0)
			{
				String inputValue = input.getText().toString();
				SendFormResponseTask formTask = new SendFormResponseTask();
				formTask.execute(nameValue, inputValue, serviceUrl);
			}
		});
		
	}


	/**
	 * Both outcomes show a dialog whose OK button finishes the host activity, leaving the form
	 * either way.
	 */
	private void showFormFinish(boolean success)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (success)
		{
			builder.setTitle("Form").setMessage("Thank you, your response has been sent.");
	
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					getActivity().finish();
				}
			});
	
			AlertDialog dialog = builder.create();
			dialog.show();

		}
		else
		{
			builder.setTitle("Form").setMessage("Sorry, your input could not be submitted. Please try again later.");
	
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					getActivity().finish();
				}
			});
	
			AlertDialog dialog = builder.create();
			dialog.show();

		}
	}

	/**
	 * Returns the text between action=" and the next quote; 8 is the length of action=". For
	 * example, <form action="/submit" method="get"> gives /submit.
	 */
	private String getFormServiceUrl()
	{
		int actionStartIndex = content.indexOf("action=\"")+8;
		int actionEndIndex = content.indexOf("\"", actionStartIndex)	;

		String url = content.substring(actionStartIndex, actionEndIndex);
		return url;
	}

	/**
	 * The question is the first text after <body> (6 characters): if a tag follows at once,
	 * reading starts after its closing >; either way it stops at the next <. For example,
	 * <body><p>Your name?</p> gives "Your name?" and <body>Age?<br> gives "Age?".
	 */
	private String getFormQuestion()
	{
		int questionStartIndex = content.indexOf("<body>")+6;
		int questionEndIndex = -1;
		String question;
		if (content.charAt(questionStartIndex) == '<')
		{
			int tempIndex = content.indexOf(">", questionStartIndex)+1;

			questionEndIndex = tempIndex;
		}
		if (questionEndIndex == -1)
		{
			int tempIndex = content.indexOf("<", questionStartIndex);
			question = content.substring(questionStartIndex, tempIndex);
		}
		else
		{
			int tempIndex = content.indexOf("<", questionEndIndex);
			question = content.substring(questionEndIndex, tempIndex);
		}

		return question;
	}

	/**
	 * Returns the text between input name=" (12 characters) and the next quote; for example,
	 * <input name="email" type="text"> gives email.
	 */
	private String getInputNameValue()
	{
		int inputStartIndex = content.indexOf("input name=\"")+12;
		int inputEndIndex = content.indexOf("\"", inputStartIndex)	;

		String url = content.substring(inputStartIndex, inputEndIndex);
		return url;
	}

	/**
	 * An unrecognised option leaves textSizeToUse at whatever value the shared static field
	 * already holds.
	 */
	private void updateTextSizeToUse()
	{
		if (textOption.equalsIgnoreCase("small"))
		{
			textSizeToUse = textSizeSmall;
		}
		else if (textOption.equalsIgnoreCase("medium"))
		{
			textSizeToUse = textSizeMedium;
		}
		else if (textOption.equalsIgnoreCase("large"))
		{
			textSizeToUse = textSizeLarge;
		}
		else
		{
			Log.d(TAG, "text option is invalid: " + textOption);
		}
		Log.d(TAG, "using text size: " + textSizeToUse);
	}
	
	/**
	 * A missing "EventId" argument gives 0; membership is read once here, and later changes go
	 * through updateSchedule.
	 */
	private void setupEvent()
	{
		isEvent = true;
		eventId = getArguments().getInt("EventId", 0);
		inMySchedule = eventSvc.getMySchedule(eventId);
	}

	/**
	 * The email layout may be absent from the inflated layout, in which case nothing happens; the
	 * flags are reset each call so they reflect only the current arguments.
	 */
	private void setupEmailButton(View pageView)
	{
		LinearLayout emailLayout = (LinearLayout) pageView.findViewById(R.id.email_layout);
		if (emailLayout != null)
		{
			showEmail = false;
			showShare = false;
			shareContent = null;
			title = getArguments().getString("Name");
			showEmail = Boolean.parseBoolean(getArguments().getString("emailbutton"));
			if (!showEmail)
			{
				shareContent = getArguments().getString("sharecontent");
				// Share content made only of whitespace counts as none, and the whole button row
				// is then hidden.
				if (shareContent != null && shareContent.trim().length()>0)
				{
					showShare = true;
				}
			}
			if (!showEmail && !showShare)
			{
				emailLayout.setVisibility(View.GONE);
			}
			else
			{
				emailLayout.setVisibility(View.VISIBLE);
				Button emailButton = (Button) pageView.findViewById(R.id.email_button);
				emailButton.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if (showEmail)
						{
							handleEmailIntent();
						}
						else
						{
							handleShareIntent();
						}
					}
				});
			}
		}
	}

	/**
	 * Sends the page as text/html with the page name as subject; Html.fromHtml turns the content
	 * into styled text for the body.
	 */
	private void handleEmailIntent()
	{
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/html");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(content));
		startActivity(i);

	}

	private void handleShareIntent()
	{
		// The "shareoptions" setting is a comma-separated list matched case-insensitively without
		// trimming; unknown names are dropped. For example, "facebook,Email,sms" gives Facebook
		// and Email.
		String shareOptions = LibraryApplication.getAppDomainSetting("shareoptions");
		String[] shareOptionsArray = shareOptions.split(",");
		shareItems = new ArrayList<String>();
		for (String option : shareOptionsArray)
		{
			if (option.equalsIgnoreCase(FACEBOOK))
			{
				shareItems.add(FACEBOOK);
			}
			else if (option.equalsIgnoreCase(TWITTER))
			{
				shareItems.add(TWITTER);
			}
			else if (option.equalsIgnoreCase(EMAIL))
			{
				shareItems.add(EMAIL);
			}
		}

		// If no option is recognised, the tap does nothing.
		if (shareItems.size() == 0)
		{
			return;
		}
		String[] shareItemsArray = new String[shareItems.size()];
		// Cancel is appended last, so the dialog positions line up with shareItems; any entry that
		// matches no network, such as Cancel, just dismisses.
		shareItems.add("Cancel");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select Share Option");
		builder.setItems(shareItems.toArray(shareItemsArray), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int pos)
			{
				String item = shareItems.get(pos);
				if (item.equalsIgnoreCase(FACEBOOK))
				{
					handleFacebookShare();
				}
				else if (item.equalsIgnoreCase(TWITTER))
				{
					handleTwitterShare();
				}
				else if (item.equalsIgnoreCase(EMAIL))
				{
					handleEmailIntent();
				}
				else
				{
					dialog.dismiss();
				}
			} });
		builder.show();
	}

	/**
	 * When not logged in to Twitter, the user is offered the social networking item so they can
	 * log in there; otherwise shareContent is tweeted, with this fragment as the delegate for the
	 * result.
	 */
	protected void handleTwitterShare()
	{
		if (!TwitterHelper.sharedHelper(getActivity()).loggedIn)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("");
			builder.setMessage(R.string.twitter_share_login_message);
			builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The social networking item is looked up by the id the navigation manager
					// keeps for it and opened as a normal item click at position 0.
					Item socialNetworkingItem = ItemManager.getItemForId(Factory.getNavigationManager().getIdForSN());
					Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, socialNetworkingItem);
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			builder.show();
		}
		else
		{
			shareByTweet = true;
			TwitterHelper.sharedHelper(getActivity()).postTweet(shareContent, this);
		}

	}

	/**
	 * Same pattern as the Twitter share; when a session is active the post is sent without a
	 * prompt and the result arrives in finishedFacebookRequest.
	 */
	protected void handleFacebookShare()
	{
		if (!Factory.fbSessionActive())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("");
			builder.setMessage(R.string.fb_share_login_message);
			builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Item socialNetworkingItem = ItemManager.getItemForId(Factory.getNavigationManager().getIdForSN());
					Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, socialNetworkingItem);
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			builder.show();

		}
		else
		{
			Factory.getFacebookHelper(getActivity()).postWithoutPrompt(shareContent, this);
		}

	}

	public void setRootId(int newId)
	{
		rootId = newId;
	}
	/**
	 * Needs getView, which is why it runs from onActivityCreated.
	 */
	private void setupTour()
	{
		String tourVideo = getArguments().getString("tourvideo");
		String tourAudio = getArguments().getString("touraudio");

		setupAVButtons(tourVideo, tourAudio);
	}

	/**
	 * The whole tour row is hidden when neither URL is usable; otherwise each button shows only if
	 * its URL is non-null and not blank, and it opens that URL through startMediaView.
	 */
	private void setupAVButtons(final String tourVideo, final String tourAudio)
	{
		boolean haveVideo = false;
		boolean haveAudio = true;
		haveVideo = tourVideo != null && tourVideo.trim().length()>0;
		haveAudio = tourAudio != null && tourAudio.trim().length()>0;
		LinearLayout tourLayout = (LinearLayout) getView().findViewById(R.id.tour_layout);
		if (!haveVideo && !haveAudio)
		{
			tourLayout.setVisibility(View.GONE);
		}
		else
		{
			tourLayout.setVisibility(View.VISIBLE);
			Button videoButton = (Button) this.getView().findViewById(R.id.video_button);

			Button audioButton = (Button) this.getView().findViewById(R.id.audio_button);

			if (haveVideo)
			{
				videoButton.setVisibility(View.VISIBLE);
				videoButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startMediaView(tourVideo);
					}
				});
			}
			else
			{
				videoButton.setVisibility(View.GONE);
			}
			if (haveAudio)
			{
				audioButton.setVisibility(View.VISIBLE);
				audioButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startMediaView(tourAudio);
					}
				});
			}
			else
			{
				audioButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * A URL containing "youtube" goes to the in-app video starter with the ID taken as the last
	 * path segment up to the first &; for example, a URL ending in /embed/abc123&t=5 yields
	 * abc123. Any other URL, audio included, opens VideoViewActivity.
	 */
	private void startMediaView(String url)
	{
		if (url.contains("youtube"))
		{
			String[] tempArray = url.split("/");
			String videoId = tempArray[tempArray.length-1].split("&")[0];
			AmpWebViewClient.startVideo(getActivity(), videoId);
		}
		else
		{
			Intent videoViewIntent = new Intent(getActivity(), VideoViewActivity.class);
			videoViewIntent.putExtra("VideoUrl", url);
			videoViewIntent.putExtra("Name", getArguments().getString("Name"));
			startActivity(videoViewIntent);
		}
	}


	/**
	 * Logs the "SocialNetworkingMessage" argument on a first create, with no saved state, when the
	 * connection mode reports 1.
	 */
	private void setupSNPrompts(Bundle savedInstanceState)
	{
		if (Factory.getConnectionMode().getCurrentMode() == 1)
		{
			if (savedInstanceState == null)
			{
				String socialNetworkingMessage = getArguments().getString("SocialNetworkingMessage");
				Log.d(TAG, "socialNetworkingMessage: " + socialNetworkingMessage);
			}
		}

	}
	/**
	 * Reads itemType, so onCreateView sets itemType before calling this.
	 */
	public void setupContent(String newContent)
	{
		this.content = newContent;
		if (itemType.equalsIgnoreCase("form"))
		{
			content.replace("post", "get");
		}
	}

	/**
	 * Reuses the webview field once it is set. JavaScript is on so pages can call the exposed
	 * object, caching is off so each load reads fresh data, and the client is initialised with the
	 * content before it is attached.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void setupWebview(View pageView)
	{
		if (webview == null)
		{
			Log.d(TAG, "webview is null");
			webview = (WebView) pageView.findViewById(R.id.webview);
		}
		// setup the webview here
		webview.setHorizontalScrollBarEnabled(false);
		webview.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach JavascriptInterface as window.amp, for example amp.playMedia(url).
		webview.addJavascriptInterface(new JavascriptInterface(), "amp");
		webview.setWebChromeClient(new WebChromeClient());
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.setWillNotCacheDrawing(true);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		Log.d(TAG, "setting ampwebviewclient");
		webClient.init(getActivity(), content);
		webview.setWebViewClient(webClient);

		loadWebviewContent(pageView);

	}

	/**
	 * Picks the HTML source in this order: a named "html" resource (EULA or attribution), then a
	 * parking capacity template when "parkingPercentFull" is present, otherwise the page content.
	 */
	public void loadWebviewContent(View pageView)
	{
		String htmlfilename = getArguments().getString("html");
		if (htmlfilename != null) 
		{
			String data = null;
			// Fallback empty document when the "html" argument names neither known resource.
			String htmldata = "<html><body></body></html>";
			if (htmlfilename.equalsIgnoreCase("eula"))
			{
				data = ResourceUtils.loadResToString(R.raw.eula, getActivity());
			}
			else if (htmlfilename.equalsIgnoreCase("attribution"))
			{
				data = ResourceUtils.loadResToString(R.raw.attribution,getActivity());
				
				// Adds the Google Play Services open source licence text, wrapped in a pre whose
				// style lets long lines wrap.
				data += "Google Play Services <pre style=\"white-space:normal;\">"+
						GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getActivity())+"</pre>";
			}
			if (data != null)
			{
				WebViewManager man = new WebViewManager(rootId);
				// This path and loadCachedFile pass true as the third argument, while the parking
				// path passes false.
				data = man.getHtmlContent(this, data, true, itemType);
				htmldata = data;
			}
			loadWebviewContent(htmldata, pageView);
		}
		else if (getArguments().getString("parkingPercentFull") != null)
		{
			String percentFull = getArguments().getString("parkingPercentFull");
			Log.d(TAG, "have capacity:"+percentFull);
			String percentFullString = content;
			
			// &#37; is the HTML entity for %. With percentFull "85", "Lot is %i% full" becomes
			// "Lot is 85&#37; full"; the entity-encoded form of the placeholder is replaced too.
			String htmlPercentFull = percentFull+"&#37;";
			percentFullString = percentFullString.replace("%i%", htmlPercentFull).replace("&#37;i&#37;", htmlPercentFull);
			Log.d(TAG, "replaced parking:"+percentFullString);
			WebViewManager man = new WebViewManager(rootId);
			percentFullString = man.getHtmlContent(this, percentFullString, false, itemType);
			loadWebviewContent(percentFullString, pageView);
		}
		else
		{
			Log.d(TAG, "load standard html");
			loadCachedFile(true, pageView);
		}
	}

	/**
	 * Standard load: runs content through WebViewManager for this root id and loads the result.
	 */
	private void loadCachedFile(boolean isInternal, View pageView)
	{
		Log.d(TAG, "load cached file");
		WebViewManager man = new WebViewManager(rootId);
		Log.d(TAG, "is content null?" + (content == null));
		String modifiedContent = man.getHtmlContent(this, content, true, itemType);

		loadWebviewContent(modifiedContent, pageView);
	}

	/**
	 * Finds the WebView in the given view rather than using the field; a null view loads nothing.
	 */
	private void loadWebviewContent(String modifiedContent, View pageView)
	{
		if (pageView != null)
		{
			WebView webview = (WebView) pageView.findViewById(R.id.webview);

			String file = LibraryApplication.context.getFilesDir()+"/styles.css";
			Log.d(TAG, "looking for file at " + file);

			File f = new File(file);
			if (f.exists())
			{
				Log.d(TAG, "found file:" + file);		
				FileInputStream is = null;

				try
				{
					is = new FileInputStream(f);
				}
				catch (IOException e)
				{
					Log.d(TAG, "CSS does not exist!");
				}
				String css = FileService.getStringForInputStream(is);
				// Cuts from <head> through </head> (7 characters) and replaces it with a head
				// holding only the stylesheet, so both tags must be present. For example,
				// <head><title>T</title></head> becomes <head> <style type="text/css">…</style>
				// </head>.
				String headComponent = modifiedContent.substring(modifiedContent.indexOf("<head>"),
						modifiedContent.indexOf("</head>")+7);
				modifiedContent = modifiedContent.replace(headComponent, "<head> <style type=\"text/css\">" + css + "</style> </head>");
				Log.i(TAG, "content: " + modifiedContent);
			}
			// A fully transparent background lets whatever lies behind the WebView show through.
			webview.setBackgroundColor(0x00000000);
			// The base URL makes relative resource names in the HTML resolve against the app's
			// drawable resources.
			webview.loadDataWithBaseURL("file:///android_res/drawable/", modifiedContent, "text/html", "UTF8", null);
		}
	}

	/**
	 * Removes the schedule entry before adding it again, so repeated prepares never duplicate it
	 * and its label always follows the current inMySchedule.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if (isEvent && expired == false)
		{
			menu.removeItem(SCHEDULE);
			Log.d(TAG, "add event to menu");
			String scheduleText;
			if (inMySchedule)
			{
				scheduleText = "Remove from My Schedule";
			}
			else
			{
				scheduleText = "Add to My Schedule";
			}
			menu.add(0, SCHEDULE, 2, scheduleText).setIcon(R.drawable.icon_schedule);
		}
		else
		{
			Log.d(TAG, "don't add event to menu");
		}

	}
	/**
	 * Adds a Map entry when the landmark has a map id above 0 and that map's "showlocations"
	 * setting is false; when the id is not a map, it is kept as tourId and the entry is swapped
	 * for MAP2.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		if (hideOptionsMenu)
		{
			menu.clear();
		}
		else
		{
			super.onCreateOptionsMenu(menu, menuInflater);
			Log.d(TAG, "create options menu");
			int mapId = LocationInfoManager.getMapId(landmarkId);
			Log.d(TAG, "map Id: "+mapId);
			Boolean mapShowlocations = SettingsManager.getBooleanSetting(mapId, "showlocations", false );
			Log.d(TAG, "map showlocations property:" +mapShowlocations);
			if (landmarkId >= 0 && mapId > 0 && !mapShowlocations)
			{
				menu.removeItem(106);
				menu.add(0, MAP, 1, "Map").setIcon(getResources().getDrawable(R.drawable.map_option)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (LocationInfoManager.isMap(mapId) == false && mapId > 0)
			{
				Log.d(TAG, "map Id is not map, it's a tour id!");
				tourId = mapId;
				menu.removeItem(MAP);
				menu.add(0, MAP2, 1, "Map").setIcon(getResources().getDrawable(R.drawable.map_option)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
	}

	/**
	 * Returns true for the ids handled here; any other id goes to the superclass and returns false
	 * whatever the superclass returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		final boolean socialTour = SettingsManager.getBooleanSetting("tourissocial", false );
		Log.d(TAG, "social tour boolean: "+socialTour);
		switch (item.getItemId())
		{
			case MAP:
				Intent map = Factory.getNavigationManager().getIntentForItem(getActivity(), LocationInfoManager.getMapId(landmarkId));
				Log.d(TAG,"setting landmarkId:"+landmarkId);
				map.putExtra("LandmarkId", landmarkId);
				map.putExtra("LandmarkName", getActivity().getIntent().getStringExtra("Name"));
				startActivity(map);
				break;

			case MAP2:
				// The tour map comes from the root id; a null intent means there is nothing to
				// open.
				Intent tourMap = Factory.getNavigationManager().getIntentForItem(getActivity(), LocationInfoManager.getTourMap(rootId));
				if (tourMap == null) {
					break;
				}
				tourMap.putExtra("TourId", tourId);
				tourMap.putExtra("LandmarkId", landmarkId);
				tourMap.putExtra("isTourLocation", true);
				// The stored tour position is decremented before sending, so 3 becomes 2 and a
				// missing value (-1) becomes -2.
				int tourPosition = getActivity().getIntent().getIntExtra("TourPosition", -1)-1;
				Log.d(TAG, "tourPosition in page activity: " + tourPosition);
				tourMap.putExtra("TourPosition", tourPosition);
				tourMap.putExtra("StartTour", true);
				startActivity(tourMap);
				break;

			case SCHEDULE:
				// EventPosition is -1 when the page was not opened from the schedule list, and
				// updateSchedule then skips the list update.
				int eventPosition = getActivity().getIntent().getIntExtra("EventPosition", -1);
				updateSchedule(eventPosition);
				break;
			default:
				super.onOptionsItemSelected(item);
				result = false;
				break;
		}
		return (result);
	}
	/**
	 * Stores the opposite of the current membership, refreshes the shared myEvents list, may add a
	 * calendar entry, then flips inMySchedule and updates the matching list row if one is visible.
	 */
	public void updateSchedule(int position)
	{
		eventSvc.updateMySchedule(eventId, !inMySchedule);

		AbstractScheduleFragment.myEvents = eventSvc.getMyScheduleEvents();

		String reminderString = LibraryApplication.getAppDomainSetting("scheduledremindertype");

		boolean shouldRemind = false;
		if (reminderString != null && reminderString.trim().length()>0)
		{
			shouldRemind = reminderString.equalsIgnoreCase("localnative");
		}

		// inMySchedule still holds the old value here, so this runs only when the event is being
		// added, on API 14 or later, and when the reminder type is "localnative".
		if (!inMySchedule && Build.VERSION.SDK_INT >= 14 && shouldRemind)//Do this only if Ice Cream
		{
			Event newEvent = new Event();
			newEvent.setName(getArguments().getString("Name"));
			newEvent.setId(rootId);
			newEvent.setStartDateString(getArguments().getString("StartDate"));
			newEvent.setStartTimeString(getArguments().getString("StartTime"));
			newEvent.setEndDate((Date) getArguments().getSerializable("EndDate"));
			newEvent.setLocationName(getArguments().getString("Location"));

			eventSvc.handleExternalCalendarAdd(getActivity(), newEvent);
		}		
		// Flipped only after the service calls, so the checks above still see the old state.
		inMySchedule = !inMySchedule;
		Log.d(TAG, "inmyschedule?: " + inMySchedule);
		if (position != -1)
		{
			ListView eventList = AbstractScheduleFragment.getEventListView();
			// A child index is the adapter position minus the first visible one; position 12 with
			// row 10 first visible gives child 2, and rows scrolled out of view give a null cell.
			int firstPosition = eventList.getFirstVisiblePosition();
			Log.d(TAG, "position: " + position + " real position: " + (position-firstPosition));
			View cell = (View) eventList.getChildAt(position-firstPosition);
			if (cell != null)
			{
				ToggleButton nextarrow = (ToggleButton) cell.findViewById(R.id.nextarrow);
				nextarrow.setChecked(inMySchedule);
				Log.d(TAG, "nextarrow checked?: " + nextarrow.isChecked());

				List<Event> events = ((AbstractScheduleFragment.ScheduleAdapter) eventList.getAdapter()).menuItems;

				// Updates the first event with this id; in My Schedule lists it is also removed,
				// and the break keeps the loop from continuing over shifted indices.
				for (int i = 0; i<events.size();i++)
				{
					if (events.get(i).getId() == rootId)
					{
						((AbstractScheduleFragment.ScheduleAdapter) eventList.getAdapter()).menuItems.get(i).setMySchedule(inMySchedule);
						if (getActivity().getIntent().getBooleanExtra("MySchedule", false))
						{
							((AbstractScheduleFragment.ScheduleAdapter) eventList.getAdapter()).menuItems.remove(i);
						}
						break;
					}

				}
			}
			// The adapter is notified only in the My Schedule list, where a row may have been
			// removed.
			if (getActivity().getIntent().getBooleanExtra("MySchedule", false))
			{
				Log.d(TAG, "delete from my schedule");
				((AbstractScheduleFragment.ScheduleAdapter) eventList.getAdapter()).notifyDataSetChanged();
			}
		}

	}

	/**
	 * Ignores results for tweets not started by handleTwitterShare.
	 */
	@Override
	public void handleTweetResult(boolean success)
	{
		if (shareByTweet)
		{
			if (success)
			{
				Toast.makeText(getActivity(), R.string.twitter_share_success, Toast.LENGTH_SHORT).show();
			}
			else
			{
				AlertService.presentAlert(getActivity(), getString(R.string.tweet_error_title), getString(R.string.tweet_error_message));
			}
		}
	}

	/**
	 * Delegate callback: clears the WebView and loads the given HTML through the same stylesheet
	 * path, using getView.
	 */
	@Override
	public void reloadWebview(String content)
	{
		webview.clearCache(false);
		webview.clearView();
		loadWebviewContent(content, getView());

	}

	/**
	 * The result is shown on the UI thread; a null response counts as failure.
	 */
	@Override
	public void finishedFacebookRequest(final String response)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				Log.d(TAG, "finished facebook request");
				if (response == null)
				{
					AlertService.presentAlert(getActivity(), getString(R.string.fb_post_error_title), getString(R.string.fb_post_error_message));
				}
				else
				{
					Toast.makeText(getActivity(), R.string.fb_share_success, Toast.LENGTH_SHORT).show();						
				}
				
			}
		});
	}

	/**
	 * The method annotation is what exposes playMedia to page scripts on newer Android versions.
	 */
	public final class JavascriptInterface
	{
		@android.webkit.JavascriptInterface
		public void playMedia(String mediaUrl)
		{
			// Asks any installed app to play the URL as MP3 audio; if none can, the error is
			// logged and nothing is shown.
			Intent mediaIntent = new Intent();
			mediaIntent.setAction(android.content.Intent.ACTION_VIEW);
			mediaIntent.setDataAndType(Uri.parse(mediaUrl), "audio/mpeg");

			try
			{
				PageFragment.this.startActivity(mediaIntent);
			}
			catch(ActivityNotFoundException anfe)
			{
				Log.e(TAG, "Error when starting player activity");
			}		
		}
	}
	/**
	 * Takes name, value and URL in that order, and returns true only for a 2xx response; the
	 * result is shown by showFormFinish.
	 */
	public class SendFormResponseTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPostExecute(Boolean success)
		{
			// The fragment may have been detached while the request ran, and then no dialog is
			// shown.
			if (getActivity() != null)
			{
				showFormFinish(success);
			}
		}
	
		@Override
		protected Boolean doInBackground(String... params)
		{
			final String nameValue = params[0];
			String inputValue = params[1];
			String url = params[2];
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
	
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
	
			pairs.add(new BasicNameValuePair(nameValue, inputValue));
			try
			{
				// Builds a form-encoded body; for example, name email and value "a b" send
				// email=a+b.
				httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
			HttpResponse response = null;
			try
			{
				response = httpClient.execute(httpPost);
				// Success means a status from 200 to 299; any other status, or any exception
				// below, makes the task return false.
				if (response != null && response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300)
				{
					return true;
				}
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs on every path, releasing the client's connections before the task returns.
				httpClient.getConnectionManager().shutdown();
			}

			return false;	
		}
	}

}

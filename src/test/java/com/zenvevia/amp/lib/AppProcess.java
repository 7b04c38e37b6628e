package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.accesso.ShoppingCartService;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService;
import com.zenvevia.amp.lib.persistance.DatabaseServiceImpl;
import com.zenvevia.amp.lib.radio.AudioPlayerActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.lib.tickets.AccessoRequest;
import com.zenvevia.amp.lib.tickets.AccessoTicketServices;
import com.zenvevia.amp.lib.tickets.BarCodeServices;
import com.zenvevia.amp.lib.weather.WeatherAlertService;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A JUnit rule: each test is a new start of the app. Robolectric gives each test a new application
 * and data folder but keeps the app's static state within a test class, so the rule first clears
 * what a new process would not have: the open databases, the connection mode, the cached settings,
 * and what screens keep in statics (the ticket services' settings and cart, the Facebook session,
 * the Twitter helper, the last weather alert, the parking URL, the radio's stream title). Then it
 * starts the data service stand-in, launches the app and accepts its licence agreement, unless made
 * with {@link #notStarted()}; the stand-in stops after the test. It also does on the screens what the
 * tests of several areas do.
 */
public class AppProcess extends AppHost implements TestRule {
	/** The base URL of the data service stand-in, once started. */
	public String base;
	private final boolean started;
	private SeedWith seed;

	public AppProcess() {
		this(true);
	}

	private AppProcess(boolean started) {
		super(RuntimeEnvironment.getApplication());
		this.started = started;
	}

	/** A new process whose test starts the data service and the app itself. */
	public static AppProcess notStarted() {
		return new AppProcess(false);
	}

	@Override
	public Statement apply(final Statement test, Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				newProcess();
				try {
					if (started) {
						start();
					}
					test.evaluate();
				} finally {
					stop();
				}
			}
		};
	}

	private static void newProcess() throws Exception {
		for (String name : new String[] { "connectionModeService", "contentSyncer", "database", "userDatabase", "facebook" }) {
			set(Factory.class, name, null);
		}
		set(Factory.class, "myMainDatabaseReady", new CountDownLatch(1));
		set(Factory.class, "myUserDatabaseReady", new CountDownLatch(1));
		set(LibraryApplication.class, "appDomainSettings", null);
		set(AppDomain.class, "appDomainID", null);
		DatabaseServiceImpl.lastDomainStarted = new AtomicInteger(0);
		set(AccessoTicketServices.class, "accessoWebServiceUrlString", null);
		set(BarCodeServices.class, "barCodeServiceUrlString", null);
		set(AccessoRequest.class, "merchantID", -1);
		set(ShoppingCartService.class, "cart", null);
		set(Session.class, "activeSession", null);
		set(Session.class, "staticContext", null);
		set(TwitterHelper.class, "helper", null);
		set(WeatherAlertService.class, "lastAlertData", null);
		set(WeatherAlertService.class, "lastAlertDetails", null);
		set(AudioPlayerActivity.class, "rawMetadata", null);
		ParkingService.parkingUrl = null;
	}

	private static void set(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Override
	public String startDataService() throws IOException {
		return base = super.startDataService();
	}

	/** Starts the data service stand-in, launches the app and accepts the licence agreement. */
	public Activity start() throws IOException {
		startDataService();
		launch();
		return tap("Accept");
	}

	/** The same on the seed with the rows a test adds. */
	public Activity start(SeedWith seed) throws IOException {
		serve(seed);
		launch();
		return tap("Accept");
	}

	/** Points the app at the seed with the test's rows, in place of the data service served so far. */
	public String serve(SeedWith seed) throws IOException {
		stop();
		this.seed = seed;
		return base = seed.start(this);
	}

	@Override
	public void stop() {
		super.stop();
		if (seed != null) {
			seed.stop();
		}
	}

	/** Opens an item the way a tap on its menu row does, through the navigation manager. */
	public Activity open(int itemId) {
		Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, ItemManager.getItemForId(itemId));
		return follow();
	}

	/** Taps a tab of the home screen and lets it settle. */
	public Activity openTab(String name) {
		tap(name);
		settle();
		return getActivity();
	}

	/**
	 * Draws the screen a few times while following the app: a pager page change and the drawer
	 * slide move on as the screen is drawn, which Robolectric's looper alone does not do.
	 */
	public void settle() {
		for (int i = 0; i < 5; i++) {
			View root = getActivity().getWindow().getDecorView();
			root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
			follow();
		}
	}

	/** The device's GPS reports this position (the fix returned), and the app follows it. */
	public Location locateAt(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
		follow();
		return location;
	}

	/** Types the text into a field of the screen. */
	public void type(int id, String text) {
		((EditText) getActivity().findViewById(id)).setText(text);
	}

	/** Runs the main thread until the condition holds (background work answers meanwhile), up to 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The activity the screen started last, without following it. */
	public static Intent nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent != null ? intent : shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	/** The messages of the alerts shown so far, oldest first. */
	public static List<String> alerts() {
		List<String> messages = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null) {
				messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
			}
		}
		return messages;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of the visible text views in the view, in view order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The first view of the class in the view tree. */
	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first text view in the view tree that shows the text. */
	public static TextView findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** What the view draws. */
	public static Bitmap render(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A tap of a finger on the view at x, y. */
	public static void tapAt(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}
}

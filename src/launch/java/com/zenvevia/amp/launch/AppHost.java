package com.zenvevia.amp.launch;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import standin.dataservice.DataService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, and no more: it starts the data service stand-in,
 * points the app's data service setting at it, starts the manifest's launcher activity, follows the
 * activities the app starts, and prints or taps what is on the screen.
 */
public class AppHost {
	/** The SharedPreferences file and key that host.HostProvider reads the data service URL from. */
	public static final String HOST_PREFS = "HostPrefs";
	public static final String DATA_SERVICE_URL = "DataServiceUrl";

	private final Application app;
	private DataService dataService;
	private ActivityController<? extends Activity> current;
	private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<ActivityController<? extends Activity>>();
	private String launcherClass;
	private Bitmap frame;

	public AppHost(Application app) {
		this.app = app;
		// as the system does, a service the app binds to is created and its binder handed back
		System.setProperty("robolectric.bindRealServices", "true");
	}

	/** Starts the data service stand-in on this machine and points the app at it. */
	public String startDataService() throws IOException {
		dataService = new DataService(new File("stubs/dataservice/data"));
		dataService.start(0);
		pointDataServiceAt(dataService.getBaseUrl());
		return dataService.getBaseUrl();
	}

	public DataService getDataService() {
		return dataService;
	}

	/** Points the app's data service setting at a URL (a closed port: the service is down). */
	public void pointDataServiceAt(String url) {
		app.getSharedPreferences(HOST_PREFS, 0).edit().putString(DATA_SERVICE_URL, url).commit();
	}

	public void stop() {
		if (dataService != null) {
			dataService.stop();
		}
	}

	/** Starts the launcher activity of the manifest and follows what it starts. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launcherClass = intent.getComponent().getClassName();
		startActivity(intent);
		return follow();
	}

	/**
	 * Runs the app's main thread and background work until it settles, starting each activity the
	 * app asks for. Returns the activity on top.
	 */
	public Activity follow() {
		int quiet = 0;
		for (int i = 0; i < 600 && (quiet < 15 || isLoading()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (current != null) {
				drawFrame();
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null && current != null) {
				next = shadowOf(current.get()).getNextStartedActivity();
			}
			if (next != null && next.getComponent() != null) {
				startActivity(next);
				quiet = 0;
			} else {
				quiet++;
				sleep(20);
			}
		}
		return current.get();
	}

	/** Draws a frame as a device does: scrolls (a pager moving to its tab) advance in draw. */
	private void drawFrame() {
		View root = current.get().getWindow().getDecorView();
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
				frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			}
			root.draw(new Canvas(frame));
		}
	}

	/** The launcher activity is still on top with no dialog: the app is loading. */
	private boolean isLoading() {
		return current != null && current.get().getClass().getName().equals(launcherClass) && getDialog() == null;
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		if (current != null) {
			current.pause().stop();
			if (current.get().isFinishing()) {
				current.destroy();
			} else {
				below.push(current);
			}
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			current = Robolectric.buildActivity(cls, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity getActivity() {
		return current.get();
	}

	/** The dialog on the screen, if any. */
	public Dialog getDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The root view of what is on top: the dialog, or else the activity's window. */
	public View getScreen() {
		Dialog dialog = getDialog();
		return dialog != null ? dialog.getWindow().getDecorView() : current.get().getWindow().getDecorView();
	}

	/** The texts on the screen, in view order. */
	public List<String> getVisibleTexts() {
		List<String> texts = new ArrayList<String>();
		collectTexts(current.get().getWindow().getDecorView(), texts);
		if (getDialog() != null) {
			collectTexts(getScreen(), texts);
		}
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0) {
				texts.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/** "ActivityName: text | text | ..." */
	public String describe() {
		StringBuilder sb = new StringBuilder(current.get().getClass().getSimpleName());
		if (getDialog() != null) {
			sb.append(" (dialog)");
		}
		sb.append(": ").append(String.join(" | ", getVisibleTexts()));
		return sb.toString();
	}

	/** Taps the visible view that shows the text (a list row, a tab, a button...). */
	public Activity tap(String text) {
		View view = findText(getScreen(), text);
		if (view == null && getDialog() != null) {
			view = findText(current.get().getWindow().getDecorView(), text);
		}
		if (view == null) {
			throw new IllegalArgumentException("no \"" + text + "\" on " + describe());
		}
		click(view);
		return follow();
	}

	/** Types the text into the first empty field on the screen. */
	public Activity type(String text) {
		for (View view : getScreen().getFocusables(View.FOCUS_FORWARD)) {
			if (view instanceof EditText && ((EditText) view).length() == 0) {
				((EditText) view).setText(text);
				return follow();
			}
		}
		throw new IllegalArgumentException("no empty field on " + describe());
	}

	/** Presses back: on the activity's dialog, else on the activity, which returns to the one below when it finishes. */
	public Activity back() {
		if (getDialog() != null && getDialog().getOwnerActivity() == current.get()) {
			getDialog().onBackPressed();
		} else {
			current.get().onBackPressed();
		}
		follow();
		if (current.get().isFinishing() && !below.isEmpty()) {
			current.pause().stop().destroy();
			current = below.pop();
			current.restart().resume();
		}
		return follow();
	}

	private static void click(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			ViewParent parent = v.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
		view.performClick();
	}

	private static View findText(View view, String text) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Draws the screen, and the dialog over it, into a PNG file. */
	public File screenshot(File file) throws IOException {
		View root = current.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (getDialog() != null) {
			View dialog = getScreen();
			canvas.drawColor(0x99000000);
			canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

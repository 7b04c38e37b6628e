package com.zenvevia.amp.launch;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app the way its users do, under Robolectric:
 *
 *     mvn -q test -Dtest=StartApp [-Dtaps="Animals;African Lion"]
 *
 * prints each screen (the activity and its visible texts) and saves a screenshot of each in
 * target/screens/. The taps are steps in turn: a visible text to tap, "type:TEXT" to type TEXT into
 * the first empty field, or "back" to press back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost(RuntimeEnvironment.getApplication());
		System.out.println("data service stand-in at " + host.startDataService());
		try {
			host.launch();
			show(host, 0);
			String taps = System.getProperty("taps", "");
			int n = 1;
			for (String text : taps.split(";")) {
				if (text.trim().length() > 0) {
					System.out.println("tap \"" + text.trim() + "\"");
					if (text.trim().startsWith("type:")) {
						host.type(text.trim().substring(5));
					} else if (text.trim().equals("back")) {
						host.back();
					} else {
						host.tap(text.trim());
					}
					show(host, n++);
				}
			}
		} finally {
			host.stop();
		}
	}

	private static void show(AppHost host, int n) throws Exception {
		System.out.println("SCREEN " + host.describe());
		System.out.println("screenshot " + host.screenshot(new File("target/screens/screen" + n + ".png")));
	}
}

package com.zenvevia.amp.lib.map.ar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.SurfaceHolder;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Look Around (7030, augmented reality over the Zoo Map's places, up to 3000 m away). The camera,
 * the location and the compass are devices: the test gives the fix and the readings of an upright
 * phone turned to a heading, and taps what the app draws.
 */
@RunWith(RobolectricTestRunner.class)
public class ArMapTest {
	private static final double[] STANDING_AT = { 39.1440, -84.5080 };
	private static final double[] REPTILE_HOUSE = { 39.1458, -84.5065 };

	@Rule
	public AppProcess host = AppProcess.notStarted();
	private Sensor accelerometer, compass;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (String feature : new String[] { PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_SENSOR_COMPASS }) {
			shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
		}
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(compass);

		host.start();
		host.openTab("Visit");
		host.tap("Park Maps");
	}

	@Test
	public void turnedTowardAPlaceTheScreenShowsItsNameAndATapOpensIt() {
		Activity ar = host.tap("Look Around");
		assertTrue(host.getVisibleTexts().contains("Determining your location..."));
		CustomCameraView camera = AppProcess.find(ar.getWindow().getDecorView(), CustomCameraView.class);
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) shadowOf(camera)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(camera.getHolder());
		}

		Location here = host.locateAt(STANDING_AT[0], STANDING_AT[1]);
		// first use: how to use the screen, until Start
		assertTrue(host.describe(), host.getVisibleTexts().contains("Look around the zoo"));
		host.tap("Start");

		Location target = new Location("place");
		target.setLatitude(REPTILE_HOUSE[0]);
		target.setLongitude(REPTILE_HOUSE[1]);
		float declination = new GeomagneticField((float) STANDING_AT[0], (float) STANDING_AT[1], 0, System.currentTimeMillis()).getDeclination();
		turnTo(here.bearingTo(target) - declination);

		// tap down the middle of the screen, where the name of the place ahead is drawn
		for (int y = 0; y < camera.getHeight() && !(host.getActivity() instanceof PageActivity); y += 20) {
			AppProcess.tapAt(camera, camera.getWidth() / 2, y);
			host.follow();
		}
		assertEquals("Reptile House", host.getActivity().getTitle().toString());
	}

	@Test
	public void fartherThanItsDistanceFromEveryPlaceTheScreenSaysSo() {
		Activity ar = host.tap("Look Around");
		host.locateAt(39.1800, -84.5080);

		assertTrue(host.describe(), host.getVisibleTexts().contains(ar.getString(R.string.augmented_reality_location_warning)));
	}

	/**
	 * Readings of an upright phone whose camera faces the magnetic heading: gravity along the
	 * phone's y axis, and a field of 20 uT toward magnetic north and 45 uT down.
	 */
	private void turnTo(double magneticHeading) {
		double rad = Math.toRadians(magneticHeading);
		float[] field = { (float) (-20 * Math.sin(rad)), -45f, (float) (-20 * Math.cos(rad)) };
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		for (int i = 0; i < 40; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 9.81f, 0f }).build());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, field).build());
		}
		host.follow();
	}
}

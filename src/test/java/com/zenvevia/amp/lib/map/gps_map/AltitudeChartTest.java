/*
 * Builds a track of five timed fixes, runs AltitudeChart over it, and reads the chart's private
 * dataset and renderer fields by reflection to check the plotted minutes and the axis bounds.
 */
package com.zenvevia.amp.lib.map.gps_map;

import com.google.android.maps.GeoPoint;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/**
 * The altitude chart of a recorded track: one point per full minute.
 */
@RunWith(RobolectricTestRunner.class)
public class AltitudeChartTest {

	@Test
	public void eachFullMinuteIsPlottedWithTheAverageAltitudeOfThePointsBeforeIt() throws Exception {
		Calendar start = Calendar.getInstance();
		// A fixed start keeps the minute boundaries the same on every run.
		start.setTimeInMillis(1700000000000L);
		Track track = new Track();
		track.setStartTime(start);
		// seconds after the start and altitude; the very first fix counts in no average
		int[][] fixes = { { 0, 500 }, { 30, 100 }, { 70, 120 }, { 100, 140 }, { 130, 160 } };
		for (int[] fix : fixes) {
			track.addPoint(new TrackPoint(new GeoPoint(39145000, -84508000), new Date(start.getTimeInMillis() + fix[0] * 1000L), fix[1], 0, 0, 0));
		}

		GraphicalView chart = new AltitudeChart(track).execute(RuntimeEnvironment.getApplication());

		XYSeries series = ((XYMultipleSeriesDataset) field(chart, "dataset")).getSeriesAt(0);
		assertEquals(2, series.getItemCount());
		assertEquals(1, series.getX(0), 0);
		// Minute 1 (up to 60 s) averages only the fix at 30 s, giving 100; the fix at 0 s is left
		// out.
		assertEquals(100, series.getY(0), 0);
		assertEquals(2, series.getX(1), 0);
		// Minute 2 (60 to 120 s) averages 120 and 140 to 130; the fix at 130 s falls in minute 3,
		// which is never full, so there is no third point.
		assertEquals(130, series.getY(1), 0);
		XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) field(chart, "renderer");
		assertEquals(-100, renderer.getYAxisMin(), 0);
		assertEquals(330, renderer.getYAxisMax(), 0);
		// The x axis ends one minute past the last plotted minute.
		assertEquals(3, renderer.getXAxisMax(), 0);
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the chart's own class, so a field declared in a
		// superclass would throw NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}

/*
 * Calls DirectionsService's static methods against the directions answers served under the
 * AppProcess rule and checks the Track they return: one point per step with its instructions,
 * distance and path, a final point at the route's end, and the duration text. A route that cannot
 * be found gives null from getDirections, while getWalkingDirections returns an empty track and
 * tells its delegate once.
 */
package com.zenvevia.amp.lib.map.gps_map;

import com.google.android.maps.GeoPoint;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * How DirectionsService turns the directions service's answers (from its stand-in, after the
 * sync has set DirectionsServiceUrl) into a Track.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsServiceTest {
	private static final AmpLocation VINE_STREET = new AmpLocation("Current Location", 39.1400f, -84.5110f, 0);

	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void eachStepBecomesAPointWithItsPathAndTheRouteEndsAtTheLastPointOfTheLastStep() {
		Track track = DirectionsService.getDirections(VINE_STREET, "Zoo Entrance", DirectionsService.MODE_WALKING);

		List<TrackPoint> points = track.getPoints();
		assertEquals(3, points.size());
		assertEquals("Head <b>north</b> on Vine St", points.get(0).getInstructions());
		assertEquals("0.2 mi", points.get(0).getDistanceString());
		// the first step starts where the user is and follows the street to the entrance drive
		assertEquals(39140000, points.get(0).getPoint().getLatitudeE6(), 1);
		assertEquals(new GeoPoint(39143600, -84511000), last(points.get(0).getSubTrack()));
		assertEquals("Turn <b>right</b> onto Entrance Drive", points.get(1).getInstructions());
		// The first step's path ends where the second step's point stands, at 39.1436, -84.5110.
		assertEquals(new GeoPoint(39143600, -84511000), points.get(1).getPoint());
		assertEquals(new GeoPoint(39143800, -84509500), points.get(2).getPoint());
		// The last point marks the end of the route and carries no instructions of its own.
		assertNull(points.get(2).getInstructions());
		// The duration text keeps its double and trailing spaces exactly as produced.
		assertEquals("6  minute ", track.getDurationString());
	}

	@Test
	public void noRouteGivesNoTrackAndWalkingDirectionsGiveAnEmptyOne() {
		assertNull(DirectionsService.getDirections(VINE_STREET, "Atlantis", DirectionsService.MODE_DRIVING));

		final List<String> told = new ArrayList<String>();
		Track track = DirectionsService.getWalkingDirections(new DirectionsService.DirectionsDelegate() {
			@Override
			public void finishedLoading() {
				told.add("loaded");
			}
		}, VINE_STREET, new AmpLocation("Far away", 0f, 0f, 0));
		assertTrue(track.getPoints().isEmpty());
		// finishedLoading is called exactly once even though no route came back.
		assertEquals(1, told.size());
	}

	private static GeoPoint last(List<GeoPoint> path) {
		return path.get(path.size() - 1);
	}
}

package com.zenvevia.amp.lib.map.gps_map.parking;

import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;

/**
 * The advanced parking map: the GPS map screen (a GpsMapFragment, which ParkingService shows the
 * lot information on).
 */
public class AdvancedParkingMapActivity extends GPSMapActivity {
}

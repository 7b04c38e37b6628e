package com.zenvevia.amp.lib.map.gps_map;

/**
 * Empty class with no members and no superclass.
 */
public class AMPGpsMapActivity {
	
}

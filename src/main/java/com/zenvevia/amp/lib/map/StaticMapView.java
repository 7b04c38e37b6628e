package com.zenvevia.amp.lib.map;

import android.content.Context;

/**
 * The plain pannable, zoomable map picture of StaticMapFragment, with nothing drawn over it.
 */
public class StaticMapView extends AbstractMapView {

	public StaticMapView(Context context) {
		super(context);
	}
}

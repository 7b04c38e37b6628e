package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Maps Android API v1 MapView: a plain ViewGroup that keeps the map centre,
 * zoom level (1 to 21) and overlays. It loads no map tiles: it draws a plain background (darker in
 * satellite mode) and then each overlay's own draw code, hands touches and taps to the overlays
 * (top first), and pans when dragged. GeoPoints and screen points are converted with Web Mercator
 * math (a world of 256 * 2^zoom pixels) at the current centre, zoom and size. The API key is not
 * used.
 */
public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final int MAP_BACKGROUND = 0xFFEDE8DC;
	private static final int SATELLITE_BACKGROUND = 0xFF3E4B34;

	volatile GeoPoint center = new GeoPoint(0, 0);
	volatile int zoom = MIN_ZOOM;
	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController controller = new MapController(this);
	private final int touchSlop;
	private boolean satellite;
	private boolean builtInZoomControls;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * The live list of overlays, drawn in list order.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Latitude shown between the top and bottom edges, in microdegrees.
	 */
	public int getLatitudeSpan() {
		double centerY = y(center.getLatitudeE6());
		return (int) Math.round(latitudeE6(centerY - getHeight() / 2.0) - latitudeE6(centerY + getHeight() / 2.0));
	}

	/**
	 * Longitude shown between the left and right edges, in microdegrees.
	 */
	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * 360E6 / worldSize());
	}

	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	/**
	 * Kept only: this stand-in draws no zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = (int) Math.round(x(in.getLongitudeE6()) - x(center.getLongitudeE6()) + getWidth() / 2.0);
				out.y = (int) Math.round(y(in.getLatitudeE6()) - y(center.getLatitudeE6()) + getHeight() / 2.0);
				return out;
			}
		};
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		controller.applyPendingSpan();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_BACKGROUND : MAP_BACKGROUND);
		Overlay[] list = overlays.toArray(new Overlay[0]);
		long when = getDrawingTime();
		boolean again = false;
		for (Overlay overlay : list) {
			again |= overlay.draw(canvas, this, true, when);
		}
		for (Overlay overlay : list) {
			again |= overlay.draw(canvas, this, false, when);
		}
		if (again) {
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Overlay[] list = overlays.toArray(new Overlay[0]);
		for (int i = list.length - 1; i >= 0; i--) {
			if (list[i].onTouchEvent(event, this)) {
				return true;
			}
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				center = fromPixels(getWidth() / 2.0 + lastX - x, getHeight() / 2.0 + lastY - y);
				invalidate();
			}
			lastX = x;
			lastY = y;
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = fromPixels(x, y);
				for (int i = list.length - 1; i >= 0; i--) {
					if (list[i].onTap(p, this)) {
						break;
					}
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private GeoPoint fromPixels(double px, double py) {
		double mapX = x(center.getLongitudeE6()) + px - getWidth() / 2.0;
		double mapY = y(center.getLatitudeE6()) + py - getHeight() / 2.0;
		return new GeoPoint((int) Math.round(latitudeE6(mapY)), (int) Math.round(mapX / worldSize() * 360E6 - 180E6));
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	private double x(double longitudeE6) {
		return (longitudeE6 / 1E6 + 180) / 360 * worldSize();
	}

	private double y(double latitudeE6) {
		double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1E6));
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	private double latitudeE6(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize())))) * 1E6;
	}
}

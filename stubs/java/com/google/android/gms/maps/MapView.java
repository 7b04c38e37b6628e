package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for Google Maps Android API v2 MapView: a FrameLayout holding one GoogleMap. It loads no
 * map tiles: it draws a plain background for the map type, each visible marker as a dot and the
 * shown info window as a box with the marker's title. A drag moves the camera; a tap on the shown
 * info window calls the map's info window click listener, a tap on a marker shows its info window,
 * and a tap elsewhere hides it. The camera is saved in onSaveInstanceState and restored by
 * onCreate; nothing runs in the background, so the other lifecycle calls have nothing to do.
 */
public class MapView extends FrameLayout {
	private static final String CAMERA_STATE = "com.google.android.gms.maps.MapView.camera";
	private static final int NONE_BACKGROUND = 0xFFF2F2F2;
	private static final int NORMAL_BACKGROUND = 0xFFEDE8DC;
	private static final int HYBRID_BACKGROUND = 0xFF3E4B34;
	private static final int MARKER_COLOR = 0xFFD93B30;

	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dotRadius;
	private final float padding;
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		map = new GoogleMap(this);
		float density = getResources().getDisplayMetrics().density;
		dotRadius = 6 * density;
		padding = 6 * density;
		paint.setTextSize(14 * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_STATE)) {
			double[] camera = savedInstanceState.getDoubleArray(CAMERA_STATE);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(camera[0], camera[1]), (float) camera[2]));
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
		LatLng target = map.getCameraPosition().target;
		outState.putDoubleArray(CAMERA_STATE, new double[] { target.latitude, target.longitude, map.getCameraPosition().zoom });
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int type = map.getMapType();
		canvas.drawColor(type == GoogleMap.MAP_TYPE_NONE ? NONE_BACKGROUND
				: type == GoogleMap.MAP_TYPE_HYBRID ? HYBRID_BACKGROUND : NORMAL_BACKGROUND);
		Projection projection = map.getProjection();
		for (Marker marker : map.markers) {
			if (marker.isVisible()) {
				Point at = projection.toScreenLocation(marker.getPosition());
				paint.setColor(MARKER_COLOR);
				canvas.drawCircle(at.x, at.y, dotRadius, paint);
			}
		}
		for (Marker marker : map.markers) {
			if (marker.isVisible() && marker.isInfoWindowShown()) {
				RectF box = infoWindow(marker, projection.toScreenLocation(marker.getPosition()));
				paint.setColor(0xFFFFFFFF);
				canvas.drawRect(box, paint);
				paint.setColor(0xFF000000);
				canvas.drawText(titleOf(marker), box.left + padding, box.bottom - padding - paint.descent(), paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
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
				map.scrollBy(lastX - x, lastY - y);
			}
			lastX = x;
			lastY = y;
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				map.cameraChanged();
			} else {
				tap(x, y);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void tap(float x, float y) {
		Projection projection = map.getProjection();
		Marker[] markers = map.markers.toArray(new Marker[0]);
		for (int i = markers.length - 1; i >= 0; i--) {
			Marker marker = markers[i];
			if (marker.isVisible() && marker.isInfoWindowShown()
					&& infoWindow(marker, projection.toScreenLocation(marker.getPosition())).contains(x, y)) {
				map.infoWindowClicked(marker);
				return;
			}
		}
		for (int i = markers.length - 1; i >= 0; i--) {
			Marker marker = markers[i];
			Point at = projection.toScreenLocation(marker.getPosition());
			if (marker.isVisible() && Math.hypot(at.x - x, at.y - y) <= 2 * dotRadius) {
				marker.showInfoWindow();
				return;
			}
		}
		for (Marker marker : markers) {
			marker.hideInfoWindow();
		}
	}

	/**
	 * The info window box: the title plus padding, centred above the marker's dot.
	 */
	private RectF infoWindow(Marker marker, Point at) {
		float width = paint.measureText(titleOf(marker)) + 2 * padding;
		float height = paint.getTextSize() + 2 * padding;
		float bottom = at.y - dotRadius;
		return new RectF(at.x - width / 2, bottom - height, at.x + width / 2, bottom);
	}

	private static String titleOf(Marker marker) {
		return marker.getTitle() != null ? marker.getTitle() : "";
	}
}

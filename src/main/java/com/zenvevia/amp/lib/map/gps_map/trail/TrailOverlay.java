/*
 * Draws a trail on a Google Maps view as line segments, one subpath per point list, plus an icon
 * anchored at the trail's first point. Tapping the icon shows an info box with the trail's name
 * and doubles the line width. The constructor loads the icon, inflates the info layout and builds
 * the line Paint from the navigation style. draw sets the icon's bounds on every non-shadow pass,
 * and onTouchEvent hit-tests against those stored bounds, so a tap can only hit the icon after it
 * has been drawn once.
 */
package com.zenvevia.amp.lib.map.gps_map.trail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

public class TrailOverlay extends Overlay {

	private Trail mTrail;
	private Paint paint;
    /**
     * Base line width from the style, or 0 when there is no line style; the touch handler sets the
     * Paint to this value or twice it.
     */
    float strokeWidth;
    private Activity mCtx;
    private int defaultColor = 0xFFFF0000; // red
    private NavigationStyle style;
	
	private final int TRAIL_ICON = R.drawable.trail_icon;
	
	/**
	 * Inflated once in the constructor and added to the map view only on the first icon tap, then
	 * reused.
	 */
	private LinearLayout infoView = null;
	private TextView infoTextView;
	
	/* Overlay Logging info */
    private final String TAG = "TrailOverlay";
	
	private Drawable trailMarker;
	
	public TrailOverlay(Activity ctx, NavigationStyle stle, Trail trail) {
		super();
		this.style = stle;		
		mCtx = ctx;
		mTrail = trail;
		trailMarker = mCtx.getResources().getDrawable(TRAIL_ICON);
		infoView = (LinearLayout) View.inflate(mCtx, R.layout.location_info, null);
		infoTextView = (TextView) infoView.findViewById(R.id.info_text);
		setupPaint();
	}
	
	public void setText(String t) { }
	public void setBitmap(Bitmap bitmap) { }
	
	public void drawTrailMarker(Canvas canvas, MapView mapView, Point startP) {
		// The bounds set here are the same ones onTouchEvent later reads for hit-testing.
		trailMarker.setBounds(boundCenterBottom(trailMarker, startP));
		trailMarker.draw(canvas);
	}
	
	
	//Get the bounds of a drawable;
	private Rect boundCenterBottom(Drawable drawable, Point point) {
		// The rectangle is centred horizontally on the point with its bottom edge on the point, so
		// the icon's bottom-centre marks the location: a 32x40 icon at (100,200) gives left 84,
		// top 160, right 116, bottom 200.
		int left=point.x-(drawable.getIntrinsicWidth()/2);
		int top=point.y-(drawable.getIntrinsicHeight());
		int right=point.x+(drawable.getIntrinsicWidth()/2);
		int bottom= point.y;
		return(new Rect(left, top, right, bottom));
	}
	
	/**
	 * Sets up the line Paint from the line style of the NavigationStyle.
	 * Works for the "#FF0000" or "FF0000" format
	 * 
	 */
	private void setupPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		if (style != null && style.getLineStyle() != null) {
			String colorString = style.getLineStyle().getColor();
			// Adds the missing '#' so "FF0000" becomes "#FF0000"; Color.parseColor throws
			// IllegalArgumentException for a string it cannot parse.
			if (!colorString.startsWith("#")) {
				colorString = "#" + colorString;
			}
			int lineColor = Color.parseColor(colorString);
			paint.setColor(lineColor);
			strokeWidth = style.getLineStyle().getWidth();
			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Paint.Style.STROKE);
			// A six-digit colour parses with alpha 255, while an eight-digit "#AARRGGBB" colour
			// keeps its own alpha.
			paint.setAlpha(Color.alpha(lineColor));
		}
	}
	
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		Projection proj = mapView.getProjection();
		Log.d(TAG, "new drawing");
		List<List<GeoPoint>> paths = mTrail.getPaths();
		// Nothing is drawn on the shadow pass. Each point list starts a new subpath with moveTo,
		// so separate lists are not joined, and a one-point list draws nothing.
		if (!shadow && paths != null) {
			Path path = new Path();
			for (List<GeoPoint> points:paths) {
				if (points.size() > 0) {
					GeoPoint startGp = points.get(0);
					Point startPoint = proj.toPixels(startGp, null);
					path.moveTo(startPoint.x, startPoint.y);
					for (int i = 1; i < points.size(); i++) {
						GeoPoint gp2 = points.get(i);
						Point point2 = proj.toPixels(gp2, null);
						path.lineTo(point2.x, point2.y);
						canvas.drawPath(path, paint);
					}
				}
			}
			// Drawn after the lines so the icon sits on top of the trail.
			GeoPoint markerGeoPoint = mTrail.getFirstPoint();
			if (markerGeoPoint != null) {
				Point markerPoint = proj.toPixels(markerGeoPoint, null);
				drawTrailMarker(canvas, mapView, markerPoint);
			}
		}
		// The base overlay draws into an offscreen layer that is composited back with this Paint
		// on restore, so the Paint's alpha also applies to it.
		int saveCount = canvas.saveLayer(null, paint, Canvas.ALL_SAVE_FLAG);
		boolean result = super.draw(canvas, mapView, shadow, when);
		canvas.restoreToCount(saveCount);
		return result;
	}
	
	/**
	 * shows the trail name and highlights the trail after the marker is tapped
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {				
		int action = event.getAction();
		int x=(int)event.getX();
		int y=(int)event.getY();

		// Only the finger lift counts. The bounds test is inclusive on all four edges.
		if (action == MotionEvent.ACTION_UP){
			Rect markerBounds = trailMarker.getBounds();
			if (x >= markerBounds.left && x <= markerBounds.right && y >= markerBounds.top && y <= markerBounds.bottom) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The margins put the info box's top-left corner at the icon's left edge and
				// bottom edge, just below the icon.
				lp.setMargins(trailMarker.getBounds().left, trailMarker.getBounds().bottom, 0, 0);
				// The parent check keeps the view from being added twice, since addView rejects a
				// child that already has a parent.
				if (infoView.getParent() == null) mapView.addView(infoView);
				infoView.setLayoutParams(lp);
				infoTextView.setText(mTrail.getName());
				infoView.setVisibility(View.VISIBLE);
				paint.setStrokeWidth(strokeWidth*2);
			} else {
				// Any lift outside the icon resets the width, which ends the highlight. Width
				// changes show at the next draw.
				paint.setStrokeWidth(strokeWidth);
			}
		}
	
		// Returning false leaves the event to other overlays and the map, so panning still works.
		return false;
	}
	
}

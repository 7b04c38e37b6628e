package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps Android API v1 ItemizedOverlay: an Overlay of OverlayItems. populate()
 * takes size() items from createItem; getItem, draw and onTap work on that list until the next
 * populate. Each item's marker (or the default marker) is drawn with its bounds placed around the
 * item's screen point; a tap inside a marker's bounds goes to onTap(index). No shadows are drawn.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private volatile List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so the drawable's centre lies on the item's point, and returns it.
	 */
	protected static Drawable boundCenter(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return drawable;
	}

	/**
	 * Sets the bounds so the drawable's bottom centre lies on the item's point, and returns it.
	 */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		List<Item> fresh = new ArrayList<Item>();
		int size = size();
		for (int i = 0; i < size; i++) {
			fresh.add(createItem(i));
		}
		items = fresh;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * Called with the index of a tapped item. Returns true if the tap was handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point at = new Point();
		List<Item> list = items;
		for (int i = list.size() - 1; i >= 0; i--) {
			Item item = list.get(i);
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), at);
			if (marker.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point at = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	private Drawable markerOf(Item item) {
		if (item == null) {
			return null;
		}
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}
}

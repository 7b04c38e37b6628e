/*
 * Stand-in for the CWAC TouchListView (com.commonsware.cwac.tlv.TouchListView), which no registry serves: a ListView
 * whose rows are dragged by their grabber view to a new position, or, in a remove mode, off to the right to be
 * removed. Inflated from layouts through the (Context, AttributeSet) constructor.
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class TouchListView extends ListView {

	private static final String TAG = "TouchListView";

	public interface DropListener {
		/** The row at list position from was dropped on list position to. */
		void drop(int from, int to);
	}

	public interface RemoveListener {
		/** The row at list position which was dragged off the list. */
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private int normalHeight;
	private int grabberId;
	private int removeMode;

	private int dragFrom = INVALID_POSITION;
	private Bitmap dragImage;
	private int downX;
	private int dragY;
	private int dragOffsetY;
	private final Paint dragPaint = new Paint();

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragPaint.setAlpha(160);
	}

	/**
	 * @param normalHeight height of a row in pixels; while a row is dragged within this distance of the top or
	 *                     bottom edge, the list scrolls by one row
	 * @param grabberId    id of the view in each row that starts a drag when touched, while it is shown
	 * @param removeMode   0: rows are only moved; otherwise a row released more than half the list's width to the
	 *                     right of where it was grabbed is removed instead
	 */
	public void setAttrs(int normalHeight, int grabberId, int removeMode) {
		this.normalHeight = normalHeight;
		this.grabberId = grabberId;
		this.removeMode = removeMode;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragImage == null) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragY = y;
			if (normalHeight > 0 && y < normalHeight) {
				smoothScrollBy(-normalHeight, 200);
			} else if (normalHeight > 0 && y > getHeight() - normalHeight) {
				smoothScrollBy(normalHeight, 200);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			int to = positionAt(y);
			stopDrag();
			if (removeMode != 0 && x - downX > getWidth() / 2) {
				Log.d(TAG, "remove " + from);
				if (removeListener != null) {
					removeListener.remove(from);
				}
			} else if (to != from && dropListener != null) {
				Log.d(TAG, "drop " + from + " to " + to);
				dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragImage != null) {
			canvas.drawBitmap(dragImage, 0, dragY - dragOffsetY, dragPaint);
		}
	}

	/**
	 * Starts a drag when (x, y) is on the shown grabber view of a row.
	 */
	private boolean startDrag(int x, int y) {
		if (grabberId == 0) {
			return false;
		}
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View grabber = row.findViewById(grabberId);
		if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect bounds = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
		if (grabber != row) {
			((ViewGroup) row).offsetDescendantRectToMyCoords(grabber, bounds);
		}
		if (!bounds.contains(x - row.getLeft(), y - row.getTop())) {
			return false;
		}

		dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragImage));
		dragFrom = position;
		downX = x;
		dragY = y;
		dragOffsetY = y - row.getTop();
		invalidate();
		return true;
	}

	private void stopDrag() {
		dragImage = null;
		dragFrom = INVALID_POSITION;
		invalidate();
	}

	/**
	 * The list position of the row at height y; above the first shown row the first, below the last the last.
	 */
	private int positionAt(int y) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + count - 1;
	}
}

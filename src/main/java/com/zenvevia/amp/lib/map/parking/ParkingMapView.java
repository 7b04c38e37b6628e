/*
 * Draws parking lots' fill levels as text labels at fixed map-pixel positions over a scaled map
 * image, and opens an item's screen when a touch lands inside a lot's button area. Both
 * constructors pass reference points to the parent (the shorter one passes zeros) and then run
 * setupMapView. setupMapView stores the details map, builds one label per lot that has matching
 * details, and starts a repeating flash task. onDraw draws the map, then each label after
 * converting its map-pixel point to canvas coordinates with pxlToCvs. Labels for full lots appear
 * only on alternate one-second ticks. The Handler is static and shared by every instance, and
 * window attach and detach start and stop the task.
 */
package com.zenvevia.amp.lib.map.parking;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.AmpMapView;
import com.zenvevia.amp.lib.map.MyPoint;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingLot;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingButtonInfo;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService.ParkingDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParkingMapView extends AmpMapView {

	/**
	 * Built once in setupMapView. A lot without an entry in mapInfo gets no label.
	 */
	List<TextLayer> texts;
	/**
	 * Base label size, multiplied by zoom at draw time.
	 */
	private final float TEXT_SIZE = 28.0f;
	
	/**
	 * Keyed by lot item id. It must be assigned before populateLayers runs, because that method
	 * reads it.
	 */
	private Map<Integer, ParkingDetails> mapInfo;

	/**
	 * This class is a sort of container for Strings that will be rendered
	 * on a map instead of being rendered from annotations, or markers,
	 * because of this, they are positioned in map pixel coordinates
	 * 
	 */
	public static class TextLayer {
		String text;
		/**
		 * In map-image pixels, not canvas pixels. It is converted with pxlToCvs at draw time.
		 */
		MyPoint point;
		Paint paint;
		boolean flashing;
		
		public MyPoint getPoint() {
			return point;
		}

		public void setPoint(MyPoint point) {
			this.point = point;
		}

		public TextLayer(String text, MyPoint point, Paint p, boolean flashing)
		{
			this.text = text;
			this.point = point;
			this.paint = p;
			this.flashing = flashing;
		}

		/**
		 * @return the text
		 */
		public String getText() {
			return text;
		}

		/**
		 * @param text the text to set
		 */
		public void setText(String text) {
			this.text = text;
		}

		/**
		 * @return the paint
		 */
		public Paint getPaint() {
			return paint;
		}

		/**
		 * @param paint the paint to set
		 */
		public void setPaint(Paint paint) {
			this.paint = paint;
		}

		/**
		 * @return the flashing
		 */
		public boolean isFlashing() {
			return flashing;
		}

		/**
		 * @param flashing the flashing to set
		 */
		public void setFlashing(boolean flashing) {
			this.flashing = flashing;
		}
		
	
		
	}
	
	private AbstractParkingMapActivity mCtx;
	private ArrayList<ParkingButtonInfo> infoButtons;
	private boolean locationAware;
	
	private final static String TAG = "ParkingMapView";

	
    public ParkingMapView(AbstractParkingMapActivity ctx, List<ParkingLot> lots, Map<Integer, ParkingDetails> info, ArrayList<ParkingButtonInfo> buttons,
			AmpLocation ref1Ugs, MyPoint ref1Pxl, AmpLocation ref2Ugs,
			MyPoint ref2Pxl, boolean locAware, boolean useLookupTable) {
		
		super(ctx, ctx, ref1Ugs, ref1Pxl, ref2Ugs, ref2Pxl, locAware, useLookupTable);	
		setupMapView(ctx, lots, info, buttons, locAware, useLookupTable);
	
	}

	public ParkingMapView(AbstractParkingMapActivity ctx, List<ParkingLot> lots, Map<Integer, ParkingDetails> info, ArrayList<ParkingButtonInfo> buttons,
			boolean locAware, boolean useLookupTable) {
		
		super(ctx, ctx, new AmpLocation(0, 0), new MyPoint(0, 0), new AmpLocation(0, 0),
				new MyPoint(0, 0), locAware, useLookupTable);
		setupMapView(ctx, lots, info, buttons, locAware, useLookupTable);
	}
	
	
	private void setupMapView(AbstractParkingMapActivity ctx, List<ParkingLot> lots, Map<Integer, ParkingDetails> info, ArrayList<ParkingButtonInfo> buttons,
			boolean locAware, boolean useLookupTable) {
		Log.d(TAG, "Creating an ParkingMapView");
		this.mCtx = ctx;
		mapInfo = info;
		infoButtons = buttons;
		texts = populateLayers(lots);
		locationAware = locAware;
		// The static Handler is created by the first instance and reused afterwards. Removing the
		// callback before posting leaves at most one pending copy of this instance's task.
		if (mHandler == null) {
			mHandler = new Handler();
		}
		mHandler.removeCallbacks(mFlashTask);
		mHandler.postDelayed(mFlashTask, 0);
	}
	
	private List<TextLayer> populateLayers(List<ParkingLot> lots) {
		List<TextLayer> tls = new ArrayList<TextLayer>();
		for (ParkingLot lot: lots) {
			Log.d(TAG,"have a lot with id: " + lot.getItemId());
			ParkingDetails detail = mapInfo.get(lot.getItemId());
			if (detail == null) {
				Log.d(TAG, "didnt find a match for id=" + lot.getItemId());
				continue;
			}
			MyPoint point = new MyPoint(detail.getParkingXVal(), detail.getParkingYVal());
			
			// make the paint for this particular text
			Paint paint = new Paint();
			paint.setTextSize(TEXT_SIZE);
			paint.setTypeface(Typeface.DEFAULT_BOLD);

			
			String text;
			boolean flashing = false;;
			// Only exactly 100 becomes a red, flashing "FULL". Any other value uses the lot's
			// configured colour and shows the number, so 42 gives "42%".
			if (lot.getPercentFull() == 100) {
				paint.setColor(Color.RED);
				text = "FULL";
				flashing = true;
			} else {
				paint.setColor(detail.getParkingColor());
				text = Integer.toString(lot.getPercentFull()) + "%";
			}
			TextLayer tl = new TextLayer(text, point, paint, flashing);
			tls.add(tl);
		}
		return tls;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// draw the map first so the text appears on top of it
		super.onDraw(canvas);
		
		
		// Labels are drawn only once the parent has a map loaded.
		if (mMap != null) {
			//add all of the text layers to the map
			for (TextLayer text : texts) {		 			
				addTextLayer(canvas, text.getText(), pxlToCvs(text.getPoint()), text.getPaint(), text.isFlashing());
			}
		}
	}	
	
	
	public Rect rectForButton(ParkingButtonInfo bInfo) {
		// Both corners are converted separately, so the rectangle follows the current zoom and
		// pan. A button at (10,20) sized 100x40 converts (10,20) and (110,60).
		MyPoint origin = pxlToCvs(new MyPoint(bInfo.getTopLeftX(), bInfo.getTopLeftY()));
		MyPoint bottomRight = pxlToCvs(new MyPoint(bInfo.getTopLeftX()+bInfo.getWidth(), bInfo.getTopLeftY()+bInfo.getHeight()));
		return new Rect((int)origin.x, (int)origin.y, (int)bottomRight.x, (int)bottomRight.y);
	}
	
	public boolean pointInRect(MyPoint point, Rect rect) {
		// The comparisons are strict, so a touch exactly on an edge is outside.
		return point.x > rect.left && point.x < rect.right && point.y > rect.top && point.y < rect.bottom;
	}
	
	// draws the text scaled to the zoom; flashing text is only drawn while the flash is on
	public void addTextLayer(Canvas canvas, String text, MyPoint point, Paint paint, boolean isFlashing) {
		// The condition reduces to "not flashing, or flash on". The Paint's size is reset on every
		// draw so it tracks the zoom: at zoom 1.5 it becomes 42.
		if (!isFlashing || ((isFlashing) && currentFlash)) {
			paint.setTextSize((float)(TEXT_SIZE*zoom));
			canvas.drawText(text, (float)point.x, (float)point.y, paint);
		}
	} 
	
	// this handles what happens when the map is pressed
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int touchedX=(int)event.getX();
		int touchedY=(int)event.getY();
		
		// if they have clicked the map
		if (action == MotionEvent.ACTION_DOWN) {
			Log.d(TAG, "Touched "+touchedX+","+touchedY);
			for (ParkingButtonInfo bInfo: infoButtons) {
				ParkingLot lot = mCtx.allLots.get(bInfo.getItemId());
				if (lot != null && lot.getPercentFull() != -1) {
					Rect rect = rectForButton(bInfo);
					if (pointInRect(new MyPoint(touchedX, touchedY), rect)) {
						Log.d(TAG, "touched rect with y " + bInfo.getTopLeftY());
						Intent intent = Factory.getNavigationManager().getIntentForItem(mCtx, bInfo.getItemId());
						if (intent != null && lot != null) {
							intent.putExtra("parkingPercentFull", Integer.toString(lot.getPercentFull()));
							mCtx.startActivity(intent);
						}
					}
				}
			}
		}

		// Always passed on to the parent, so map panning and zooming keep working.
		return super.onTouchEvent(event);
	}
	
	private static Handler mHandler;
	
	/**
	 * Starts false. The first run, posted with no delay, switches it to true.
	 */
	private boolean currentFlash = false;
	// toggles the flash state every second and redraws
	private Runnable mFlashTask = new Runnable() {
		public void run() {
			currentFlash = !currentFlash;
			invalidate();
			// The task reposts itself every 1000 ms, so it keeps running until its callback is
			// removed.
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing before posting keeps a reattach from queuing a second copy of the task.
		mHandler.removeCallbacks(mFlashTask);
		mHandler.postDelayed(mFlashTask, 0);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the repeating redraws once the view leaves the window.
		mHandler.removeCallbacks(mFlashTask);
		super.onDetachedFromWindow();
	}
}

/*
 * Shows the camera preview and paints name banners over it for the locations that fall inside the
 * camera's current compass window. A SurfaceHolder callback opens, configures, starts and releases
 * the camera as the surface appears and goes, and reads the lens view angles. A caller passes
 * addIfVisible the locations, the user's position, the device orientation and the compass heading.
 * That call sets the window edges, filters and sorts the locations into visibleLocations and
 * requests a redraw. onDraw and onTouchEvent then walk that list with the same bearing-to-pixel
 * and slot arithmetic, so touching a banner opens that item's screen through the navigation
 * manager.
 */
package com.zenvevia.amp.lib.map.ar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.postcard.CameraManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class implements one of the most challenging aspects of Augmented Reality: drawing virtual objects over a live camera feed. Like any other
 * View in Android, this may be included in an activity's UI.
 * 
 */
public class CustomCameraView extends SurfaceView
{
    /**
     * Opened in surfaceCreated and released in surfaceDestroyed, so it is only usable between
     * those two callbacks.
     */
    Camera camera;
    /**
     * Camera view angles in degrees, read in setViewingAngles; calculateViewingSpan picks one of
     * them as the width of the compass window.
     */
    float horizontalAngle;
    float verticalAngle;
    boolean isPreviewRunning = false;
    private final String TAG = "CustomCameraView";
    Activity mCtx;
    /**
     * Default cut-off, in the metres that Location.distanceTo returns, used when the launching
     * intent carries no maximum distance.
     */
    private static float MAX_DISTANCE_DEFAULT = (float) 600.0;
    /**
     * Screen size in pixels as given by the creating activity; the layout methods subtract the
     * status and tab bar heights from it.
     */
    private int screenWidth;
    private int screenHeight;
    private int statusHeight;
    private int tabHeight;
    /**
     * Last orientation passed to addIfVisible, compared against the ArMapFragment constants to
     * choose axes in every layout and hit-test method.
     */
    private int deviceOrientation;
    /**
     * Margins in pixels taken off each side of the screen before distances or timeline slots are
     * spread across it.
     */
    private static int X_SCREEN_BUFFER = 15;
    private static int Y_SCREEN_BUFFER = 15;
    /**
     * Replaced with a new list rather than cleared, so a reader that already holds the old
     * reference still iterates a complete list; after addIfVisible it is ordered farthest first.
     */
    private volatile List<AmpLocation> visibleLocations;
    /**
     * Compass edges of the visible window in degrees, from 0 to 360; leftBound is greater than
     * rightBound when the window crosses north.
     */
    float leftBound;
    float rightBound;
    private float mMaxDistance;
    /**
     * Banner thickness in pixels and the padding added to each side of the measured name; drawing
     * and hit testing must use the same values.
     */
    private int INFO_HEIGHT = 60;
    private int INFO_X_MARGIN = 20;

    /**
     * Parameterized constructor, used when creating CustomCameraView from an activity.
     * 
     * @param ctx
     */
    public CustomCameraView(Activity ctx, int screenWidth, int screenHeight, int statusHeight, int tabHeight)
    {
        super(ctx);
        mCtx = ctx;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.statusHeight = statusHeight;
        this.tabHeight = tabHeight;
        // The maximum distance comes from the activity's launch intent, so it stays fixed for the
        // lifetime of this view.
        mMaxDistance = ctx.getIntent().getFloatExtra("armaximumdistance", MAX_DISTANCE_DEFAULT);

        SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                // A SurfaceView skips onDraw unless this flag is cleared, and the banners are
                // painted in onDraw.
                CustomCameraView.this.setWillNotDraw(false);
                CustomCameraView.this.camera = Camera.open();
                // Must run after Camera.open, because it reads the newly opened camera's
                // parameters.
                setViewingAngles();

                try
                {
                    // An IOException here is ignored, and surfaceChanged still goes on to
                    // configure and start the preview.
                    CustomCameraView.this.camera.setPreviewDisplay(previewHolder);
                }
                catch (IOException e)
                {
                }
            }
            
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                try
                {
                    // Picture format, preview size and rotation are applied in one setParameters
                    // call before startPreview; any RuntimeException leaves isPreviewRunning
                    // false.
                    Camera.Parameters params = CustomCameraView.this.camera.getParameters();
                    params.setPictureFormat(ImageFormat.JPEG);
                    Camera.Size previewSize = getOptimalSize(params);
                    params = setOrientation(params);
                    params.setPreviewSize(previewSize.width, previewSize.height);
                    CustomCameraView.this.camera.setParameters(params);
                    CustomCameraView.this.camera.startPreview();
                    isPreviewRunning = true;
                }
                catch (RuntimeException ex)
                {
                }
            }
            
            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                // The preview is stopped before release; the field still refers to the released
                // camera until the next surfaceCreated opens a new one.
                CustomCameraView.this.camera.stopPreview();
                isPreviewRunning = false;
                CustomCameraView.this.camera.release();
            }
        };

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        previewHolder = getHolder();
        // Older Android versions require this buffer type for a surface that shows a camera
        // preview.
        previewHolder.setType(3); // SURFACE_TYPE_PUSH_BUFFERS
        previewHolder.addCallback(surfaceHolderListener);
    }

    /**
     * Gets the optimal preview size based on the provided parameters and the current screen size.
     * 
     * @param params
     * @return
     */
    private Camera.Size getOptimalSize(Camera.Parameters params)
    {
        Camera.Size previewSize = null;

        // continuing to get supported preview sizes
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        // the longer screen side is passed first, the shorter one second
        Camera.Size optimalSize;
        // For example, a 720 by 1280 portrait screen asks CameraManager for 1280 by 720.
        if (screenWidth > screenHeight)
        {
            optimalSize = CameraManager.getOptimalPreviewSize(sizes, screenWidth, screenHeight);
        }
        else
        {
            optimalSize = CameraManager.getOptimalPreviewSize(sizes, screenHeight, screenWidth);
        }

        previewSize = optimalSize;

        return previewSize;
    }

    /**
     * Sets the orientation of the photo to be taken based on the orientation of the phone.
     * 
     * @param params
     * @return
     */
    private Camera.Parameters setOrientation(Camera.Parameters params)
    {
        Display display = ((WindowManager) (this.mCtx.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        int currentRotation = 0;

        // Only rotations 0 and 3 change anything: 0 turns the preview 90 degrees and 3 turns it
        // 180, and the same angle is written as the picture rotation; rotations 1 and 2 leave the
        // preview as is and record 0.
        if (display.getOrientation() == 0)
        {
            camera.setDisplayOrientation(90);
            currentRotation = 90;
            Log.d(TAG, "display orientation: rotation 0");
        }
        if (display.getOrientation() == 1)
        {
            // Currently unsupported phone orientation
            Log.d(TAG, "display orientation: rotation 90");
        }
        if (display.getOrientation() == 2)
        {
            // Currently unsupported phone orientation
            Log.d(TAG, "display orientation: rotation 180");
        }
        if (display.getOrientation() == 3)
        {
            camera.setDisplayOrientation(180);
            currentRotation = 180;
            Log.d(TAG, "display orientation: rotation 270");
        }

        params.set("rotation", currentRotation);
        params.setRotation(currentRotation);

        return params;
    }

    /** Called when the surface is created, and fetches the viewing angles of the camera for use in future calculations. */
    private void setViewingAngles()
    {
        try
        {
            // The 45 degree fallback is used only when a NullPointerException is thrown, such as
            // when camera is null; other exceptions propagate to surfaceCreated.
            horizontalAngle = camera.getParameters().getHorizontalViewAngle();
        }
        catch (NullPointerException e)
        {
            horizontalAngle = 45;
        }
        try
        {
            verticalAngle = camera.getParameters().getVerticalViewAngle();

        }
        catch (NullPointerException e)
        {
            verticalAngle = 45;
        }

    }

    /**
     * Called to set the bounds of what is currently visible. Leftbound and rightbound are fields that are used by inBounds to
     * determine whether a location's bearing falls inside the current viewing window.
     * 
     * @param centerAngle
     */
    public void calculateViewingSpan(float centerAngle)
    {
        float viewingAngle;

        // Landscape modes use the camera's horizontal view angle (the sensor's long side) as the
        // on-screen span, and portrait, whose preview is turned 90 degrees, the vertical one.
        // getX spreads bearings over the matching screen dimension.
        if (deviceOrientation == ArMapFragment.LANDSCAPE_LEFT || deviceOrientation == ArMapFragment.LANDSCAPE_RIGHT)
        {
            viewingAngle = this.horizontalAngle;
        }
        else
        {
            viewingAngle = this.verticalAngle;
        }

        // Both edges are updated together under the view's lock. Example: heading 10 with a 60
        // degree angle gives leftBound 340 and rightBound 40, and heading 350 gives 320 and 20.
        // Only values above 360 wrap, so heading 330 gives a rightBound of exactly 360.
        synchronized (this)
        {
            this.leftBound = centerAngle - viewingAngle / 2;
            if (this.leftBound < 0)
            {
                this.leftBound += 360;
            }
            this.rightBound = (centerAngle + viewingAngle / 2);
            if (this.rightBound > 360)
            {
                this.rightBound -= 360;
            }
        }
        Log.d(TAG, "bounds between " + this.leftBound + " and " + this.rightBound);
    }

    /**
     * Function that maps bearing to pixels, based on the phone orientation.
     * 
     * @param bearing
     * @return The x-pixel for the give bearing
     */
    private int getX(float bearing)
    {
        // Maps the bearing linearly from the window's left edge to the screen edge, unwrapping
        // across north first. Example: bounds 340 and 20 become 340 to 380, and bearing 5 becomes
        // 365, which gives uValue 25 of a 40 degree range. On a 720 pixel wide portrait screen x
        // is then round(720 × 0.625) = 450.
        float uMin = this.leftBound;
        float uMax = this.rightBound;
        
        if (this.rightBound < this.leftBound)
        {
            // This is the case where we overlap 0
            uMax += 360;
        }
        
        float uRange;
        if (bearing < uMin)
        {
            // This is the case where we overlap 0
            bearing += 360;
        }
        uRange = uMax - uMin;

        int x;
        float uValue = bearing - uMin;
        // In landscape the bearing is laid along the canvas's vertical axis, whose length is
        // screenHeight, because onDraw and onTouchEvent use this value as a y coordinate there.
        if (deviceOrientation == ArMapFragment.LANDSCAPE_LEFT || deviceOrientation == ArMapFragment.LANDSCAPE_RIGHT)
        {
            x = Math.round((this.screenHeight) * (uValue / uRange));
        }
        else
        {
            x = Math.round((this.screenWidth) * (uValue / uRange));
        }

        return x;
    }

    /**
     * Function that maps distance to pixels, based on the phone orientation.
     * 
     * @param distance
     * @return The y-pixel for the give distance
     */
    private int getY(float distance)
    {
        // Places an item by distance, in landscape along the horizontal axis after the side buffer
        // and half a banner, and in portrait upward from the bottom above the tab bar. Portrait
        // example: screenHeight 1280, statusHeight 50 and tabHeight 100 give a drawable height of
        // 1100, and a distance of 300 out of 600 gives 1280 − (550 + 145) = 585.
        int y;
        int drawableScreenWidth = screenWidth - X_SCREEN_BUFFER * 2;
        int drawableScreenHeight = screenHeight - statusHeight - tabHeight - (Y_SCREEN_BUFFER * 2);
        
        if (deviceOrientation == ArMapFragment.LANDSCAPE_LEFT || deviceOrientation == ArMapFragment.LANDSCAPE_RIGHT)
        {
            y = Math.round(drawableScreenWidth * (distance / mMaxDistance)) + X_SCREEN_BUFFER + INFO_HEIGHT / 2;
            // Landscape right mirrors the value across the screen width, so near items start from
            // the opposite edge.
            if (deviceOrientation == ArMapFragment.LANDSCAPE_RIGHT)
            {
                y = screenWidth - y;
            }
        }
        else
        {
            // TODO: the buffer for the text should really be done better
            int bottomElementSize = Y_SCREEN_BUFFER + INFO_HEIGHT / 2 + tabHeight;
            y = screenHeight - (Math.round(drawableScreenHeight * (distance / mMaxDistance)) + bottomElementSize);
        }

        return y;
    }
    
    /**
     * Spreads the sorted items over equal slots regardless of their distance, leaving a gap of one
     * step at each end. The division comes before the multiplication, so the steps are whole
     * pixels: a drawable height of 1100 with 3 items gives a step of 275 and slots at 275, 550 and
     * 825.
     */
    private int getY(int pos, int itemsInTimeLine)
    {
        int y;
        int drawableScreenWidth = screenWidth - X_SCREEN_BUFFER * 2;
        int drawableScreenHeight = screenHeight - statusHeight - tabHeight - (Y_SCREEN_BUFFER * 2);
        
        if (deviceOrientation == ArMapFragment.LANDSCAPE_LEFT || deviceOrientation == ArMapFragment.LANDSCAPE_RIGHT)
        {
            y = drawableScreenWidth / (itemsInTimeLine + 1) * (pos + 1);
            // In this variant it is landscape left that counts the slots from the right edge of
            // the canvas.
            if (deviceOrientation == ArMapFragment.LANDSCAPE_LEFT)
            {
                y = screenWidth - y;
            }
        }
        else
        {
            y = drawableScreenHeight / (itemsInTimeLine + 1) * (pos + 1);
        }

        return y;
    }
    /**
     * Checks to see if bearing is within the current bounds.
     * 
     * @param bearing
     * @return Boolean value of whether item is in bounds
     */
    public boolean inBounds(float bearing)
    {
        boolean isVisible = false;
        float leftBoundOffScreen = this.leftBound;
        float rightBoundOffScreen = this.rightBound;

        // Both edges are inclusive, so a bearing exactly on either edge counts as visible.
        if (leftBoundOffScreen <= rightBoundOffScreen)
        {
            // this is the clear, straightforward case
            if (bearing >= leftBoundOffScreen && bearing <= rightBoundOffScreen)
            {
                isVisible = true;
            }
        }
        else
        {
            // otherwise the viewing window wraps around 0
            if (bearing >= leftBoundOffScreen)
            {
                // When the window crosses north, a bearing at or past leftBound is compared
                // against rightBound + 360, and one below it against leftBound − 360. With bounds
                // 340 and 20, bearing 350 is checked against 340..380 and is visible, bearing 10
                // against −20..20 and is visible, and bearing 100 against −20..20 and is not.
                rightBoundOffScreen += 360;
                if (bearing >= leftBoundOffScreen && bearing <= rightBoundOffScreen)
                {
                    isVisible = true;
                }

            }
            else
            {
                leftBoundOffScreen -= 360;
                if (bearing >= leftBoundOffScreen && bearing <= rightBoundOffScreen)
                {
                    isVisible = true;
                }

            }
        }

        return isVisible;
    }

    /**
     * Called to print debug data.
     * 
     * @param ampLocations
     * @param userLocation
     * @param deviceOrientation
     * @param direction
     */
    public String printDebugData(List<AmpLocation> ampLocations, Location userLocation, int deviceOrientation, float direction)
    {
        // Applies the same distance, priority and bounds test as addIfVisible but only reports the
        // matches as text. It neither recomputes the window nor changes any item, so the result
        // reflects the bounds from the last calculateViewingSpan call.
        float bearing;
        float distance;
        String debugString = "";

        for (AmpLocation ampLocation : ampLocations)
        {

            Location itemLocation = new Location("none");
            itemLocation.setLatitude(ampLocation.getLatitude());
            itemLocation.setLongitude(ampLocation.getLongitude());
            // bearingTo returns degrees from −180 to 180, so negative values are shifted into 0 to
            // 360 to match the bounds.
            bearing = userLocation.bearingTo(itemLocation);
            distance = userLocation.distanceTo(itemLocation);
            
            if (bearing < 0)
            {
                bearing += 360;
            }
            
            boolean bypass = false;
            List<String> keywords = ampLocation.getKeywords();
            for (String word : keywords)
            {
                if (word.equalsIgnoreCase("ArPriorityItem"))
                {
                    bypass = true;
                }
            }
            
            if ((distance <= this.mMaxDistance || bypass) && inBounds(bearing))
            {
                
                synchronized (this)
                {
                    debugString += ampLocation.getName() + " at " + ampLocation.getLatitude() + ", "
                            + ampLocation.getLongitude() + " with bearing " + bearing + " at distance " + distance + " is visible \n";
                }
            }
        }
        return debugString;
    }

    /**
     * Collects the locations whose bearing is within the current bounds and that are close enough (or marked as priority items),
     * sorts them by distance and redraws the view.
     * 
     * @param ampLocations
     * @param userLocation
     * @param deviceOrientation
     * @param direction
     */
    public void addIfVisible(List<AmpLocation> ampLocations, Location userLocation, int deviceOrientation, float direction)
    {
        // The list is replaced before any check, so an aborted call leaves no visible items,
        // though it does not request a redraw.
        this.visibleLocations = new ArrayList<AmpLocation>();
        float bearing;
        float distance;
        this.deviceOrientation = deviceOrientation;
        // A heading of exactly 0 is treated like missing input, so this call shows no banners
        // while the compass reads due north.
        if (ampLocations == null || userLocation == null || direction == 0)
        {
            // Abort
        }
        else
        {
            if (direction < 0)
            {
                // Correct for negative compass values
                direction += 360;
            }
            // The window must be set before the loop, because inBounds reads the edges that this
            // call writes.
            calculateViewingSpan(direction);

            for (AmpLocation ampLocation : ampLocations)
            {
                Location itemLocation = new Location("none");
                itemLocation.setLatitude(ampLocation.getLatitude());
                itemLocation.setLongitude(ampLocation.getLongitude());
                bearing = userLocation.bearingTo(itemLocation);
                distance = userLocation.distanceTo(itemLocation);
                
                if (bearing < 0)
                {
                    bearing += 360;
                }
                
                // An item tagged with the keyword ArPriorityItem, in any letter case, passes
                // however far away it is, but it must still lie inside the bounds.
                boolean bypass = false;
                List<String> keywords = ampLocation.getKeywords();
                for (String word : keywords)
                {
                    if (word.equalsIgnoreCase("ArPriorityItem"))
                    {
                        bypass = true;
                    }
                }
                
                if ((distance <= this.mMaxDistance || bypass) && inBounds(bearing))
                {
                    // The computed bearing and distance are stored on the AmpLocation objects
                    // themselves; the sort below and the getX calls in onDraw and onTouchEvent
                    // read them back.
                    ampLocation.setBearing(bearing);
                    ampLocation.setDistance(distance);
                    synchronized (this)
                    {
                        Log.d(TAG, "item " + ampLocation.getName() + " at location " + ampLocation.getLatitude() + ", " + ampLocation.getLongitude()
                                + " with bearing " + bearing + " is visible");
                        this.visibleLocations.add(ampLocation);
                    }
                }
            }
            
            // Sort by distance
            Collections.sort(this.visibleLocations, new Comparator<AmpLocation>()
            {
                // Farthest first, so slot position 0 goes to the farthest item, which in portrait
                // is the top slot.
                @Override
                public int compare(AmpLocation obj1, AmpLocation obj2)
                {
                    // Descending order
                    return obj1.getDistance() > obj2.getDistance() ? -1 : obj1.getDistance() < obj2.getDistance() ? 1 : 0;
                }
            });
            // invalidate schedules onDraw and has to be called on the UI thread, so addIfVisible
            // must be called there too.
            invalidate();
        }
    }

    /**
     * Empties the banners and repaints, leaving the bounds and orientation as they were.
     */
    public void clearLocations()
    {
        this.visibleLocations = new ArrayList<AmpLocation>();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Before the first addIfVisible or clearLocations call there is nothing to hit, so the
        // event goes straight to the default handling.
        if (this.visibleLocations == null)
        {
            return super.onTouchEvent(event);
        }
        else
        {
            int eventaction = event.getAction();
            int touchedX = (int) event.getX();
            int touchedY = (int) event.getY();

            Log.d(TAG, "touched:" + touchedX + "," + touchedY);

            int xVal;
            int pos = 0;
            int yVal;
            switch (eventaction)
            {
                case MotionEvent.ACTION_DOWN:
                    // compute what element if any was touched
                    int itemsInTimeline = this.visibleLocations.size();
                    for (AmpLocation aLocation : visibleLocations)
                    {
                        xVal = getX(aLocation.getBearing());
                        yVal = getY(pos, itemsInTimeline);
                        
                        Rect hitArea;
                        // In landscape the banner lies on its side: the slot value becomes the
                        // horizontal start and the bearing position the vertical centre,
                        // INFO_HEIGHT wide and as tall as the padded name.
                        if (deviceOrientation == ArMapFragment.LANDSCAPE_LEFT)
                        {
                            String placemarkName = aLocation.getName();
                            Paint paint = getPaint();
                            float newWidth = paint.measureText(placemarkName) + (2 * (INFO_X_MARGIN));
                            int startX = yVal - INFO_HEIGHT / 2;
                            int startY = (int) (xVal - (newWidth / 2));
                            hitArea = new Rect(startX, startY, startX + INFO_HEIGHT, (int) (startY + newWidth));
                        }
                        else if (deviceOrientation == ArMapFragment.LANDSCAPE_RIGHT)
                        {
                            String placemarkName = aLocation.getName();
                            Paint paint = getPaint();
                            float newWidth = paint.measureText(placemarkName) + (2 * (INFO_X_MARGIN));
                            // Landscape right measures the bearing position from the bottom of the
                            // canvas, matching the flipped path in onDraw.
                            int newXValue = screenHeight - xVal;
                            int startX = yVal - INFO_HEIGHT / 2;
                            int startY = (int) (newXValue - newWidth / 2);
                            hitArea = new Rect(startX, startY, startX + INFO_HEIGHT,(int) (startY + newWidth));
                        }
                        else
                        {
                            // this is portrait
                            String placemarkName = aLocation.getName();
                            Paint paint = getPaint();
                            float newWidth = paint.measureText(placemarkName) + (2 * (INFO_X_MARGIN));
                            int startX = (int) (xVal - newWidth / 2);
                            int startY = yVal - INFO_HEIGHT / 2;
                            hitArea = new Rect(startX, startY,(int) (startX + newWidth), startY + INFO_HEIGHT);
                        }
                        // Edges are inclusive, and where banners overlap the first match in list
                        // order wins, which is the farther item.
                        if (touchedX >= hitArea.left && touchedX <= hitArea.right && touchedY >= hitArea.top && touchedY <= hitArea.bottom)
                        {
                            Log.d(TAG, "touched " + aLocation.getName());
                            // The navigation manager builds the intent from the item's id, and the
                            // hosting activity launches it.
                            Intent newIntent = Factory.getNavigationManager().getIntentForItem(mCtx, aLocation.getItemId());
                            mCtx.startActivity(newIntent);
                            // This break only leaves the loop; the event still goes on to the
                            // default handler below.
                            break;
                        }
                        ++pos;
                    }
                    break;
            }
            
            return super.onTouchEvent(event);
        }

    }

    /**
     * Returns a new white, 18 pixel, centre-aligned text paint on every call; drawing and hit
     * testing both measure names with it, so their widths match.
     */
    public Paint getPaint()
    {
        Paint rtnPaint = new Paint();
        rtnPaint.setColor(Color.WHITE);
        rtnPaint.setTextSize(18);
        rtnPaint.setTextAlign(Paint.Align.CENTER);
        return rtnPaint;
    }

    /**
     * Assigned in the constructor from getHolder and read by surfaceCreated when it connects the
     * camera.
     */
    SurfaceHolder previewHolder;

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (this.visibleLocations == null || this.visibleLocations.size() <= 0)
        {
            // Nothing to draw, do nothing
        }
        else
        {
            // Draw the banners
            Paint paint = getPaint();
            Paint paint2 = new Paint();
            paint2.setAlpha(100);
            paint2.setColor(Color.BLACK);
            paint2.setStyle(Paint.Style.FILL);

            int pos = 0;
            int xVal;
            int yVal;
            // Walks the list in its sorted order with pos as the slot index, the same pairing that
            // onTouchEvent relies on.
            int itemsInTimeline = this.visibleLocations.size();
            for (AmpLocation aLocation : this.visibleLocations)
            {
                xVal = getX(aLocation.getBearing());
                yVal = getY(pos, itemsInTimeline);
                
                String placemarkName = aLocation.getName();
                float newWidthOffset = (2 * (INFO_X_MARGIN));
                float newWidth = paint.measureText(placemarkName) + newWidthOffset;
                
                // Portrait draws an upright rounded box centred on the bearing position and the
                // slot; the baseline is moved down by half the text size to place the text roughly
                // in the middle of the box.
                if (this.deviceOrientation == ArMapFragment.PORTRAIT)
                {
                    int startX = (int) (xVal - newWidth / 2);
                    int startY = yVal - INFO_HEIGHT / 2;
                    
                    RectF rTangle1 = new RectF(startX,
                            startY, 
                            (int) (startX + newWidth), 
                            startY + INFO_HEIGHT);
                    
                    canvas.drawRoundRect(rTangle1, (float) 4.0, (float) 4.0, paint2);
                    canvas.drawText(aLocation.getName(), xVal, yVal + paint.getTextSize() / 2, paint);

                }
                else if (this.deviceOrientation == ArMapFragment.LANDSCAPE_LEFT || this.deviceOrientation == ArMapFragment.LANDSCAPE_RIGHT)
                {
                    // TODO: might need to correct for landscape right
                    // We have to draw a rectangle, and draw some text along a
                    // line
                    // Rectangle is INFO_HEIGHT wide by name length tall
                    int rectXVal = yVal - INFO_HEIGHT / 2;
                    int rectyVal;
                    Path path;
                    path = new Path();
                    // Landscape text runs along a 500 pixel vertical path centred on the bearing
                    // position, and centre alignment puts the name in the middle of that path.
                    // Landscape left runs the path downward, just left of the slot line; landscape
                    // right runs it upward from the flipped position, just right of it, which
                    // turns the text the other way.
                    if (this.deviceOrientation == ArMapFragment.LANDSCAPE_LEFT)
                    {
                        path.moveTo(yVal - paint.getTextSize() / 2, xVal - 250);
                        path.lineTo(yVal - paint.getTextSize() / 2, xVal + 250);
                        rectyVal = (int) (xVal -  (newWidth / 2));
                    }
                    else
                    {
                        int newXValue = screenHeight - xVal;
                        path.moveTo(yVal + paint.getTextSize() / 2, newXValue + 250);
                        path.lineTo(yVal + paint.getTextSize() / 2, newXValue - 250);
                        rectyVal = (int) (newXValue - (newWidth / 2));
                    }
                    
                    // The box is INFO_HEIGHT wide and as tall as the padded name, centred on the
                    // same point as the path so the turned text sits inside it.
                    RectF rTangle1 = new RectF(rectXVal,
                            rectyVal, 
                            rectXVal + INFO_HEIGHT, 
                            rectyVal + newWidth);
                    canvas.drawRoundRect(rTangle1, (float) 4.0, (float) 4.0, paint2);

                    canvas.drawTextOnPath(aLocation.getName(), path, 0, 0, paint);
                }
                ++pos;
            }
        }
    }
}

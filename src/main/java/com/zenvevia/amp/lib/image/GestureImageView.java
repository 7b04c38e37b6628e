/*
 * Keeps one Matrix as the image's only transform. Dragging, pinching and fling frames each post a
 * change onto it and push it to the view, so their effects add up. fitImage replaces the matrix
 * when a new drawable arrives or the view size changes, which drops any pan or zoom. A fling runs
 * through the frame Runnable, which reposts itself every FRAME_DELAY ms until the animation's
 * update returns false. A new touch cancels it.
 */
package com.zenvevia.amp.lib.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that shows its image fitted and centred, and lets the user move it by dragging,
 * keep it moving by flinging (a FlingAnimation that slows down frame by frame) and zoom it by
 * pinching.
 */
public class GestureImageView extends ImageView {
    private static final String TAG = "GestureImageView";
    /**
     * Milliseconds between animation frames: 1000 / 16 gives about 62 frames a second.
     */
    private static final long FRAME_DELAY = 16;

    /**
     * Moves and scales are posted in screen space, so a later translate is not scaled by an
     * earlier zoom.
     */
    private final Matrix matrix = new Matrix();
    /**
     * A single instance serves every fling; each onFling only resets its velocities and restarts
     * it.
     */
    private final FlingAnimation flingAnimation = new FlingAnimation();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Null when nothing runs. frame checks it, so a frame already posted does nothing after
     * stopAnimation.
     */
    private Animation animation;
    /**
     * Uptime of the previous frame, so update receives the time since that frame rather than since
     * the start.
     */
    private long lastFrameTime;

    private final Runnable frame = new Runnable() {
        public void run() {
            if (animation == null) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // If the previous frame ran at 1000 ms and this one at 1017 ms, update gets 17. True
            // keeps the chain going; false ends it.
            if (animation.update(GestureImageView.this, now - lastFrameTime)) {
                lastFrameTime = now;
                postDelayed(this, FRAME_DELAY);
            } else {
                animation = null;
            }
        }
    };

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a fling that is still running.
                stopAnimation();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The scroll distances are the old position minus the new one. A finger moving
                // right 10 px gives distanceX -10, so the image moves +10 with it.
                moveBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flingAnimation.setVelocityX(velocityX);
                flingAnimation.setVelocityY(velocityY);
                runAnimation(flingAnimation);
                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the pinch focus keeps the point under the fingers in place. Each
                // factor is relative to the previous scale event, so they compound.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });

        flingAnimation.setListener(new FlingAnimationListener() {
            public void onMove(float x, float y) {
                moveBy(x, y);
            }

            public void onComplete() {
                Log.d(TAG, "fling complete");
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning true claims the gesture, so the later move and
        // up events keep arriving.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refitting on resize also discards the user's pan and zoom.
        fitImage();
    }

    public void moveBy(float x, float y) {
        matrix.postTranslate(x, y);
        setImageMatrix(matrix);
    }

    /**
     * Runs the animation frame by frame until its update returns false.
     */
    public void runAnimation(Animation animation) {
        this.animation = animation;
        lastFrameTime = SystemClock.uptimeMillis();
        // Removing a pending frame first keeps a single frame chain running. Setting lastFrameTime
        // just above makes the first update get about 16 ms.
        removeCallbacks(frame);
        postDelayed(frame, FRAME_DELAY);
    }

    public void stopAnimation() {
        animation = null;
        removeCallbacks(frame);
    }

    /**
     * Scales the image to fit the view and centres it.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // The ImageView constructor may set a drawable before this class's fields exist.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // For a 1080x1920 view and a 2000x1000 image, the scale is min(0.54, 1.92) = 0.54. The
        // image becomes 1080x540 and is shifted down (1920 - 540) / 2 = 690 px.
        float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        // setScale resets the matrix, so an earlier translation or zoom does not carry over.
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
                (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        setImageMatrix(matrix);
    }
}

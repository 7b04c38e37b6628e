/*
 * Moves a view through a decaying fling, one frame per update call: each frame's displacement
 * comes from the current velocities and elapsed time, then both velocities shrink by a fixed
 * factor until neither exceeds the threshold, which ends the animation.
 */
package com.zenvevia.amp.lib.image;

public class FlingAnimation implements Animation {
    private float velocityX, velocityY;
    private float factor = 0.85f;
    private float threshold = 10f;
    private FlingAnimationListener listener;

    public boolean update(GestureImageView view, long diff) {
        // Velocity is per second, so a velocityX of 1000 over a 16 ms frame gives dx of 16.
        float dx = velocityX * (diff / 1000f);
        float dy = velocityY * (diff / 1000f);

        // Decay happens after dx and dy are taken, and it is per call rather than per elapsed
        // time.
        velocityX *= factor;
        velocityY *= factor;

        // The fling continues while either axis stays above the threshold, so a fling along one
        // axis decays along that axis.
        boolean hasNext = Math.abs(velocityX) > threshold ||
                Math.abs(velocityY) > threshold;

        if (listener != null) {
            // The final frame still reports its move before onComplete.
            listener.onMove(dx, dy);
            if (!hasNext) {
                listener.onComplete();
            }
        }

        return hasNext;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}

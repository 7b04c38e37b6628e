package com.zenvevia.amp.lib.image;

/**
 * Told by FlingAnimation how far each frame moves and when the fling has stopped.
 */
public interface FlingAnimationListener {

    /**
     * @param x pixels to move along x in this frame
     * @param y pixels to move along y in this frame
     */
    void onMove(float x, float y);

    void onComplete();
}

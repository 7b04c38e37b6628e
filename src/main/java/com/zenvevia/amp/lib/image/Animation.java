package com.zenvevia.amp.lib.image;

/**
 * Advances one frame per call, scaled by the elapsed milliseconds.
 */
public interface Animation {
    /**
     * @param diff             Duration of previous frame in milliseconds
     * @return                 true if animation is needed more
     */
    boolean update(GestureImageView view, long diff);
}

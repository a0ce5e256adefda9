package com.obrenix.adengine.lk_interfaces;

import android.graphics.Bitmap;

/**
 * A pixel buffer provider.
 */
public interface FrameSource {
    /**
     * Returns the pixel buffer's width.
     *
     * @return the pixel buffer's width
     */
    int getWidth();

    /**
     * Returns the pixel buffer's height.
     *
     * @return the pixel buffer's height
     */
    int getHeight();

    /**
     * Returns the pixel buffer as a {@link Bitmap}.
     *
     * @return the pixel buffer
     */
    Bitmap getBitmap();
}

package com.stardust.lormerex.core.image;

import android.graphics.Bitmap;

/**
 * An image handed to scripts.
 */
public final class ImageWrapper {
    public final Bitmap bitmap;

    /**
     * Private so ofBitmap is the only way in and no wrapper holds a null bitmap.
     */
    private ImageWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Null when there is no bitmap, as when decoding failed. */
    public static ImageWrapper ofBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new ImageWrapper(bitmap);
    }
}

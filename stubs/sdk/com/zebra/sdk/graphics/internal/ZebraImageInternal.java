// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which no package registry serves.
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;

/**
 * An image about to be printed.
 */
public class ZebraImageInternal {
    private Bitmap bitmap;

    public ZebraImageInternal(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Resizes the image to width x height dots.
     */
    public void scaleImage(int width, int height) {
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}

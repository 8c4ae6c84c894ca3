// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which no package registry serves.
package com.zebra.sdk.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zebra.sdk.graphics.internal.ZebraImageInternal;

import java.io.IOException;

public class ZebraImageFactory {
    /**
     * Loads the image file at path.
     */
    public static ZebraImageInternal getImage(String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("Unable to read image " + path);
        }
        return new ZebraImageInternal(bitmap);
    }
}

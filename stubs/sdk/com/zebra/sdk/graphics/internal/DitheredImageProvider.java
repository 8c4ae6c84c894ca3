// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which no package registry serves.
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

public class DitheredImageProvider {
    /**
     * Dithers the image to black and white (Floyd-Steinberg, transparent parts count as white)
     * and writes it as ^GF rows: (width + 7) / 8 bytes a row, most significant bit first, 1 for
     * a black dot.
     */
    public static void getDitheredImage(ZebraImageInternal image, OutputStream out) throws IOException {
        Bitmap bitmap = image.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] levels = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int alpha = Color.alpha(c);
            int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            levels[i] = (luminance * alpha + 255 * (255 - alpha)) / 255;
        }
        int rowBytes = (width + 7) / 8;
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int printed = levels[i] < 128 ? 0 : 255;
                int error = levels[i] - printed;
                if (printed == 0) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
                if (x + 1 < width) {
                    levels[i + 1] += error * 7 / 16;
                }
                if (y + 1 < height) {
                    if (x > 0) {
                        levels[i + width - 1] += error * 3 / 16;
                    }
                    levels[i + width] += error * 5 / 16;
                    if (x + 1 < width) {
                        levels[i + width + 1] += error / 16;
                    }
                }
            }
            out.write(row);
        }
    }
}

package com.rensalix.n5library.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.rensalix.n5library.N5Globals;

import java.util.Arrays;

/**
 * Graphics on the built-in printer. A bitmap is turned into rows of PRINT_HEAD_DOTS dots, one bit
 * per dot (most significant bit first, 1 = black), and sent as PRINT_GRAPHIC with the number of
 * rows and the bytes per row.
 */
public class PrtGraphics {
    /** Dots across the print head (72 mm at 203 dpi). */
    static final int PRINT_HEAD_DOTS = 576;
    private static final int ROW_BYTES = PRINT_HEAD_DOTS / 8;

    /**
     * A pixel prints black when it is mostly opaque and darker than mid grey. A bitmap wider than
     * the head is cut to the head width, keeping the part the alignment points at.
     */
    public static void printImage(Bitmap bitmap, ImageScale scale, ImageAlignment alignment) {
        Bitmap image = bitmap;
        if (scale.getFactor() != 1) {
            image = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale.getFactor(),
                    bitmap.getHeight() * scale.getFactor(), false);
        }
        int width = Math.min(image.getWidth(), PRINT_HEAD_DOTS);
        int height = image.getHeight();
        int destLeft;
        int srcLeft;
        switch (alignment) {
            case IMAGE_CENTER:
                destLeft = (PRINT_HEAD_DOTS - width) / 2;
                srcLeft = (image.getWidth() - width) / 2;
                break;
            case IMAGE_RIGHT:
                destLeft = PRINT_HEAD_DOTS - width;
                srcLeft = image.getWidth() - width;
                break;
            default:
                destLeft = 0;
                srcLeft = 0;
                break;
        }

        byte[] data = new byte[ROW_BYTES * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, srcLeft, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (isBlack(row[x])) {
                    int dot = destLeft + x;
                    data[y * ROW_BYTES + dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
        }
        send(data, height);
    }

    /**
     * A solid bar across the whole head, height dots high.
     */
    public static void printBlackLine(int height) {
        byte[] data = new byte[ROW_BYTES * height];
        Arrays.fill(data, (byte) 0xFF);
        send(data, height);
    }

    private static void send(byte[] data, int rows) {
        PrtTextStream.sendPending();
        N5Globals.getServiceClient().printGraphic(data, rows, ROW_BYTES);
    }

    private static boolean isBlack(int color) {
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return Color.alpha(color) >= 128 && luminance < 128;
    }
}

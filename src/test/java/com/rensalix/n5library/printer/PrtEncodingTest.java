/*
 * Checks the bytes of print jobs as they reach the service's messages. One test prints a small
 * bitmap and inspects the PRINT_GRAPHIC bundle's size and dot bits. The other sends a feed, long
 * text and an end of job, and checks how the data is split and ordered. Each test idles the main
 * looper before reading what the service object recorded, so that queued sends have been
 * delivered.
 */
package com.rensalix.n5library.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.rensalix.command.N5Command;
import com.rensalix.n5service.N5ServiceStandIn;
import com.veldavik.opsmobile.AppTestLifecycle;
import com.veldavik.opsmobile.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** How print jobs are put into the service's PRINT_DATA and PRINT_GRAPHIC messages. */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PrtEncodingTest {
    private static final String KEY = "com.rensalix.n5service.";

    /**
     * Service object that the test lifecycle registers before each test; it records every command
     * it receives.
     */
    private final N5ServiceStandIn service = AppTestLifecycle.n5Service();

    @Test
    public void imageDotsArePackedOneBitEachMostSignificantFirstAtTheAlignedEdge() {
        idle();
        // Row 0 gets dots at x 0 and x 2 (black, dark gray), while row 1's light gray and mostly
        // transparent pixels are expected to print nothing.
        Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(2, 0, Color.DKGRAY);
        image.setPixel(1, 1, Color.LTGRAY);          // light: no dot
        image.setPixel(2, 1, 0x40000000);            // mostly transparent black: no dot

        PrtGraphics.printImage(image, ImageScale.SCALE_ONE_TO_ONE, ImageAlignment.IMAGE_RIGHT);
        idle();

        Bundle graphic = service.received(N5Command.PRINT_GRAPHIC).get(0).data;
        assertEquals(2, graphic.getInt(KEY + "PRT_GRAPHIC_ROWS"));
        // 72 bytes per row is the 576-dot head at 8 dots per byte, and 2 rows make the 144-byte
        // array.
        assertEquals(72, graphic.getInt(KEY + "PRT_GRAPHIC_COLS"));
        // Row 0 fills bytes 0 to 71, and byte 71 holds dots 568 to 575. Right alignment puts x
        // 0..2 at 573..575, so bits 2 and 0 are set, giving 0b101, and row 1 stays all zero.
        byte[] expected = new byte[144];
        expected[71] = 0b101;                        // dots 573 and 575 of the 576-dot head
        assertArrayEquals(expected, graphic.getByteArray(KEY + "ARRAY_BYTE"));
    }

    @Test
    public void feedsAndTextTravelInOrderInMessagesOfAtMost4096Bytes() throws Exception {
        idle();

        // Each feed count fits one byte, so 300 goes out as ESC J 255 followed by ESC J 45.
        PrtActionRequest.forwardFeed(300);
        // Each non-breaking space encodes to the single byte 0xA0, so the 6 feed bytes plus 5000
        // text bytes make 5006.
        PrtTextStream.write("\u00a0".repeat(5000));
        PrtActionRequest.markEOJ();
        idle();

        // Both command kinds are read back in arrival order, which keeps the end of job after the
        // data.
        List<N5ServiceStandIn.Command> sent = service.received(N5Command.PRINT_DATA, N5Command.PRINT_OP_EOJ);
        assertEquals(3, sent.size());
        byte[] first = sent.get(0).data.getByteArray(KEY + "ARRAY_BYTE");
        // The data is cut at 4096 bytes, so the second message carries the remaining 910 and the
        // end of job comes third.
        assertEquals(4096, first.length);
        assertArrayEquals(new byte[]{0x1B, 'J', (byte) 255, 0x1B, 'J', 45, (byte) 0xA0}, java.util.Arrays.copyOf(first, 7));
        assertEquals(5006 - 4096, sent.get(1).data.getByteArray(KEY + "ARRAY_BYTE").length);
        assertEquals(N5Command.PRINT_OP_EOJ, sent.get(2).command);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

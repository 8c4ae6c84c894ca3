/*
 * Writes tickets to a Zebra printer over a Bluetooth connection set by the caller. begin opens the
 * connection, subclasses send formatted text through writeFormattedText, writeImage streams an
 * image as compressed ZPL graphics, and end closes it. The connection field is volatile, so a
 * connection set on one thread is visible to the printing thread. Open and close failures are
 * logged rather than thrown, so begin and end return normally even when the connection did not
 * open or close.
 */
package com.veldavik.opsmobile.printer.zebra.writer;

import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageFactory;
import com.zebra.sdk.graphics.internal.CompressedBitmapOutputStreamZpl;
import com.zebra.sdk.graphics.internal.DitheredImageProvider;
import com.zebra.sdk.graphics.internal.ZebraImageInternal;
import com.zebra.sdk.printer.internal.PrinterConnectionOutputStream;

public abstract class ZebraTicketWriter {
    private volatile BluetoothConnection bluetoothConnection;

    private final static String LOG_TAG = "OMM:ZebraTicketWriter";

    public BluetoothConnection getBluetoothConnection() {
        return bluetoothConnection;
    }

    public void setBluetoothConnection(BluetoothConnection bluetoothConnection) {
        this.bluetoothConnection = bluetoothConnection;
    }

    public abstract void writeFormattedText(byte[] formattedText);

    /**
     * setBluetoothConnection must run before this; a null connection throws an unchecked
     * IllegalStateException instead of being logged.
     */
    public void begin() {
        if (bluetoothConnection == null) {
            throw new IllegalStateException("Attempting to print without a connection");
        }

        try {
            bluetoothConnection.open();
        } catch (ConnectionException exc) {
            PLog.e(LOG_TAG, exc);
        }
    }

    public void end() {
        if (bluetoothConnection == null) {
            throw new IllegalStateException("Attempting to print without a connection");
        }

        try {
            bluetoothConnection.close();
        } catch (ConnectionException exc) {
            PLog.e(LOG_TAG, exc);
        }
    }

    /**
     * The null check sits inside the try, so its IllegalStateException is caught and logged with
     * every other failure; unlike begin and end, this method does not throw.
     */
    public void writeImage(String imagePath, boolean shouldScale) {
        try {
            if (getBluetoothConnection() == null) {
                throw new IllegalStateException("Bluetooth Connection cannot be null");
            }

            ZebraImageInternal zebraimageinternal = (ZebraImageInternal) ZebraImageFactory.getImage(imagePath);

            // When requested, the image is resized to ImageUtils.IMAGE_DIMEN in both width and
            // height before dithering.
            if (shouldScale) {
                zebraimageinternal.scaleImage(ImageUtils.IMAGE_DIMEN, ImageUtils.IMAGE_DIMEN);
            }

            // Data flows from the dithered image into the compressed ZPL bitmap stream and from
            // there into the stream over the printer connection. The outer compressed stream is
            // closed first so its output reaches the printer stream before that stream is closed.
            PrinterConnectionOutputStream pcos = new PrinterConnectionOutputStream(getBluetoothConnection());
            CompressedBitmapOutputStreamZpl cbos = new CompressedBitmapOutputStreamZpl(pcos);
            DitheredImageProvider.getDitheredImage(zebraimageinternal, cbos);
            cbos.close();
            pcos.close();
        } catch (Exception e) {
            PLog.e(LOG_TAG, "Process And Print Image Failed: ", e);
        }
    }
}

/*
 * Holds the outcome of one printer status check: a status code, a message, an optional exception
 * and a displayed flag the caller can set. For OK and battery-low results the message carries the
 * battery percentage as text.
 */
package com.veldavik.opsmobile.printer.zebra;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ZPLPrinterCheckResult {

    @Retention (RetentionPolicy.SOURCE)
    @interface PrinterStatus {}

    public static final int PRINTER_STATUS_OK = 0;
    public static final int PRINTER_STATUS_CONNECTION_ERROR = 1;
    public static final int PRINTER_STATUS_BATTERY_LOW = 2;
    public static final int PRINTER_STATUS_UNDEFINED = 4;

    /**
     * One of the PRINTER_STATUS_ constants above; the values are 0, 1, 2 and 4.
     */
    private int mPrinterStatus;
    private String mMessage;
    private Exception mException;
    /**
     * Starts false in both constructors and changes only through setDisplayed.
     */
    private boolean mDisplayed;

    ZPLPrinterCheckResult(int printerStatus, String message) {
        mDisplayed = false;
        mPrinterStatus = printerStatus;
        mMessage = message;
        mException = null;
    }

    /**
     * Used for connection errors so the caught exception travels with the result; the two-argument
     * form leaves it null.
     */
    ZPLPrinterCheckResult(int printerStatus, String message, Exception exception) {
        mDisplayed = false;
        mPrinterStatus = printerStatus;
        mMessage = message;
        mException = exception;
    }

    public int getPrinterStatus() {
        return mPrinterStatus;
    }

    public String getMessage() {
        return mMessage;
    }

    public Exception getException() {
        return mException;
    }

    public boolean isDisplayed() {
        return mDisplayed;
    }

    public void setDisplayed(boolean displayed) {
        mDisplayed = displayed;
    }
}

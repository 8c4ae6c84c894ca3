/*
 * Routes each log call to both an SLF4J logger, obtained for TicketingApp, and Android Log. The
 * tagged variants append " | tag" to the SLF4J message. Error variants also send an exception to
 * Firebase Crashlytics.
 */
package com.veldavik.opsmobile.core.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.veldavik.opsmobile.core.TicketingApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLog {
    public static final boolean d = true;
    private static final String APP_TAG_PREFIX = "OMM:";

    private static final String TAG = "Ticketing";
    private static final String EX_STR = "EXCEPTION";

    static Logger logger = LoggerFactory.getLogger(TicketingApp.class);

    private static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /*********************************************************
     * Common use
     */
    public static void i(String msg) {
        // Untagged variants log under the fixed tag "Ticketing".
        logger.info(msg);
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        logger.debug(msg);
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        logger.warn(msg);
        Log.w(TAG, msg);
    }

    public static void i(String tag, String msg) {
        logger.info(msg + " | " + tag);
        Log.i(tag, msg);
    }

    @Deprecated
    public static void e(String tag, String msg) {
        // The message is wrapped in a RuntimeException because Crashlytics records throwables, not
        // plain strings.
        crashlytics.recordException(new RuntimeException(tag + ": " + msg));
        logger.error(msg + " | " + tag);
        Log.e(tag, msg);
    }

    public static void e(String tag, Throwable throwable) {
        // Uses the throwable's own message as the log text, which can be null.
        e(tag, throwable.getMessage(), throwable);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        crashlytics.recordException(throwable);
        logger.error(msg + " | " + tag, throwable);
        Log.e(tag, msg, throwable);
    }

    public static void d(String tag, String msg) {
        logger.debug(msg + " | " + tag);
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        logger.warn(msg + " | " + tag);
        Log.w(tag, msg);
    }

    /*********************************************************
     * Exceptions
     */
    public static void logException(String tag, Exception ex) {
        // Produces text such as "EXCEPTION with TAG X | message" and passes the exception on for
        // Crashlytics.
        e(tag, EX_STR + " with TAG " + tag + " | " + ex.getMessage(), ex);
    }

    /*********************************************************
     * Static methods
     */
    public static String makeLogTag(Class cls) {
        // For example, PPNotesDialog.class gives "OMM:PPNotesDialog".
        return APP_TAG_PREFIX + cls.getSimpleName();
    }
}

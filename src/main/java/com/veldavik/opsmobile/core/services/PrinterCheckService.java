/*
 * Runs a printer check loop on its own HandlerThread while a client is bound. onBind starts the
 * thread, and its first task waits out the rest of the interval since the stored last check time.
 * checkPrinter then requests a ZPL status, posts the result to the LiveData handed out by
 * PrinterBinder, and schedules itself again. All scheduling goes through postDelayed, which posts
 * nothing once onUnbind has quit the thread, so the loop ends there.
 */
package com.veldavik.opsmobile.core.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.printer.Printer;
import com.veldavik.opsmobile.printer.zebra.ZPLPrinter;
import com.veldavik.opsmobile.printer.zebra.ZPLPrinterCheckResult;

/**
 * This is a service which checks battery information of the printer every
 * PRINTER_CHECK_INTERVAL_MS and publishes the results to bound clients.
 */
public class PrinterCheckService extends Service {

    private static final String LOG_TAG = PLog.makeLogTag(PrinterCheckService.class);

    // one minute
    private static final int ONE_MINUTE_MS = 1000 * 60;
    // check once in 5 minutes
    private static final int PRINTER_CHECK_INTERVAL_MS = 5 * ONE_MINUTE_MS;
    // retry check after sometime
    private static final int RETRY_TIMEOUT = ONE_MINUTE_MS;
    // minimum delay before the first check after binding (10 seconds)
    private static final int START_DELAY = 10 * 1000;

    /**
     * Created anew on each onBind and quit in onUnbind.
     */
    private WorkerHandlerThread mWorkerHandlerThread;
    /**
     * postValue lets results be set from any thread, and the LiveData keeps the last result for
     * new observers.
     */
    private MutableLiveData<ZPLPrinterCheckResult> mPrinterStatusLiveData = new MutableLiveData<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        PLog.d(LOG_TAG, "onBind()");
        mWorkerHandlerThread = new WorkerHandlerThread(this::checkLastCheckTime);
        mWorkerHandlerThread.start();
        return new PrinterBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        PLog.d(LOG_TAG, "onUnbind()");
        mWorkerHandlerThread.quit();
        return super.onUnbind(intent);
    }

    /** Load last check time and then schedule next based on that date */
    private void checkLastCheckTime() {
        PLog.d(LOG_TAG, "checkLastCheckTime()");
        // A check 2 minutes ago gives a delay of 300000 - 120000 = 180000 ms. A check 4 min 55 s
        // ago gives 5000 ms, which is raised to 10000. A stored time in the future counts as 0
        // elapsed, which gives the full 5 minutes.
        long elapsed = System.currentTimeMillis() - getLastCheckTime();
        long delayMs = PRINTER_CHECK_INTERVAL_MS - (elapsed < 0 ? 0 : elapsed);
        if (delayMs < START_DELAY) {
            delayMs = START_DELAY;
        }
        postDelayed(this::checkPrinter, delayMs);
    }

    private long getLastCheckTime() {
        return ApplicationSettings.getLastPrinterBatteryCheck(this);
    }

    private void saveLastCheckTime(long time) {
        ApplicationSettings.setLastPrinterBatteryCheck(this, time);
    }

    /** Get printer and start the check */
    private void checkPrinter() {
        PLog.d(LOG_TAG, "checkPrinter()");
        Printer printer = TicketingApp.getPrinterObject();
        if (printer != null) {
            if ("ZPL Printer".equals(printer.getPrinterType())) {
                ZPLPrinter zplPrinter = (ZPLPrinter) printer;
                boolean requested = false;
                try {
                    PLog.d(LOG_TAG, "Printer state: " + printer.getState());
                    // The result arrives through the callback, possibly later, and a null result
                    // is not published. An exception leaves requested false.
                    requested = zplPrinter.checkPrinterStatus(result -> {
                        PLog.d(LOG_TAG, "Printer returned status: " + result);
                        if (result != null) {
                            mPrinterStatusLiveData.postValue(result);
                        }
                    });
                } catch (Exception e) {
                    PLog.e(LOG_TAG, e);
                }

                // The last check time is saved only when a request was sent; otherwise a retry
                // follows in one minute.
                if (requested) {
                    saveLastCheckTime(System.currentTimeMillis());
                    reschedule();
                } else {
                    rescheduleRetry();
                }
            } else {
                PLog.d(LOG_TAG, "Unsupported printer type: " + printer.getPrinterType());
                // Other printer types are not checked and no time is saved, but the loop keeps
                // running at the normal interval.
                reschedule();
            }
        } else {
            PLog.d(LOG_TAG, "Printer is null");
            // With no printer yet, this retries in one minute, the same as rescheduleRetry.
            postDelayed(this::checkPrinter, RETRY_TIMEOUT);
        }
    }

    private void reschedule() {
        postDelayed(this::checkPrinter, PRINTER_CHECK_INTERVAL_MS);
    }

    private void rescheduleRetry() {
        postDelayed(this::checkPrinter, RETRY_TIMEOUT);
    }

    private boolean postDelayed(Runnable runnable, long delayMs) {
        // After quit() the thread is no longer alive, so this returns false and the chain stops.
        // Callers ignore the return value.
        if (mWorkerHandlerThread.isAlive() && mWorkerHandlerThread.getHandler().getLooper().getThread().isAlive()) {
            return mWorkerHandlerThread.getHandler().postDelayed(runnable, delayMs);
        } else {
            PLog.w(LOG_TAG, "worker thread already quit");
        }
        return false;
    }

    class WorkerHandlerThread extends HandlerThread {

        private Handler mHandler;
        private Runnable mInitialRunnable;

        WorkerHandlerThread(Runnable initialRunnable) {
            super("PrinterCheckService.WorkerHandlerThread");
            mInitialRunnable = initialRunnable;
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The handler can only be made once the looper exists, so the first task is posted
            // here and runs on the worker thread.
            mHandler = new Handler(getLooper());
            if (mInitialRunnable != null) {
                mHandler.post(mInitialRunnable);
            }
        }

        public Handler getHandler() {
            return mHandler;
        }
    }

    class PrinterBinder extends Binder {
        /**
         * Clients cast the IBinder to this class, which works only within the same process, and
         * they get a read-only LiveData.
         */
        LiveData<ZPLPrinterCheckResult> getPrinterStatusLiveData() {
            return mPrinterStatusLiveData;
        }
    }
}

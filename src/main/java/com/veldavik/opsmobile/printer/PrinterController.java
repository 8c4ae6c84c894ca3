/*
 * Holds the app's current Printer and connects the device's N5 print and scan service to it.
 * onAppCreate registers receivers for the service's ready and not-ready broadcasts, which replace
 * or drop mPrinter. onActivityCreate resolves the barcode repository from the session scope. Each
 * onActivityResume and onActivityPause pair starts and tears down the barcode, paper-feed and
 * emergency-key receivers while tracking the foreground activity. Three quick emergency-key
 * presses open the panic-mode screen.
 */
package com.veldavik.opsmobile.printer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.LiveData;

import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.repositories.BarcodeScanningRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.rensalix.n5library.N5Information;
import com.rensalix.n5library.N5Library;
import com.rensalix.n5library.N5ReadyListener;
import com.rensalix.n5library.client.BarcodeDataListener;
import com.rensalix.n5library.client.BarcodeListener;
import com.rensalix.n5library.keyboard.ActionKeyListener;
import com.rensalix.n5library.printer.PrtActionRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.koin.java.KoinJavaComponent;

public class PrinterController {

    private class PrinterInfo {

    }


    private static final String LOG_TAG = "OMM:" + PrinterController.class.getSimpleName();

    /**
     * Set by setPrinterObject or the N5 ready handler, and set to null whenever this class stops a
     * printer.
     */
    private Printer mPrinter;

    /**
     * Non-null only between onActivityResume and onActivityPause; read by the login and panic
     * checks and used to launch the panic screen.
     */
    private Activity mCurrentActivity = null;

    private final Context mAppContext;

    private BarcodeScanningRepository barcodeScanningRepository;

    /**
     * Timestamps of recent emergency-key presses; checkPanicButtonClicks prunes it to the last 800
     * ms.
     */
    private final ArrayList<Date> panicButtonClicks = new ArrayList<>();
    /**
     * The no-argument constructor binds it to the looper of the thread that builds this
     * controller; PrinterFactory hands it to each printer it makes.
     */
    private final Handler mHandler = new Handler();

    private final Class ticketingActivityClass;
    private final Class panicModeActivityClass;
    private final Class loginActivityClass;

    // N5 Listeners
    private ActionKeyListener mEmergencyKeyListener = null;
    /**
     * The make* methods create these receivers lazily and destroyN5Listeners sets them back to
     * null, so a non-null field marks a registration to undo.
     */
    private ActionKeyListener mPaperFeedKeyListener = null;
    private BarcodeDataListener mBarcodeDataListener = null;
    private BarcodeListener mBarcodeListener = null;


    /**
     * If any of the three activity classes cannot be found, construction throws a RuntimeException
     * wrapping the ClassNotFoundException.
     */
    public PrinterController(Context applicationContext) {
        try {
            mAppContext = applicationContext;
            ticketingActivityClass = Class.forName("com.veldavik.opsmobile.parking.TicketingActivity");
            panicModeActivityClass = Class.forName("com.veldavik.opsmobile.parking.PanicModeActivity");
            loginActivityClass = Class.forName("com.veldavik.opsmobile.parking.LoginActivity");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers one N5ReadyHandler per broadcast action, so both ready and not-ready transitions
     * reach the same onReceive logic.
     */
    public void onAppCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            N5Library.initialize(mAppContext);
            N5ReadyListener rd = new N5ReadyHandler(mAppContext, "com.rensalix.n5library.client.ACTION_N5_READY");
            N5ReadyListener rd2 = new N5ReadyHandler(mAppContext, "com.rensalix.n5library.client.ACTION_N5_NOT_READY");
            rd.startListening();
            rd2.startListening();
        }
    }

    public void setPrinterObject(Printer printer) {
        mPrinter = printer;
    }

    public Printer getPrinterObject() {
        return mPrinter;
    }

    /**
     * Must run before any N5 barcode data arrives, because the data listener forwards scans to
     * this repository, which is null until it is resolved here.
     */
    public void onActivityCreate() {
        barcodeScanningRepository = KoinJavaComponent.<SessionRepository>get(SessionRepository.class)
                .getSessionScope()
                .get(BarcodeScanningRepository.class);
    }

    /**
     * Paired with onActivityPause, so the N5 receivers are registered only while an activity is
     * resumed.
     */
    public void onActivityResume(Activity activity) {
        mCurrentActivity = activity;

        startN5Listeners();
    }

    public void onActivityPause() {
        mCurrentActivity = null;

        destroyN5Listeners();
    }

    /**
     * Passes false for sendEvent, and only when the printer is connected or connecting; the
     * reference is cleared in every case.
     */
    public void disconnectPrinter() {
        final Printer printer = mPrinter;
        // state 3 = connected, 2 = connecting
        if (printer != null && (printer.getState() == CommonPrinter.STATE_CONNECTED || printer.getState() == CommonPrinter.STATE_CONNECTING)) {
            printer.stopWithEvent(false);
        }
        mPrinter = null;
    }

    public LiveData<PrinterInfo> getPrinterStatus() {
        return null;
    }

    public void connectNewPrinter(String address, String port, Object printerType) {

    }

    public void printTicket(Object formattedTicket, Object ticketData) {
    }

// <editor-fold desc="Legacy Printer code">

    private boolean isLoginActivity() {
        return loginActivityClass.isInstance(mCurrentActivity);
    }

    private boolean isPanicModeActivity() {
        return panicModeActivityClass.isInstance(mCurrentActivity);
    }

    private class N5ReadyHandler extends N5ReadyListener {
        public N5ReadyHandler(Context context,String action) {
            super(context,action);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return;
            }

            // Whichever action arrived, a missing service or platform stops the current printer
            // with an event and clears it before the action is examined.
            if (!N5Information.isServiceAvailable()) {
                PLog.e(LOG_TAG, new RuntimeException("N5Print Service is not available!"));
                final Printer printer = mPrinter;
                if (printer != null) {
                    printer.stopWithEvent(true);
                }
                mPrinter = null;

                return;
            }

            if (!N5Information.isPlatformAvailable()) {
                PLog.e(LOG_TAG, new RuntimeException("N5Print platform is not available!"));
                final Printer printer = mPrinter;
                if (printer != null) {
                    printer.stopWithEvent(true);
                }
                mPrinter = null;

                return;
            }

            // Ready: marks printer setup as skipped and stops any existing printer through
            // disconnectPrinter. It then builds an N5 printer with an empty address, refreshes
            // status, connects, and applies the preferred N5 settings last.
            if ("com.rensalix.n5library.client.ACTION_N5_READY".equals(intent.getAction())) {
                ApplicationSettings.setPrinterSetupSkipped(context, true);
                disconnectPrinter();
                mPrinter = PrinterFactory.makePrinter(mAppContext, Printer.N5PRINT_PRINTER, "", mHandler);
                PrtActionRequest.refreshStatus();
                mPrinter.connect();
                N5Settings.Companion.setPreferredSettings();
            } else if ("com.rensalix.n5library.client.ACTION_N5_NOT_READY".equals(intent.getAction())) {
                if (null != mPrinter) {
                    mPrinter.stopWithEvent(true);
                }
                mPrinter = null;
                PrtActionRequest.refreshStatus();
            }
        }
    }

    /**
     * The make* methods return the cached receiver if one exists. The emergency-key receiver is
     * added only when the operator setting panic_mode_enabled is true, and any exception is logged
     * so that the resume goes on.
     */
    private void startN5Listeners() {
        try {
            // Only listen when the N5 service is available
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    && N5Information.isServiceAvailable()) {

                makeBarcodeListener().startListening();
                makeBarcodeDataListener().startListening();
                makePaperFeedKeyListener().startListening();

                if (OperatorSetting.getBooleanOperatorSetting(mAppContext, "panic_mode_enabled", false) )
                    makeEmergencyKeyListener().startListening();
            }
        } catch (Exception e) {
            PLog.e(LOG_TAG, "Problem starting N5 listeners", e);
        }
    }

    /**
     * Each field is set to null after it is unregistered, so the next resume builds fresh
     * receivers. All four share one try block, so an exception from one skips the ones after it.
     */
    private void destroyN5Listeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (mBarcodeListener != null) {
                    mAppContext.unregisterReceiver(mBarcodeListener);
                    mBarcodeListener = null;
                }

                if (mBarcodeDataListener != null) {
                    mAppContext.unregisterReceiver(mBarcodeDataListener);
                    mBarcodeDataListener = null;
                }

                if (mPaperFeedKeyListener != null) {
                    mAppContext.unregisterReceiver(mPaperFeedKeyListener);
                    mPaperFeedKeyListener = null;
                }

                if (mEmergencyKeyListener != null) {
                    mAppContext.unregisterReceiver(mEmergencyKeyListener);
                    mEmergencyKeyListener = null;
                }
            } catch (Exception e) {
                PLog.e(LOG_TAG, "Unable to unregister N5 recievers: " + getClass().getName(), e);
            }
        }
    }

    /**
     * Presses are counted only outside the login and panic-mode screens, so the panic screen
     * cannot be triggered from either of them.
     */
    private ActionKeyListener makeEmergencyKeyListener() {
        if (mEmergencyKeyListener == null){
            mEmergencyKeyListener = new ActionKeyListener(mAppContext,"com.rensalix.n5service.ACTION_N5_KBD_KEY_D"){
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!(isLoginActivity() || isPanicModeActivity())) {
                        panicButtonClicks.add(new Date());
                        checkPanicButtonClicks();
                    }
                }
            };
        }
        return mEmergencyKeyListener;
    }

    /**
     * Drops presses older than 800 ms and decrements i after each remove so that the shifted
     * element is not skipped; more than two remaining presses open the panic screen. Example:
     * presses at 0, 300 and 600 ms leave three entries and trigger it, while presses at 0, 500 and
     * 1000 ms drop the first entry and do not.
     */
    private void checkPanicButtonClicks() {
        for (int i = 0; i < panicButtonClicks.size(); ++i) {
            if (new Date().getTime()-panicButtonClicks.get(i).getTime() > 800) {
                panicButtonClicks.remove(i);
                i--;
            }
        }
        if (panicButtonClicks.size() > 2) {
            panicButtonClicks.clear(); // enough. reset.
            goToPanicActivity();
        }
    }

    /**
     * Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from the application
     * context, which happens here only if no activity is resumed.
     */
    private void goToPanicActivity() {
        Intent intent = new Intent(mAppContext, panicModeActivityClass);

        final Activity currentActivity = mCurrentActivity;
        if (null != currentActivity) {
            currentActivity.startActivity(intent);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mAppContext.startActivity(intent);
        }
    }

    /**
     * Key C asks for a black-mark search only when the current printer is an N5Printer; with any
     * other printer, or none, the press is ignored.
     */
    private ActionKeyListener makePaperFeedKeyListener(){
        if (mPaperFeedKeyListener == null) {
            mPaperFeedKeyListener = new ActionKeyListener(mAppContext, "com.rensalix.n5service.ACTION_N5_KBD_KEY_C") {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final Printer printer = mPrinter;
                    if (printer instanceof N5Printer) {
                        ((N5Printer)printer).findBlackMark();
                    }
                }
            };
        }
        return mPaperFeedKeyListener;
    }

    /**
     * Only logs the serial extra; the data listener below is the one that forwards scans.
     */
    private BarcodeListener makeBarcodeListener(){
        if (mBarcodeListener == null) {
            mBarcodeListener = new BarcodeListener(mAppContext){
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Log the scanned data
                    String sBarcode = intent.getStringExtra("serial");
                    PLog.i(LOG_TAG, "Scanned Barcode Data: " + sBarcode);
                }
            };
        }
        return mBarcodeListener;
    }

    /**
     * Forwards the serial extra tagged with source n5; requireNonNull throws if a broadcast
     * arrives without a serial.
     */
    private BarcodeDataListener makeBarcodeDataListener(){
        if (mBarcodeDataListener == null){
            mBarcodeDataListener = new BarcodeDataListener(mAppContext){
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Log the scanned data
                    String sBarcode = intent.getStringExtra("serial");
                    PLog.i(LOG_TAG, "Scanned Barcode Data: " + sBarcode);
                    barcodeScanningRepository.parseAndBroadcastScannedBarcode(Objects.requireNonNull(sBarcode), "n5");
                }
            };
        }
        return mBarcodeDataListener;
    }

// </editor-fold>

}

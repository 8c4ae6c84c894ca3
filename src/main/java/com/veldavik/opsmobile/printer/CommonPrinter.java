/*
 * Base Bluetooth printer that tracks connection state, reports it to a UI Handler and to two
 * listener lists, and keeps the link alive with self-rescheduling heartbeats. Subclasses supply
 * connect and the write commands; setState posts each change to the Handler, and connectionFailed
 * or connectionLost reset the state and notify everyone. Each heartbeat is a one-shot Timer task
 * that pings through pingWriteCommand and then reads lastPrinterResponseSuccess. It either
 * reschedules, retries a connect, or, after three failures in a row, hands over to a slow
 * heartbeat that retries connect every minute until a known device is connected.
 */
package com.veldavik.opsmobile.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.veldavik.opsmobile.core.utils.PLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public abstract class CommonPrinter implements Printer {

    /**
     * Delays in milliseconds passed to Timer.schedule; each heartbeat run is a single delayed task
     * that schedules the next one.
     */
    public static final int HEARTBEAT_PAUSE_TIME = 1000 * 10;
    public static final int HEARTBEAT_CONNECTING_TIME = 1000 * 15;
    public static final int HEARTBEAT_NORMAL_TIME = 1000 * 15;
    public static final int HEARTBEAT_SLOW_NORMAL_TIME = 60000;
    protected static final String NL = "\r\n";
    public static final String TAG = "CommonPrinter";
    protected static final boolean logException = false;
    protected final BluetoothAdapter mAdapter;
    /**
     * UI Handler that gets MESSAGE_STATE_CHANGE from setState and MESSAGE_TOAST from
     * connectionFailed and connectionLost.
     */
    protected final Handler mHandler;
    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote device
    public static final int CONNECTION_FAIL = 6;
    /**
     * Guarded by the synchronized setState and getState, because the heartbeats read it from their
     * own threads.
     */
    protected int mState;
    protected HandlerThread mWorkerThread;
    /**
     * Posts work onto printer_worker_thread, the HandlerThread started in the constructor.
     */
    protected Handler mWorkerHandler;
    protected String mAddress;
    protected String PrinterTypeName = "Common Printer";
    protected float fontSize = 0;
    // Message types sent from the CommonPrinter Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    // Key names received from the CommonPrinter Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    protected float paperSize = 3;
    protected String leftMarginSpacing = "";
    protected BluetoothDevice mDevice;
    /**
     * Counts consecutive failed heartbeats; a success resets it, and the third failure in a row
     * switches to the slow heartbeat.
     */
    private int retry = 0;
    /**
     * Read by the heartbeat right after pingWriteCommand; startHeartBeat sets it true, and
     * connectionFailed and connectionLost set it false.
     */
    protected boolean lastPrinterResponseSuccess = false;
    /**
     * Checked at the start of each normal heartbeat run; when false, the run exits without
     * rescheduling.
     */
    protected boolean canRunHeartBeats = true;
    private Timer heartBeatTimer;
    private Timer slowHeartBeatTimer;
    private ArrayList<PrinterEventListener> listeners = new ArrayList<>();
    private ArrayList<PrinterConnectionListener> connListeners = new ArrayList<>();

    public CommonPrinter(Handler handler) {
        // Get the local Bluetooth adapter
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        this.mState = STATE_NONE;
        this.mHandler = handler;
        // getLooper returns null unless the thread has been started, so start must come first.
        this.mWorkerThread = new HandlerThread("printer_worker_thread");
        mWorkerThread.start();
        this.mWorkerHandler = new Handler(mWorkerThread.getLooper());

        PLog.i(TAG, "CommonPrinter Constructor");
    }

    protected synchronized void setState(int state) {
        PLog.i(TAG, "Changing the state of the printer from " + getStateName(mState) + " to " + getStateName(state));
        this.mState = state;
        // Give the new state to the Handler so the UI Activity can update
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return mState;
    }

    @Override
    public void setAddress(String aAddress) {
        // The address can be set only once: a second call throws even with the same value, but
        // assigning null leaves it open to another call.
        if (mAddress != null)
            throw new IllegalStateException("Printer address already assigned");
        mAddress = aAddress;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public abstract void connect();

    @Override
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device) {
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    protected void connectionFailed() {
        // Send a failure message back to the Activity
        setState(STATE_NONE);
        // The state goes to STATE_NONE first, which is the state the heartbeat needs before it
        // retries connect; listeners then hear of the failure, and the Handler gets a toast with
        // its text under TOAST.
        PLog.i(TAG, "Printer Connection Failed - notify listeners and send failure message back to activity");
        printerConnectionEvent(false, null);
        printerEvent(PrinterEvent.CONNECTION_FAILED, null);

        // A failure during pingWriteCommand makes the running heartbeat count this beat as failed.
        lastPrinterResponseSuccess = false;
        Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(CommonPrinter.TOAST, "Unable to connect device");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }


    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    protected void connectionLost() {
        // Send a failure message back to the Activity
        setState(STATE_NONE);
        // Same sequence as connectionFailed, but event listeners get DEVICE_DISCONNECTED instead
        // of CONNECTION_FAILED.
        PLog.i(TAG, "Printer Connection Lost - notify listeners and send failure message back to activity");
        printerConnectionEvent(false, null);
        printerEvent(PrinterEvent.DEVICE_DISCONNECTED, null);

        lastPrinterResponseSuccess = false;
        Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(CommonPrinter.TOAST, "Device connection was lost");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public String getPrinterTypeEnum() {
        return "Generic";
    }

    @Override
    public String getPrinterType() {
        return PrinterTypeName;
    }

    @Override
    public String getPrinterLabel(String printerType) {
        return printerType;
    }

    @Override
    public void addPrinterEventListener(PrinterEventListener listener) {
        // Removing first keeps one entry per listener; adding it again moves it to the end of the
        // notification order.
        listeners.remove(listener);
        listeners.add(listener);
    }

    @Override
    public void removePrinterEventListener(PrinterEventListener listener) {
        listeners.remove(listener);
    }

    protected void printerEvent(PrinterEvent event, Bundle data) {
        PLog.i(TAG, "Printer Event - " + event.name() + " - notifying listeners");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPrinterEvent(event, data);
        }
    }

    public void addPrinterConnectionListener(PrinterConnectionListener listener) {
        // Unlike event listeners, duplicates are kept and each copy is notified; remove drops one
        // copy.
        connListeners.add(listener);
    }

    public void removePrinterConnectionListener(PrinterConnectionListener listener) {
        connListeners.remove(listener);
    }

    protected void printerConnectionEvent(boolean success, Bundle data) {
        PLog.i(TAG, "Printer Connection Event - success = " + success);
        for (int i = 0; i < connListeners.size(); i++) {
            connListeners.get(i).onPrinterConnection(success, data);
        }
    }

    @Override
    public void writeCommand(String command) {
    }

    /**
     * No-op here; the heartbeat calls it just before reading lastPrinterResponseSuccess, so an
     * override reports a failed ping by clearing that flag.
     */
    @Override
    public void pingWriteCommand() {
    }

    protected void startHeartBeat(long time) {
        // Each schedule starts the next beat as a success, so a beat fails only if the flag is
        // cleared after this point.
        lastPrinterResponseSuccess = true;
        canRunHeartBeats = true;
        try {
            // Cancelling the old timer leaves at most one pending task on this field; cancel also
            // ends that timer's thread.
            if (heartBeatTimer != null) {
                heartBeatTimer.cancel();
                heartBeatTimer.purge();
                heartBeatTimer = null;
            }

            String timerName =
                    "Heartbeat Timer " + new SimpleDateFormat("hh:mm:ss a", Locale.US).format(new Date());
            // Daemon timer thread; the task runs once after time milliseconds.
            heartBeatTimer = new Timer(timerName, true);
            heartBeatTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // The timer thread only spawns a new thread, so the beat's ping and
                            // connect calls run outside the timer.
                            startHeartBeatThread();
                        }
                    }, time
            );
        }
        catch (Exception e) {
            PLog.logException("CommonPrinter", e);
        }
    }

    protected void startHeartBeatThread() {
        Thread thread = new Thread(makeHeartBeatRunnable());
        String threadName =
                "Heartbeat Thread " + new SimpleDateFormat("hh:mm:ss a", Locale.US).format(new Date());
        thread.setName(threadName);
        thread.start();
    }

    protected void startSlowHeartBeat(long time) {
        // Same one-shot pattern as startHeartBeat, on its own timer, but it leaves
        // lastPrinterResponseSuccess untouched.
        canRunHeartBeats = true;
        try {
            if (slowHeartBeatTimer != null) {
                slowHeartBeatTimer.cancel();
                slowHeartBeatTimer.purge();
                slowHeartBeatTimer = null;
            }

            String timerName =
                    "Slow Heartbeat Timer " + new SimpleDateFormat("hh:mm:ss a", Locale.US).format(new Date());
            slowHeartBeatTimer = new Timer(timerName, true);
            slowHeartBeatTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            startSlowHeartBeatThread();
                        }
                    }, time
            );
        }
        catch (Exception e) {
            PLog.logException("CommonPrinter", e);
        }
    }

    protected void startSlowHeartBeatThread() {
        Thread thread = new Thread(makeSlowHeartBeatRunnable());
        String threadName =
                "Slow Heartbeat Thread " + new SimpleDateFormat("hh:mm:ss a", Locale.US).format(new Date());
        thread.setName(threadName);
        thread.start();
    }

    /**
     * No-op here; the heartbeat calls it with true when retries run out, before the slow heartbeat
     * starts.
     */
    public void stopWithEvent(boolean sendEvent) {
    }

    public void pauseHeartBeat() {
        PLog.i(TAG, "Printer heartbeat has been paused");
        canRunHeartBeats = false;
        // Replaces any pending heartbeat with one due after HEARTBEAT_PAUSE_TIME, 10 s.
        startHeartBeat(HEARTBEAT_PAUSE_TIME);
    }

    @Override
    public void goToSleep() {
    }

    @Override
    public void resumeFromSleep() {
    }

    @Override
    public void sendAlertCommand() {
    }

    private Runnable makeHeartBeatRunnable() {
        return () -> {
            // Nothing reschedules this timer from here until startHeartBeat is called again.
            if (!canRunHeartBeats) {
                PLog.e(TAG, "Exiting the heartbeat because canRunHeartBeats was false");
                return;
            }

            try {
                pingWriteCommand();
                if (!lastPrinterResponseSuccess) {
                    // Retry goes from 0 to 1 on the first failure and from 1 to 2 on the second;
                    // the third failure in a row lands here, resets retry and hands over to the
                    // slow heartbeat at 60 s.
                    if (retry >= 2) {
                        PLog.i(TAG, "Heartbeat - Connection Lost - Retries exceeded limit - Heartbeat will stop and SlowHeartbeat will run");
                        retry = 0;
                        stopWithEvent(true);
                        startSlowHeartBeat(HEARTBEAT_SLOW_NORMAL_TIME);
                        return;
                    }
                    retry++;
                    PLog.i(TAG, "Heartbeat - Retry connection - Retry #" + retry);
                    // Reconnects only with a known device in STATE_NONE; after a connect that
                    // reaches STATE_CONNECTED the chain ends, since this class does not reschedule
                    // it.
                    if (mDevice != null && getState() == STATE_NONE) {
                        connect();
                        if (getState() == STATE_CONNECTED) {
                            return;
                        }
                    }

                    startHeartBeat(HEARTBEAT_NORMAL_TIME);
                }
                else {
                    // A success clears the failure count and keeps the 15 s cadence.
                    retry = 0;
                    startHeartBeat(HEARTBEAT_NORMAL_TIME);
                }
            }
            catch (Exception e) {
                // An exception anywhere above also ends the chain, because nothing reschedules
                // after it.
                PLog.logException("CommonPrinter", e);
            }
        };
    }

    private Runnable makeSlowHeartBeatRunnable() {
        return () -> {
            PLog.i(TAG, "Slow Heartbeat - Running");
            try {
                // Tries to connect only when a device with a non-empty address is known and the
                // state is STATE_NONE.
                if (mDevice != null && getState() == STATE_NONE) {
                    String address = mDevice.getAddress();
                    if (address != null && !address.isEmpty()) {
                        if (getState() == STATE_CONNECTED) {
                            return;
                        }
                        PLog.i(TAG, "Slow Heartbeat - Trying to connect to " + address);
                        connect();
                        if (getState() == STATE_CONNECTED) {
                            return;
                        }
                    }
                }
                else {
                    // The slow chain stops once a known device is connected; with no device, or in
                    // STATE_CONNECTING or STATE_LISTEN, it reschedules in 60 s.
                    if (mDevice != null && getState() == STATE_CONNECTED) {
                        return;
                    }
                }

                // Also reached after a failed connect, so retries continue every 60 s until a
                // connect succeeds.
                startSlowHeartBeat(HEARTBEAT_SLOW_NORMAL_TIME);
            }
            catch (Exception e) {
                // As with the normal heartbeat, an exception ends the slow chain here.
                PLog.logException("CommonPrinter", e);
            }
        };
    }

    protected String toCamelCase(String toBeCapped) {
        String[] tokens = toBeCapped.split(" ");
        StringBuilder sb = new StringBuilder();

        // Title-cases space-separated words, so "hELLO wORLD" becomes "Hello World"; a leading
        // space makes the first token empty and the result empty.
        if (tokens[0].length() > 0) {
            sb.append(Character.toUpperCase(tokens[0].charAt(0)));
            sb.append(tokens[0].subSequence(1, tokens[0].length()).toString().toLowerCase());
            for (int i = 1; i < tokens.length; i++) {
                sb.append(" ");
                sb.append(Character.toUpperCase(tokens[i].charAt(0)));
                sb.append(tokens[i].subSequence(1, tokens[i].length()).toString().toLowerCase());
            }
        }

        return sb.toString();
    }

    private String getStateName(int state) {
        // Values without a case, including CONNECTION_FAIL, keep STATE_UNKNOWN in the log.
        String name = "STATE_UNKNOWN";

        switch (state) {

            case STATE_NONE:
                name = "STATE_NONE";
                break;
            case STATE_LISTEN:
                name = "STATE_LISTEN";
                break;
            case STATE_CONNECTING:
                name = "STATE_CONNECTING";
                break;
            case STATE_CONNECTED:
                name = "STATE_CONNECTED";
                break;
        }

        return name;
    }

    /**
     * Events passed to PrinterEventListener; this class itself sends CONNECTION_FAILED and
     * DEVICE_DISCONNECTED, both with null data.
     */
    public enum PrinterEvent {
        DEVICE_DISCONNECTED,
        DEVICE_CONNECTED,
        CONNECTION_FAILED
    }

    public enum BluetoothConnections {
        CONNECT_INSECURE,
        CONNECT_SECURE,
        CONNECT_SECURE_REFLECTION
    }

    /**
     * Gets false with null data from both connectionFailed and connectionLost.
     */
    public interface PrinterConnectionListener {
        void onPrinterConnection(boolean success, Bundle data);
    }

    public interface PrinterEventListener {
        void onPrinterEvent(PrinterEvent event, Bundle data);
    }

}

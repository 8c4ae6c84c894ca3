/*
 * Drives a Zebra label printer over Bluetooth, choosing at construction between a legacy path and
 * a ZQ path, each made of a connector and a ticket writer that share one BluetoothConnection.
 * Connecting hands off to connected(), which records the device, stores whether it is a ZQ model,
 * notifies listeners and may start a ConnectedThread that polls the printer on a timer. Print jobs
 * are built by a ZebraTicketBuilder and posted to the worker handler, then streamed through the
 * writer between begin() and end(). The shared read flag, the thread's running and
 * canRunHeartBeats flags and the connection state decide whether polling and writes go ahead.
 * Battery checks open the connection only when it is idle and report back through a
 * PrinterStatusListener.
 */
package com.veldavik.opsmobile.printer.zebra;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.printer.BluetoothDeviceHolder;
import com.veldavik.opsmobile.printer.CommonPrinter;
import com.veldavik.opsmobile.printer.zebra.builder.ZebraTicketBuilder;
import com.veldavik.opsmobile.printer.zebra.connector.ZebraPrinterConnector;
import com.veldavik.opsmobile.printer.zebra.writer.ZebraTicketWriter;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ZPLPrinter extends CommonPrinter {

    private static final String TAG = PLog.makeLogTag(ZPLPrinter.class);
    public ZebraPrinter printer;
    /**
     * Battery percentages at or below this value are reported as low, so 10 is low and 11 is OK.
     */
    private static final int LOW_BATTERY_LEVEL = 10;
    /**
     * Caps both the connect wait (1 s steps, about 10 s) and the disconnect wait (500 ms steps,
     * about 5 s).
     */
    private static final int CONNECTION_RETRIES = 10;
    private ConnectedThread mConnectedThread;
    /**
     * Shared with ConnectedThread: while false its loop ends at the next check; stop() clears it
     * and only the legacy connect sets it back to true.
     */
    private boolean read = true;
    private boolean zqPrinter = false;
    /**
     * Seconds between status polls in ConnectedThread; an operator setting can override the
     * default of 12, and 0 keeps the loop from running at all.
     */
    private int connectedThreadFrequencyInSeconds = 12;

    private Context context;

    ZebraTicketBuilder.Factory mTicketBuilderFactory;
    private ZebraPrinterConnector printerConnector;
    ZebraTicketBuilder ticketBuilder;
    ZebraTicketWriter ticketWriter;

    /**
     * Reflects only the constructor's choice of writer and connector, not the ZQ type that
     * connected() stores in ApplicationSettings.
     */
    public boolean isZqPrinter() {
        return zqPrinter;
    }

    public ZPLPrinter(Context context, Handler handler, ZebraTicketBuilder.Factory ticketBuilderFactory, String printerType) {
        super(handler);
        PrinterTypeName = "ZPL Printer";
        this.context = context;
        this.mTicketBuilderFactory = ticketBuilderFactory;
        // Only the exact value "Zebra" selects the legacy writer and connector; any other string
        // takes the ZQ path, and a null printerType throws here.
        if (printerType.equals("Zebra")) {
            PLog.d(this.getClass().getSimpleName(), "Legacy Zebra printer detected");
            this.ticketWriter = new LegacyZebraTicketWriter();
            this.printerConnector = new LegacyZebraTicketConnector();
        } else {
            PLog.d(this.getClass().getSimpleName(), "ZQ Zebra printer detected");
            this.zqPrinter = true;
            this.ticketWriter = new ZQZebraTicketWriter();
            this.printerConnector = new ZQPrinterConnector();
        }
        try {

            // The poll interval is read once here; a missing setting or key keeps the current
            // value, and any failure is logged without stopping construction.
            JSONObject operatorSettings = TicketUtils.getTicketingReceiptOperatorSetting(context);

            if(operatorSettings != null){
                connectedThreadFrequencyInSeconds  = operatorSettings.optInt("connected_thread_frequency_in_seconds_new", connectedThreadFrequencyInSeconds);
            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
        }
    }

    @Override
    public void connect() {
        this.printerConnector.connect(mAddress);
    }

    @Override
    public void resumeFromSleep() {
        // ZQ printers, as recorded in settings by connected(), get no background polling, so there
        // is nothing to resume.
        if (ApplicationSettings.getPrinterZQType(context)) {
            return;
        }


        if(mConnectedThread!= null) {
            mConnectedThread = null;
        }
            // A new thread is built on whatever connection the connector currently holds and
            // started together with the heartbeat thread.
            mConnectedThread = new ConnectedThread(printerConnector.getBluetoothConnection());
            mConnectedThread.start();
            startHeartBeatThread();
    }

    @Override
    public void goToSleep() {
        if (ApplicationSettings.getPrinterZQType(context)) {
            return;
        }

        // Heartbeats are paused before the thread is dropped. The thread is marked as no longer
        // running and interrupted, so its loop ends after the current sleep or exchange.
        pauseHeartBeat();
        if (mConnectedThread != null) {
            mConnectedThread.running.set(false);
            mConnectedThread.interrupt();
            mConnectedThread = null;
        }

    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param device The BluetoothDevice that has been connected
     */
    public synchronized void connected(BluetoothDevice device) {
        PLog.i(TAG, "Connected to the printer");
        mDevice = device;

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(printerConnector.getBluetoothConnection());

        // The ZQ check runs before BluetoothDeviceHolder is asked about the address, and the
        // answer is saved so later calls can skip polling for ZQ devices.
        ZebraZqPrinters.Companion.checkIfZqPrinter(printerConnector.getBluetoothConnection(), context, device.getAddress());

        ApplicationSettings.setPrinterZQType(context, BluetoothDeviceHolder.isPrinterZebra("", device.getAddress()));

        // The polling thread is created in every case but started only when heartbeats are enabled
        // and the device is not stored as ZQ; the same condition gates startHeartBeat(0) below.
        if(!TicketUtils.getPrinterHeartbeatDisabled(context) && !ApplicationSettings.getPrinterZQType(context)) {
            mConnectedThread.start();
        }

        // State 3: connected
        setState(STATE_CONNECTED);

        // Send the name of the connected device back to the UI Activity
        Bundle args = new Bundle();
        // Listeners get the device as "name#address", while the handler message sent below carries
        // only the name.
        args.putString("device_name", mDevice.getName() + "#" + mDevice.getAddress());
        args.putString("printer_type", "Zebra");
        printerConnectionEvent(true, null);
        printerEvent(PrinterEvent.DEVICE_CONNECTED, args);

        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        bundle.putString("printer_type", "Zebra");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        if(!TicketUtils.getPrinterHeartbeatDisabled(context) && !ApplicationSettings.getPrinterZQType(context)) {
            startHeartBeat(0);
        }
    }

    private void disconnect() {
        this.printerConnector.disconnect();
    }

    public void printTicket(Context context, PrintableTicket ticket) {
          // The work runs on the worker handler, so the call returns at once; a fresh builder is
          // made per job and any failure is only logged.
          mWorkerHandler.post(() -> {
            try {
                PLog.i(TAG, "Printing ZPLPrinter Parking Ticket");
                ZebraTicketBuilder ticketBuilder = mTicketBuilderFactory.makeTicketBuilder(context);
                String printTicket = ticketBuilder.getTicket(context, ticket);
                ticketWriter.begin();
                // getBytes() uses the platform default charset to encode the ticket.
                ticketWriter.writeFormattedText(printTicket.getBytes());
                ticketWriter.end();
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        });
    }

    public void printEventTicket(Context context) {
        mWorkerHandler.post(() -> {
            try {
                PLog.i(TAG, "Printing ZPLPrinter Event Ticket");
                ZebraTicketBuilder ticketBuilder = mTicketBuilderFactory.makeTicketBuilder(context);
                String printTicket = ticketBuilder.getEventTicket(context);
                ticketWriter.begin();
                ticketWriter.writeFormattedText(printTicket.getBytes());
                ticketWriter.end();
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        });
    }

    /**
     * Stop all threads
     */
    private synchronized void stop() {
        PLog.i(TAG, "Stopping the connection threads so the printer can disconnect");
        // Clearing read makes every ConnectedThread loop exit at its next check, even a thread no
        // longer referenced here.
        read = false;
        canRunHeartBeats = false;
        if (mConnectedThread != null) {
            mConnectedThread.running.set(false);
            mConnectedThread = null;
        }
        disconnect();
    }

    @Override
    public void pauseHeartBeat() {
        if (mConnectedThread != null) {
            mConnectedThread.canRunHeartBeats.set(false);
        }
        canRunHeartBeats = false;


        // mDevice must already be set, as connected() does, or this line throws; unless heartbeats
        // are disabled or the address is a Zebra per BluetoothDeviceHolder, 10000 is passed to
        // startHeartBeat.
        if(!TicketUtils.getPrinterHeartbeatDisabled(context) && !BluetoothDeviceHolder.isPrinterZebra("", mDevice.getAddress())) {
            startHeartBeat(10000);
        }
    }

    @Override
    protected void startHeartBeatThread() {
        // The polling thread's own flag is turned back on before the parent starts its heartbeat,
        // so both resume together.
        if (mConnectedThread != null) {
            mConnectedThread.canRunHeartBeats.set(true);
        }
        super.startHeartBeatThread();
    }

    @Override
    protected void startSlowHeartBeatThread() {
        // Same as startHeartBeatThread: the polling thread is re-enabled before the parent's slow
        // heartbeat starts.
        if (mConnectedThread != null) {
            mConnectedThread.canRunHeartBeats.set(true);
        }
        super.startSlowHeartBeatThread();
    }

    /**
     * Stop the printer connection and send a notification
     */
    @Override
    public void stopWithEvent(boolean deviceDisconnected) {
        // The disconnect event goes out before stop(), so listeners hear of it before the
        // connection is torn down.
        if (deviceDisconnected) {
            printerEvent(PrinterEvent.DEVICE_DISCONNECTED, null);
        }
        stop();
    }

    @Override
    public String getPrinterLabel(String defaultLabel) {
        // The template is passed as the first argument and the caller's default as the second, so
        // the second value is the text parsed for a serial.
        return getPrinterLabelInt("Zebra (Serial #: %SERIAL%)", defaultLabel);
    }

    /**
     * Takes the text before the first "#", then the part after its first "-": "ABC-1234#00:11"
     * gives "1234" and the label "Zebra (Serial #: 1234)". With no "-", indexing split2[1] throws
     * and the last four characters are used instead, so "XY98765#..." gives "8765"; shorter text
     * is used whole.
     */
    public String getPrinterLabelInt(String defaultLabel, String name) {
        String foundLabel = defaultLabel;
        try {
            String[] split = name.split("#");
            String printerSerial = split[0];
            try {
                String[] split2 = printerSerial.split("-");
                printerSerial = split2[1].toString();
            } catch (Exception e) {
                // ignore split exceptions, use the last four characters of the serial number
                if (printerSerial.length() >= 4) {
                    printerSerial = printerSerial.substring(printerSerial.length() - 4);
                }
            }

            foundLabel = foundLabel.replace("%SERIAL%", printerSerial);
        } catch (Exception e) {
            // ignore split exceptions, use entire name
            foundLabel = foundLabel.replace("%SERIAL%", name);
        }
        return foundLabel;
    }

    public void resetPrinter() {
    }

    @Override
    public void pingWriteCommand() {
    }

    @Override
    public void writeCommand(String to_write) {
        // Each command is framed by begin() and end() like a full ticket, and runs on the calling
        // thread rather than the worker handler.
        ticketWriter.begin();
        ticketWriter.writeFormattedText(to_write.getBytes());
        ticketWriter.end();
    }

    @Override
    public void sendAlertCommand() {
        PLog.i(TAG, "Sending the alert command to the printer");
            // begin() is called before the builder is made, so a failure there leaves the writer
            // begun without end().
            ticketWriter.begin();
            ZebraTicketBuilder ticketBuilder = mTicketBuilderFactory.makeTicketBuilder(context);
            String alertText = ticketBuilder.getAlertText();
            ticketWriter.writeFormattedText(alertText.getBytes());
            ticketWriter.end();
    }

    /**
     * A photo uses the ticket's image path and ImageUtils.IMAGE_DIMEN, while a signature uses the
     * static PrintableTicket path and height. The builder's image header is sent first, then the
     * image, then "^FS" closes the field; writeImage gets true only for the photo.
     */
    void processAndPrintImage(PrintableTicket ticket, ZebraTicketBuilder ticketBuilder, boolean isSignature) {
        String imagePath;
        String command;
        if (!isSignature) {
            int defaultDimen = ImageUtils.IMAGE_DIMEN;
            imagePath = ticket.imageFilePath;
            command = ticketBuilder.printImageASCII(defaultDimen, 0);
        } else {
            int defaultDimen = PrintableTicket.signatureHeight;
            imagePath = PrintableTicket.signatureFilePath;
            command = ticketBuilder.printImageASCII(defaultDimen, 0);
        }
        ticketWriter.writeFormattedText(command.getBytes());
        ticketWriter.writeImage(imagePath, !isSignature);
        ticketWriter.writeFormattedText("^FS".getBytes());
    }

    /**
     * Returns false without queuing anything when there is no connection or it is already open,
     * which is taken to mean another printer task is using it. Otherwise the check is queued and
     * true means only that it was scheduled.
     */
    public boolean checkPrinterStatus(final PrinterStatusListener listener) {
        if (printerConnector == null || printerConnector.getBluetoothConnection() == null) {
            return false;
        }
        if(printerConnector.getBluetoothConnection().isConnected()){
            PLog.d(TAG, "Skip battery check (Another printer task in action)");
            return false;
        }
        mWorkerHandler.post(() -> {
            try {
                checkPrinterStatusInternal(listener);
                // The one-second pause keeps the worker handler busy after the check before it
                // runs queued jobs.
                Thread.sleep(1000);
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        });
        return true;
    }

    private void checkPrinterStatusInternal(PrinterStatusListener listener) {
        try {

            // The connection is checked again because it may have changed between posting and
            // running; only the missing-connection case reports an error to the listener.
            if (printerConnector == null || printerConnector.getBluetoothConnection() == null) {
                listener.onPrinterStatusReceived(new ZPLPrinterCheckResult(
                        ZPLPrinterCheckResult.PRINTER_STATUS_CONNECTION_ERROR,
                        "Printer not connected"
                ));
                return;
            }
            if(printerConnector.getBluetoothConnection().isConnected()){
                PLog.d(TAG, "Skip battery check (Another printer task in action)");
                return;
            }
            // The connection is opened just for this exchange and closed right after the reply,
            // leaving it free for print jobs.
            printerConnector.getBluetoothConnection().open();

            String cmd = "! U1 getvar \"power.health\"\r" + "\n" + "! U1 getvar \"power.percent_full\"\r\n";
            final byte[] data = printerConnector.sendCommand(cmd.getBytes(), "ll\"");
            printerConnector.getBluetoothConnection().close();
            if (data != null) {
                PLog.d(TAG, "Response: " + new String(data) + " length: " + data.length);
                String dataResp = new String(data);
                int level = -1;
                // Expects the reply to end with the percentage and ` Full"`: for `..."85% Full"`
                // the last seven characters are cut, the text after the last quote is "85", so
                // level is 85 and, being above 10, is reported as OK.
                if (dataResp.endsWith("% Full\"")) {
                    dataResp = dataResp.substring(0, dataResp.length() - 7);
                    int index = dataResp.lastIndexOf("\"");
                    String value = dataResp.substring(index + 1);
                    level = Integer.valueOf(value);
                }
                // When the reply is null or does not parse, the listener gets no callback; an
                // unparsed reply is only logged.
                if (level != -1) {
                    if (level > LOW_BATTERY_LEVEL)
                        listener.onPrinterStatusReceived(new ZPLPrinterCheckResult(
                                ZPLPrinterCheckResult.PRINTER_STATUS_OK,
                                String.valueOf(level)
                        ));
                    else {
                        listener.onPrinterStatusReceived(new ZPLPrinterCheckResult(
                                ZPLPrinterCheckResult.PRINTER_STATUS_BATTERY_LOW,
                                String.valueOf(level)
                        ));
                    }
                } else {
                    PLog.e(TAG, new RuntimeException("Failed to parse printer battery response: " + new String(data)));
                }
            }
        } catch (ConnectionException e) {
            PLog.e(TAG, e);
            try {
                printerConnector.getBluetoothConnection().close();
            } catch (ConnectionException closeError) {
                PLog.e(TAG, closeError);
            }
            // A connection failure is reported to the listener and, if the printer was marked
            // connected, the connection is torn down and the failure handling in CommonPrinter
            // runs.
            lastPrinterResponseSuccess = false;
            listener.onPrinterStatusReceived(new ZPLPrinterCheckResult(
                    ZPLPrinterCheckResult.PRINTER_STATUS_CONNECTION_ERROR,
                    "Error while communicating to printer",
                    e
            ));
            if (getState() == STATE_CONNECTED) {
                disconnect();
                connectionFailed();
            }
        }
    }

    @Override
    public String getPrinterTypeEnum() {
        // Both the legacy and the ZQ variants report the same type string.
        return "Zebra";
    }

    /**
     * Polls the printer in the background and carries writes for the legacy writer. Two flags
     * control it: running stops the loop for good, while canRunHeartBeats only skips the status
     * request and keeps the thread alive.
     */
    class ConnectedThread extends Thread {

        AtomicBoolean canRunHeartBeats = new AtomicBoolean(true);
        AtomicBoolean running = new AtomicBoolean(true);
        private BluetoothConnection bluetoothConnection;

        ConnectedThread(BluetoothConnection connection) {
            bluetoothConnection = connection;
        }

        public void run() {
            // With the default 12 seconds the status command is sent roughly every 12 s (12 * 1000
            // ms sleep). An interrupt only cuts the sleep short; the loop then checks the flags
            // again.
            while (read && running.get() && connectedThreadFrequencyInSeconds != 0) {
                if (canRunHeartBeats.get()) {
                    try {
                        // "^XA~HS^XZ" wraps the ZPL host status request in a format start and end;
                        // a connection error ends the thread and reports the connection as lost.
                        read("^XA~HS^XZ".getBytes());
                    } catch (ConnectionException e) {
                        PLog.logException(TAG, e);
                        connectionLost();
                        break;
                    }
                }
                try {
                    Thread.sleep(connectedThreadFrequencyInSeconds * 1000);
                } catch (InterruptedException e) {
                    PLog.e(TAG, e);
                }
            }
        }

        /**
         * Clears the shared read flag for the duration of the exchange and sets it back only on
         * success, so a null pointer or connection error leaves it false and every polling loop
         * stops. The request goes through the connector's current connection, waiting up to 2000
         * ms for a reply and 1000 ms for more data, and a non-null reply sends handler message 2.
         */
        void read(byte[] writeBuffer) throws ConnectionException {
            read = false;
            try {
                byte[] buffer = null;
                if (bluetoothConnection != null) {
                    try {
                         buffer = printerConnector.getBluetoothConnection().sendAndWaitForResponse(writeBuffer, 2000, 1000, null);
                    }catch (NullPointerException e){
                        lastPrinterResponseSuccess = false;
                        read = false;
                        return;
                    }
                    lastPrinterResponseSuccess = true;
                }
                if (buffer != null) {
                    mHandler.obtainMessage(2).sendToTarget();
                }
            } catch (ConnectionException e) {
                lastPrinterResponseSuccess = false;
                throw e;
            }
            read = true;
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public void write(byte[] buffer) {
            try {
                this.bluetoothConnection.write(buffer);
                // Handler message 3 is sent whether or not the write succeeded; only
                // lastPrinterResponseSuccess shows the result.
                lastPrinterResponseSuccess = true;
            } catch (ConnectionException e) {
                lastPrinterResponseSuccess = false;
                PLog.e(TAG, e);
            }
            // Share the sent message back to the UI Activity
            mHandler.obtainMessage(3).sendToTarget();
        }

    }

    public interface PrinterStatusListener {
        void onPrinterStatusReceived(ZPLPrinterCheckResult result);
    }

    public class LegacyZebraTicketConnector extends ZebraPrinterConnector {
        @Override
        public void connect(String address) {
            mDevice = mAdapter.getRemoteDevice(address);

            BluetoothConnection connection = new BluetoothConnection(address);
            this.setBluetoothConnection(connection);
            // The connector and the writer are handed the same connection, so later writes go to
            // this device.
            ticketWriter.setBluetoothConnection(connection);

            PLog.i(TAG, "Connect to: " + (mDevice.getName() == null ? mDevice : mDevice.getName()) + " - address:" + address);
            // Setting read back to true lets polling threads run again after an earlier stop().
            read = true;
            // State 2: connecting
            ZPLPrinter.this.setState(STATE_CONNECTING);
            // Opening runs off the caller's thread; after open() the code waits up to
            // CONNECTION_RETRIES seconds for isConnected() before giving up.
            Thread mConnectThread = new Thread(new Runnable() {
                public void run() {
                    BluetoothDevice device = mAdapter.getRemoteDevice(address);
                    try {
                        connection.open();
                        PLog.i("About to call printerConnection.isConnected()");
                        PLog.i("Got here! printerConnection.isConnected() = " + connection.isConnected());
                        int connectionRetry = 0;
                        while (!connection.isConnected() && connectionRetry < CONNECTION_RETRIES) {
                            try {
                                PLog.i("Waiting 1 second for zebra to connect. connectionretry = " + connectionRetry + " and printerConnection.isConnected() = " + connection.isConnected());
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                PLog.logException(TAG, e);
                            }
                            connectionRetry++;
                        }
                        if (connection.isConnected()) {
                            connected(device);
                            // The connection is closed once connected() has run, so it is open
                            // only for each later exchange.
                            connection.close();
                        } else {
                            LegacyZebraTicketConnector.this.disconnect();
                            ZPLPrinter.this.connectionFailed();
                        }
                    } catch (NullPointerException e) {
                        PLog.logException(TAG, e);
                        LegacyZebraTicketConnector.this.setBluetoothConnection(null);
                        ZPLPrinter.this.setState(STATE_NONE);
                    } catch (ConnectionException e) {
                        PLog.logException(TAG, e);
                        LegacyZebraTicketConnector.this.disconnect();
                        ZPLPrinter.this.connectionFailed();
                    }
                }
            }, "ZPLPrinter->connect");
            mConnectThread.start();
        }

        @Override
        public void disconnect() {
            PLog.i(TAG, "Disconnecting from the printer");
            // Closing runs on its own thread, which waits up to CONNECTION_RETRIES half-second
            // steps for the link to drop. The finally block always clears the connection and sets
            // STATE_NONE, even if close() throws.
            Thread mDisconnectThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (LegacyZebraTicketConnector.this.getBluetoothConnection() != null) {
                            PLog.i(TAG, "Calling printerConnection.close()");
                            LegacyZebraTicketConnector.this.getBluetoothConnection().close();

                            int disconnectionRetry = 0;
                            while (LegacyZebraTicketConnector.this.getBluetoothConnection() != null && LegacyZebraTicketConnector.this.getBluetoothConnection().isConnected() && disconnectionRetry < CONNECTION_RETRIES) {
                                PLog.i(TAG, "Disconnecting printer from inside thread");
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    PLog.e(TAG, e);
                                }
                                disconnectionRetry++;
                            }
                        } else {
                            PLog.i(TAG, "printerConnection is null");
                        }

                        if (LegacyZebraTicketConnector.this.getBluetoothConnection() != null && !LegacyZebraTicketConnector.this.getBluetoothConnection().isConnected()) {
                            PLog.i(TAG, "Not connected to the printer");
                        }
                    } catch (ConnectionException e) {
                        PLog.logException(TAG, e);
                    } finally {
                        LegacyZebraTicketConnector.this.setBluetoothConnection(null);
                        ZPLPrinter.this.setState(STATE_NONE);
                    }
                }
            }, "ZPLPrinter->disconnect");
            mDisconnectThread.start();
        }
    }

    public class LegacyZebraTicketWriter extends ZebraTicketWriter {
        @Override
        public void writeFormattedText(byte[] writeBuffer) {
            // Synchronize a copy of the ConnectedThread
            ConnectedThread r;
            synchronized (this) {
                // Writes are dropped unless the printer is in STATE_CONNECTED. When no polling
                // thread exists one is created and started, which also begins status polling; the
                // lock is on this writer object.
                if (mState != STATE_CONNECTED)
                    return;
                if (mConnectedThread == null) {
                    mConnectedThread = new ConnectedThread(getBluetoothConnection());
                    mConnectedThread.start();
                }
                r = mConnectedThread;
            }
            // Perform the write unsynchronized
            try {
                // The write uses the connection the thread captured when it was created, not
                // necessarily the writer's current one.
                r.write(writeBuffer);
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        }
    }


    /**
     * Connects synchronously on the caller's thread, with no polling thread; disconnecting only
     * resets the state and does not close the connection.
     */
    public class ZQPrinterConnector extends ZebraPrinterConnector {
        @Override
        public void connect(String address) {
            PLog.d(this.getClass().getSimpleName(), "ZQ Printer -> Connect");
            BluetoothDevice device = mAdapter.getRemoteDevice(address);
            BluetoothConnection connection = new BluetoothConnection(address);
            this.setBluetoothConnection(connection);
            ticketWriter.setBluetoothConnection(connection);

            try {
                // Opening and closing at once only proves the printer is reachable; any exception
                // sets STATE_NONE and reports the failure.
                getBluetoothConnection().open();
                getBluetoothConnection().close();

                connected(device);
            } catch (Exception e) {
                ZPLPrinter.this.setState(STATE_NONE);
                ZPLPrinter.this.connectionFailed();
                PLog.e(TAG, "Unable to connect to ZQ printer", e);

            }

        }

        @Override
        public void disconnect() {
            PLog.d(this.getClass().getSimpleName(), "ZQ Printer -> Disconnect");
            ZPLPrinter.this.setState(STATE_NONE);
        }
    }

    /**
     * Writes straight to the connection with no state check and no polling thread; a missing
     * connection raises an exception that is caught here, so it is only logged and the caller sees
     * nothing.
     */
    public class ZQZebraTicketWriter extends ZebraTicketWriter {
        @Override
        public void writeFormattedText(byte[] writeBuffer) {
            try {
                PLog.d(this.getClass().getSimpleName(), "ZQ Printer -> writeFormattedText");


                BluetoothConnection connection = getBluetoothConnection();
                if (connection == null) {
                    throw new IllegalStateException("Bluetooth Connection cannot be null");
                }
                connection.write(writeBuffer);
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        }
    }
}

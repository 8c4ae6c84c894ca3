/*
 * Drives a Bluetooth serial printer and formats text and images for it. connect() starts a
 * ConnectThread that probes socket types, reconnects with the first one that worked and hands the
 * socket to connected(). connected() starts a ConnectedThread that owns the streams, and posts the
 * connection details to the handler. Every output path ends in write(byte[]), which drops data
 * unless the state is connected and otherwise writes on the caller's thread through the
 * ConnectedThread's output stream. Command helpers turn space-separated hex strings into bytes,
 * and text helpers treat fontSize times paperSize as the characters per line; stop() closes both
 * threads and resets the state.
 */
package com.veldavik.opsmobile.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.veldavik.opsmobile.core.utils.PLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.UUID;

public class BluetoothPrinter extends CommonPrinter {

    public static final String TAG = "BluetoothPrinter";

    /**
     * Template for getPrinterLabel: it is split on spaces and its %SERIAL% token is replaced by
     * the serial taken from the Bluetooth name.
     */
    public static final String PRINTER_LABEL = "Printek (Serial #: %SERIAL%)";

    /**
     * Same template shape, chosen instead of PRINTER_LABEL when isGeneric is true.
     */
    public static final String GENERIC_PRINTER_LABEL = "Printer (Serial #: %SERIAL%)";

    private ConnectThread mConnectThread;

    private ConnectedThread mConnectedThread;

    private boolean isGeneric = false;

    /*
        Boolean used to differentiate between the generic
        printer and the Printek printer.
    */     

    private static final UUID MY_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Starts as a branded printer; the two-argument constructor is needed to get the generic
     * label.
     */
    public BluetoothPrinter(Handler handler){
        super(handler);
        //Let's set our printer type.
        this.PrinterTypeName = "Bluetooth Printer";
    }

    public BluetoothPrinter(Handler handler, boolean isGeneric) {
        this(handler);
        // isGeneric is only read by getPrinterLabel; connection messages still report the type as
        // Printek.
        this.isGeneric = isGeneric;
    }

    @Override
    public synchronized void connect() {
        // The device is looked up again from mAddress on every call, so mAddress must hold a valid
        // address before connect() runs.
        this.mDevice = this.mAdapter.getRemoteDevice(mAddress);
        // getName() can return null, in which case the device object itself is logged.
        PLog.i(TAG,"Connect to: "
                +(this.mDevice.getName() == null ? this.mDevice : this.mDevice.getName())
                +" - address:"+this.mAddress);
        // A pending attempt is only cancelled while the state says connecting, so two
        // ConnectThreads do not race for the same device.
        if (mState == STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }

        // Any live session is closed first, releasing its socket and streams before a new one is
        // opened.
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // The ConnectThread constructor declares reflection exceptions, so they are caught and
        // logged here; if one is thrown no thread starts and the state is not set to connecting.
        try {
            mConnectThread = new ConnectThread(mDevice);
            mConnectThread.start();
            setState(STATE_CONNECTING);
        }catch(SecurityException se){
            PLog.logException(TAG,se);
        }catch(IllegalArgumentException iae){
            PLog.logException(TAG,iae);
        }catch(NoSuchMethodException nsme){
            PLog.logException(TAG,nsme);
        }catch(IllegalAccessException iae){
            PLog.logException(TAG,iae);
        }catch(InvocationTargetException ite){
            PLog.logException(TAG,ite);
        }
    }

    @Override
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device) {
        PLog.i(TAG,"Connected to the printer!");

        this.mDevice = device;

        // Cancelling a connect attempt that is still registered closes its socket.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // The state is set before the thread starts, so write() accepts data from this point on.
        setState(STATE_CONNECTED);
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // Message code 4 carries the device name and a fixed printer type of Printek, whatever
        // isGeneric is.
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        bundle.putString("printer_type", "Printek");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // Heartbeats start only once a session exists; stop() turns them off through
        // canRunHeartBeats.
        this.startHeartBeat(0);
    }

    public synchronized void stop() {
        PLog.i(TAG,"Stopping all connected threads");
        // Heartbeats are disabled first so none fire against threads that are being torn down.
        this.canRunHeartBeats = false;

        if (mConnectedThread != null) {
            // The reader is flagged to stop before any socket is closed, so the read error that
            // closing causes is not reported as a lost connection.
            mConnectedThread.shutdown();
        }

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        setState(STATE_NONE);
    }

    @Override
    public void stopWithEvent(boolean sishouldFireEvent) {
        // The event fires before stop(), while the threads and state still describe the old
        // connection.
        if(sishouldFireEvent == true){
            printerEvent(PrinterEvent.DEVICE_DISCONNECTED, null);
        }
        this.stop();
    }

    @Override 
    public void pingWriteCommand(){
        // Sends a one-byte command; ConnectedThread.write records whether it reached the socket in
        // lastPrinterResponseSuccess.
        this.writeCommand("16");
    }

    @Override 
    public String getPrinterLabel(String bluetoothLabel){
        // For "Printek-12345#AB" the part before # is "Printek-12345", the part after the first
        // dash is the serial 12345, and the result is "Printek (Serial #: 12345)". A name with no
        // dash makes labelParts[1] throw, and the text before # is returned unchanged.
        String printerName;
        String[] labelParts;
        labelParts = bluetoothLabel.split("#");
        printerName = labelParts[0];

        try //Sometimes this string isn't in this format. 
        {
            labelParts = printerName.split("-");
            String printerSerial = labelParts[1];
            String[] printerNameParts;
            //If the generic boolean is true we use the generic printer name, 
            //otherwise, we show the Printek branding with the serial number. 
            printerNameParts = isGeneric ?
                GENERIC_PRINTER_LABEL.split(" "):
                PRINTER_LABEL.split(" ");

            // Each part is appended after a space and the leading space is trimmed at the end,
            // restoring the template's single spacing.
            printerName = "";
            //Let's construct the printer's label. 
            for (String printerNamePart: printerNameParts){
                if (printerNamePart.indexOf("%SERIAL%") != -1){
                    printerNamePart = printerNamePart.replace("%SERIAL%", printerSerial);
                }
                printerName += " " + printerNamePart;
            }
            printerName = printerName.trim();
        }
        catch(ArrayIndexOutOfBoundsException e){}
        return printerName;
    }

    @Override 
    public void sendAlertCommand(){
        // Sends a single command byte, the same way pingWriteCommand does.
        this.writeCommand("07");
    }

    public void write(String out) {
        // getBytes() uses the platform default charset.
        write(out.getBytes());
    }

    public void writeWrap(String unwrapped){
        String out = "";
        int length = (int) (unwrapped.length());
        // Characters per line; with a threshold of 10, "hello world again" is cut at the last
        // space in the first 10 characters, giving "hello", then "world", then "again".
        int threshold = (int)(fontSize * paperSize);
        if (length > threshold){
            int endIndex;
            String substring;
            int splitIndex = threshold;
            while(unwrapped.length() > splitIndex){
                substring = unwrapped.substring(0, splitIndex);
                endIndex = substring.lastIndexOf(" ");
                // With no space in the window the text is cut hard at the threshold, so
                // "abcdefghijkl" at 10 becomes "abcdefghij" and "kl".
                endIndex = endIndex == -1 ? splitIndex : endIndex;
                substring = unwrapped.substring(0, endIndex);
                out += substring+"\n";
                // A break drops the space it is on; a cut inside a word drops nothing.
                unwrapped = unwrapped.substring(endIndex == splitIndex ? endIndex : endIndex+1);
            }
            // The last piece goes out without a trailing newline, and the whole wrapped text is
            // sent in one write.
            out += unwrapped;
            write(out);
        }
        else{
            write(unwrapped);
        }
    }


    public void writecenter(String msg) {
        String msgWithMargin = this.leftMarginSpacing+msg;
        int length = (int) (msgWithMargin.length());
        int fontSizesPerLine = (int)(fontSize * paperSize);
        String leftPadding = "";
        // The margin counts toward the length; with 32 characters per line and a 10-character
        // message, (32 - 10) / 2 = 11 spaces are added. Text as wide as the line or wider gets no
        // padding.
        if (fontSizesPerLine > length) {
            int centerSpaces = (fontSizesPerLine - length) / 2;
            for (int i = 0; i < centerSpaces; i++) {
                leftPadding += " ";
            }
        }
        write((leftPadding + msgWithMargin).getBytes());
    }

    @Override
    public void writeCommand(String command) {
        // Spaces are stripped so commands can be written as space-separated hex pairs.
        command = removeSpaces(command);
        write(hex2Byte(command));
    }

    /**
     * Each font method sends its command bytes, clears the left margin and sets fontSize, which
     * wrapping and centering multiply by paperSize; larger fonts use a smaller value, so fewer
     * characters fit on a line.
     */
    public float setFontRegular() {
        byte[] command = {0x1B, 0x4B, 0x03};
        write(command);
        leftMarginSpacing = "";
        fontSize = 12;
        return fontSize;
    }

    public float setFontMedium() {
        byte[] command = {0x1B, 0x4B, 0x01};
        write(command);
        leftMarginSpacing = "";
        fontSize = 10;
        return fontSize;
    }

    public float setFontLarge() {
        byte[] command = {0x1B, 0x4B, 0x00};
        write(command);
        leftMarginSpacing = "";
        fontSize = 5;
        return fontSize;
    }

    /**
     * Each mode helper ends the current line with CRLF before its command bytes, so the command is
     * sent at the start of a new line.
     */
    public void doubleHighOn() {
        String str = "1C";
        str = removeSpaces(str);
        byte[] command = hex2Byte(str);
        write("\r\n");
        write(command);
    }

    public void doubleHighOff() {
        String str = "1D";
        str = removeSpaces(str);
        byte[] command = hex2Byte(str);
        write("\r\n");
        write(command);
    }

    public void doubleHighWideOn() {
        String str = "12 44";
        str = removeSpaces(str);
        byte[] command = hex2Byte(str);
        write("\r\n");
        write(command);
    }

    public void doubleHighWideOff() {
        // The trailing space is dropped by removeSpaces, leaving the two bytes 0x12 and 0x64.
        String str = "12 64 ";
        str = removeSpaces(str);
        byte[] commands = hex2Byte(str);
        write("\r\n");
        write(commands);
    }

    public void setEmphasizedModeOn() {
        String str = "1B 55 31";
        str = removeSpaces(str);
        byte[] command = hex2Byte(str);
        write("\r\n");
        write(command);
    }

    public void setEmphasizedModeOff() {
        String str = "1B 55 30";
        str = removeSpaces(str);
        byte[] command = hex2Byte(str);
        write("\r\n");
        write(command);
    }

    public void setMargins() {
        String str = "1B 48 01 01";
        str = removeSpaces(str);
        byte[] command = hex2Byte(str);
        write("\r\n");
        write(command);
    }

    public void verticalSpace() {
        String str = "1B 4A 28";
        str = removeSpaces(str);
        byte[] command = hex2Byte(str);
        write("\r\n");
        write(command);
    }

    public void drawHorizontalLine() {
        //Don't need to create buffer here since it's only used in the write method.
        write(hex2Byte(this.removeSpaces("1B 76 01 48 B9 FF")));
        write("\r\n");
    }

    public void drawHorizontalLineThick() {
        String hl = "1B 76 36 48";
        //First we make a string with 54 B9FF pairs to send to the printer with a height of 54 (0x36).
        for (int i = 0; i < 54; i++) {
            hl += "B9FF";
        }
        // The four header bytes plus 54 two-byte pairs make 112 bytes sent in one write.
        write(hex2Byte(this.removeSpaces(hl)));
        write("\r\n");
    }

    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            // The state and thread are read under the lock, but the write happens outside it, so a
            // slow socket write does not block connect(), connected() or stop(); data sent while
            // not connected is silently dropped.
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    public byte[] hex2Byte(String str) {
        // Two hex characters make one byte, so "1B4B" gives {0x1B, 0x4B}; a trailing odd character
        // is ignored and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public String removeSpaces(String str) {
        // Splits on spaces and joins the tokens, so "12 64 " becomes "1264".
        StringTokenizer st = new StringTokenizer(str, " ", false);
        String t = "";
        while (st.hasMoreElements()) t += st.nextElement();
        return t;
    }

    public void writeBitmap(byte[] outBuffer, String initPrinterCommand, 
        int maxBytesInRow){

        byte[] initBuf = hex2Byte(this.removeSpaces(initPrinterCommand));

        // Dividing by 8 treats maxBytesInRow as dots per row: 384 gives 48 bytes per row, and a
        // 4800-byte image has 100 rows and grows to 4800 + 100 * 4 = 5200 bytes.
        int bytesInRow = maxBytesInRow / 8;
        int length = outBuffer.length + (outBuffer.length / bytesInRow) * 4; 
        PLog.i(TAG, "Writing Bitmap - OutBuffer Length: " + outBuffer.length 
            + " Length: " + length + " Bytes in a row: " + bytesInRow);

        byte[] bigOutBuffer = new byte[length];
        int position = 0;

        // Each row is prefixed by the first four bytes of the init command, so initBuf must hold
        // at least four bytes; the loop stops once fewer than 4 + bytesInRow bytes remain.
        for (int i = 0; i <= (bigOutBuffer.length - (4 + bytesInRow));) {
          System.arraycopy(initBuf, 0, bigOutBuffer, i, 4);
          i += 4;

          System.arraycopy(outBuffer, position, bigOutBuffer, i, bytesInRow);

          i += bytesInRow;
          position += bytesInRow;
        }

        PLog.i(TAG, "Sending image byte array for printing");
        write(bigOutBuffer);
        PLog.i(TAG, "Image data has been sent for printing");
    }

    /**
     * Finds a socket type that works for the device, connects it on this thread and hands it to
     * connected(); cancel() closing the socket makes a blocking connect() return with an error.
     */
    private class ConnectThread extends Thread {

        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        /**
         * Only stores the device; sockets are created later on this thread.
         */
        public ConnectThread(BluetoothDevice device) throws SecurityException, 
            NoSuchMethodException,IllegalArgumentException,IllegalAccessException,
        InvocationTargetException {
            mmDevice = device;
        }

        private void connectAndTest(){
            PLog.i(TAG, "Trying to connect to the printer and test the connection");
            //Runbo devices (W63, V55) get a secure RFCOMM socket without a connection test.  
            if (Build.MODEL.equals("W63") || Build.MODEL.equals("V55")){
                PLog.i(TAG, "Performing a special connection since this is a Runbo device");
                try {
                    mmSocket = 
                    mmDevice.createRfcommSocketToServiceRecord(BluetoothPrinter.MY_UUID);
                } 
                catch (IOException e) { 
                    PLog.logException(TAG,e); 
                }
            }
            else{ 
                // Outside those models each BluetoothConnections value is tried in declaration
                // order and the first that connects is kept; if none does, the field is set to
                // null and run() reports failure.
                for (BluetoothConnections bluetoothMethod: BluetoothConnections.values())
                {
                    // This local variable shadows the field, which is only assigned once a socket
                    // has worked.
                    BluetoothSocket mmSocket = connectFromType(bluetoothMethod);
                    if (mmSocket != null) {
                        this.mmSocket = mmSocket;
                        return;
                    }
                }
                this.mmSocket = null;
            }
        }

        /**
         * Probes a socket type by connecting and closing it, then returns a new, unconnected
         * socket of the same type for run() to connect again; any failure closes the probe and
         * returns null.
         */
        private BluetoothSocket connectFromType(BluetoothConnections method) {
            PLog.i(TAG, "Bluetooth socket create and connect attempt - method " + method);
            BluetoothSocket mmSocket = null;
            boolean connect = false;
            try {
                if( (mmSocket = getSocketFromType(method)) != null) {
                    // Discovery is cancelled before each connect because an active scan slows
                    // Bluetooth connections.
                    mAdapter.cancelDiscovery();
                    mmSocket.connect();
                    mmSocket.close();
                    PLog.i(TAG, "Bluetooth socket create and connect success");
                    connect = true;
                }
            }
            catch(Exception e) {
                PLog.logException(TAG,e);
                if (mmSocket != null) {
                    try {
                        mmSocket.close();
                    }
                    catch (IOException e2) {
                        PLog.logException(TAG,e2);
                    }
                }
            }

            return connect ? getSocketFromType(method) : null;
        }

        /**
         * Builds an unconnected socket for the given type; the reflection path calls the device's
         * createRfcommSocket with channel 1. Failures are logged and give null, as does any other
         * enum value.
         */
        private BluetoothSocket getSocketFromType(BluetoothConnections method) {
            PLog.i(TAG, "Bluetooth get socket from type attempt - method " + method);
            BluetoothSocket mmSocket = null;
            Method m;
            try {
                if(method == BluetoothConnections.CONNECT_INSECURE) {
                    mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(
                            BluetoothPrinter.MY_UUID);
                }
                else if (method == BluetoothConnections.CONNECT_SECURE) {
                    mmSocket = mmDevice.createRfcommSocketToServiceRecord(
                            BluetoothPrinter.MY_UUID);
                }
                else if (method == BluetoothConnections.CONNECT_SECURE_REFLECTION) {
                    m = mmDevice.getClass().getMethod(
                            "createRfcommSocket", new Class[] {int.class});
                    mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                }
            }
            catch(Exception e) {
                PLog.logException(TAG,e);
            }
            return mmSocket;
        }

        @Override
        public void run() {
            PLog.i(TAG, "Begin ConnectThread->run()");
            connectAndTest();
            setName("ConnectThread");
            //First we'll make sure that if no socket is connected then we'll display that 
            //there was a connection failure and just end the connect thread.
            if (mmSocket == null){
                connectionFailed();
                return;
            }
            // Cancel discovery before connecting.
            mAdapter.cancelDiscovery();

            // We'll attempt to connect to the device through the socket.
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception.
                mmSocket.connect();
            } 
            catch (IOException e){
                PLog.e(TAG,"Unable to connect() socket in ConnectThread->run()");
                PLog.logException(TAG,e);
                // The failure is reported before the socket is closed, and the return keeps
                // connected() from running with a dead socket.
                connectionFailed();
                try 
                { 
                    //Close the socket. 
                    mmSocket.close(); 
                }
                catch (IOException e2) { 
                    PLog.e(TAG,"Unable to close() socket during connection failure");
                    PLog.logException(TAG,e2);
                }
                return;
            }

            // Reset the ConnectThread since we connected.
            synchronized (BluetoothPrinter.this) { 
                // The reference is cleared under the printer's lock before connected() runs, so
                // connected() does not cancel this thread and close the socket it is receiving.
                mConnectThread = null;
            }

            // Start the connected thread.
            BluetoothPrinter.this.connected(mmSocket, mmDevice);

            // Listeners hear of the connection once the state is connected (3).
            Bundle b = new Bundle();
            // Unlike handler message 4, this joins name and address with #, the separator
            // getPrinterLabel splits on.
            b.putString("device_name", 
                mDevice.getName()+"#"+mDevice.getAddress());
            b.putString("printer_type", "Printek");

            BluetoothPrinter.this.printerConnectionEvent(true, null);

            printerEvent(PrinterEvent.DEVICE_CONNECTED, b);
        }

        // Closes the socket.
        public void cancel() {
            try {
                if(mmSocket != null) {
                    mmSocket.close();
                }
            } 
            catch (IOException e) { 
                PLog.logException(TAG,e); 
            }
        }
    }

    /**
     * Owns an open socket: its thread reads newline-terminated lines and posts each as handler
     * message 2, while write() is called from other threads and posts each sent buffer as message
     * 3.
     */
    private class ConnectedThread extends Thread {

        private final BluetoothSocket mmSocket;

        private final InputStream mmInStream;

        private final OutputStream mmOutStream;

        /**
         * Volatile because shutdown() and cancel() set it on other threads while run() reads it in
         * its loop.
         */
        private volatile boolean stop = false;

        private boolean hasReadAnything = false;

        public ConnectedThread(BluetoothSocket socket) {
            PLog.i(TAG,"Creating ConnectedThread");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Let's retrieve Input and Output streams 
            //so the data can be transmitted via the socket.
            try {
                // If either call fails the error is logged and that stream stays null.
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } 
            catch (IOException e) { 
                PLog.logException(TAG,e); 
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Flags the read loop to end; the input stream is closed here only when hasReadAnything is
         * true, while cancel() closes socket and streams.
         */
        public void shutdown() {
            stop = true;
            if (!hasReadAnything) {
                // Only close the input stream once something has been read.
                return;
            }
            if (mmInStream != null) {
                try {
                    mmInStream.close();
                }
                catch (IOException e) {
                    PLog.logException(TAG,e);
                }
            }

        }

        public void run() {
            PLog.i(TAG,"Beginning the run() of ConnectedThread");
            // Reads with the platform default charset; readLine blocks until a line ends, the
            // stream ends or the socket closes.
            BufferedReader reader = new BufferedReader(new InputStreamReader(mmInStream));
            String data;
            while(stop == false) {
                try {
                    data = reader.readLine();
                    if(data != null) {
                        // Message 2 carries the line length as arg1 and its bytes as obj; a null
                        // line, at end of stream, posts nothing.
                        mHandler.obtainMessage(2, data.length(), 
                            -1, data.getBytes()).sendToTarget();
                    }
                }
                catch(IOException ioe) {
                    PLog.logException(TAG,ioe);
                    // After a stop request the closing socket's error is expected, so only an
                    // unexpected error is reported as a lost connection; either way the loop ends.
                    if (!stop) {
                        connectionLost();
                    }
                    break;
                }
            }
        }

        /**
         * Runs on the caller's thread; the outcome is kept in lastPrinterResponseSuccess, and only
         * buffers that were written are echoed as message 3.
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
                lastPrinterResponseSuccess = true;
            } 
            catch (IOException e) {
                PLog.logException(TAG,e);
                lastPrinterResponseSuccess = false;
            }
        }

        public void cancel() {
            // stop is set before closing so run() treats the resulting read error as expected; if
            // closing the socket throws, the streams are left open.
            stop = true;
            try {
                mmSocket.close();
                mmInStream.close();
                mmOutStream.close();
            } 
            catch (IOException e) { 
                PLog.logException(TAG,e); 
            }
        }

    }
    @Override
    public String getPrinterTypeEnum() {
        return "Printek";
    }
}

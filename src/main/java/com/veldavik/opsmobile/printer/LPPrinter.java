/*
 * Drives a Bluetooth line printer through the datamaxoneil connection and document classes and
 * lays out parking tickets and event receipts for it. connect opens a client connection on a
 * background thread and, once it is open, calls connected, which starts a keep-alive worker, sets
 * the connected state, reports the device to the event callbacks and the handler, and starts
 * heartbeats. The print methods draw a ticket with LPCode calls, then writeBitmapToPrinter adds
 * LPCode.bmp to the shared static document and sends its bytes through write, which does nothing
 * unless the state is connected. stop clears the read and heartbeat flags, drops the worker and
 * calls disconnect, which closes the captured connection on its own thread.
 */
package com.veldavik.opsmobile.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.veldavik.opsmobile.core.common.EventTicket;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;

import datamaxoneil.connection.ConnectionBase;
import datamaxoneil.connection.Connection_Bluetooth;
import datamaxoneil.printer.DocumentLP;
import datamaxoneil.printer.ParametersLP;
import datamaxoneil.printer.configuration.ez.FontData;
import datamaxoneil.printer.configuration.ez.FontList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Printer for the line-printer model, built on the CommonPrinter state, handler, heartbeat and
 * event machinery it inherits.
 */
public class LPPrinter extends CommonPrinter {
    
    public static final String TAG = "LPPrinter";
    public static final String PRINTER_LABEL = "Datamax (Serial #: %SERIAL%)";
    
    /**
     * Upper bound on polls of the connection: connect waits one second per try, so up to about ten
     * seconds for an open, and disconnect waits half a second per try, so up to about five seconds
     * for a close.
     */
    public static final int CONNECTION_RETRIES = 10;
    
    /**
     * Static, so every instance writes into one document: writeBitmapToPrinter appends to it and
     * resetPrinter empties it.
     */
    public static DocumentLP doc = new DocumentLP("$");
    public static ParametersLP paramsLP = new ParametersLP();
    /**
     * Static count shared by all instances; printTicket subtracts it from receiptLength to size
     * the trailing padding, and resetPrinter sets it back to zero.
     */
    public static int row;
    
    /**
     * Volatile so the worker's loop test sees at once when connected or stop replaces or clears it
     * from another thread.
     */
    private volatile ConnectedThread mConnectedThread;    
    public LPPrinter printer;
    public ConnectionBase printerConnection;
    
    /**
     * Cleared by stop to end the worker loop; connect sets it back to true before a new worker can
     * start.
     */
    protected boolean read = true;
    
    public LPPrinter(Handler handler) {
        super(handler);
        
        PrinterTypeName = "LP Printer OC3";
    }
    
    @Override
    public void connect() {
        
        // Copied into a final local so the anonymous connect thread reads the address as it was
        // when connect was called.
        final String address = mAddress;
        mDevice = mAdapter.getRemoteDevice(address);
        
        // Falls back to the device's toString when Bluetooth reports no name, so the log line
        // always has something to show.
        String name = mDevice.getName() == null ? mDevice.toString() : mDevice.getName();
        PLog.i(TAG, "Connect to: " + name + " - address:" + address);

        read = true;
        // The state is set before the thread starts, so it already reads connecting while the open
        // is still in progress.
        setState(STATE_CONNECTING);

        Thread connectThread = new Thread(new Runnable() {
            public void run() {
                BluetoothDevice mmDevice = mAdapter.getRemoteDevice(address);
                try {
                    printerConnection = Connection_Bluetooth.createClient(address);
                    
                    // Wait for the connection to open
                    printerConnection.open();
                    // If open returns before the link is up, this loop sleeps one second per try
                    // for up to CONNECTION_RETRIES tries; an interrupted sleep is logged and still
                    // counts as a try.
                    int connectionTry = 0;
                    while (!printerConnection.getIsOpen() && connectionTry < CONNECTION_RETRIES) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            PLog.e(TAG, e);
                        }
                        connectionTry++;
                    }
                    
                    // Example: if the link opens on the third poll, connected runs after about
                    // three seconds; if it never opens, the tenth try ends the loop and the
                    // failure path runs.
                    if (printerConnection.getIsOpen()) {
                        connected(mmDevice);
                    } else {
                        // disconnect runs before connectionFailed, so a half-open connection is
                        // handed off for closing before the failure is reported.
                        disconnect();
                        connectionFailed();
                    }
                } catch (Exception e) {
                    PLog.logException(TAG, e);
                    disconnect();
                    connectionFailed();
                }            
            }
        }, "DPLPrinter->connect");

        connectThread.start();
    }

    /**
     * Synchronized on the same lock that write uses to read the state and worker, so write never
     * sees the connected state paired with an old or null worker.
     */
    public synchronized void connected(BluetoothDevice device) {
        PLog.i(TAG, "Connected to the printer");
        mDevice = device;
        
        // Dropping the reference lets an earlier thread leave its loop once it sees it is no
        // longer the current worker.
        if (mConnectedThread != null)
            mConnectedThread = null;

        // Need to see what fonts are available.
        PLog.i(TAG, "Setting the fontString to " + getAvailableFont());

        // The new worker keeps running only while it is the current mConnectedThread and read
        // stays true.
        mConnectedThread = new ConnectedThread();
        mConnectedThread.start();

        setState(STATE_CONNECTED);

        // Report the connected device
        Bundle bundle = new Bundle();
        // The name and address are joined with "#", the separator getPrinterLabel splits on.
        bundle.putString("device_name", mDevice.getName() + "#" + mDevice.getAddress());
        bundle.putString("printer_type", "Datamax OC3");
        printerConnectionEvent(true, null);
        printerEvent(PrinterEvent.DEVICE_CONNECTED, bundle);

        // Send the name of the connected device to the handler
        Message msgToMain = mHandler.obtainMessage(4);
        Bundle bundleToMain = new Bundle();
        bundleToMain.putString("device_name", device.getName());
        bundleToMain.putString("printer_type", "Datamax OC3");
        msgToMain.setData(bundleToMain);
        mHandler.sendMessage(msgToMain);

        // Heartbeats start only after the connection, state and events are all in place.
        startHeartBeat(0);
        
    }

    /**
     * Returns at once; the close and the wait for it happen on a separate thread.
     */
    public void disconnect() {
        PLog.i(TAG, "Disconnecting from the printer");
        // Captured so that this call always closes the connection that was current when disconnect
        // was called, even if connect assigns a new one meanwhile.
        final ConnectionBase connection = printerConnection;
        Thread disconnectThread = new Thread(new Runnable() {
            public void run() {
                // The finally block nulls printerConnection and sets state 0, even when close
                // throws, unless a newer connection has replaced the one being closed.
                try {
                    //Disconnect the printer
                    if (connection != null) {
                        connection.close();
                        
                        // Example: a connection that reports closed only after two polls ends the
                        // loop at checkCount 2, about one second in.
                        int checkCount = 0;
                        // Polls the connection captured when disconnect was called, not the
                        // shared field that other threads also set.
                        while (connection.getIsOpen() && checkCount < CONNECTION_RETRIES) {
                            PLog.i(TAG, "Disconnecting from the printer inside thread");
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                PLog.e(TAG, e);
                            }
                            checkCount++;
                        }
                    }
                    if (connection != null && !connection.getIsOpen()) {
                        PLog.i(TAG, "Not connected to the printer");
                    }
                } catch (Exception e) {
                    PLog.logException(TAG, e);
                } finally {
                    //Set it to null to avoid being in an unvalid state.
                    if (printerConnection == connection) {
                        printerConnection = null;
                        setState(STATE_NONE);
                    }
                }
            }
        }, "DPLPrinter->disconnect");
        disconnectThread.start();
    }

    /**
     * The flags are cleared before the worker reference is dropped and disconnect is called, so
     * neither the worker loop nor the heartbeats carry on once the close begins.
     */
    private synchronized void stop() {
        PLog.i(TAG, "Stopping the connection threads so the printer can disconnect");
       
        read = false;        
        // Inherited flag that lets the heartbeat logic stop sending pings.
        canRunHeartBeats = false;

        if (mConnectedThread != null) {
            mConnectedThread = null;
        }
        
        disconnect();
    }

    @Override
    public void stopWithEvent(boolean sendEvent) {
        // The disconnected event is sent before stop runs, so listeners hear of it before the
        // connection is closed.
        if (sendEvent) {
            printerEvent(PrinterEvent.DEVICE_DISCONNECTED, null);
        }
        
        stop();
    }

    /**
     * The serial is the text after the first "-" in the part before "#". Example: "PRN-1234#AA:BB"
     * gives "Datamax (Serial #: 1234)". If there is no "-", index 1 is out of range and the catch
     * keeps the last four characters, so "PRINTER5678" gives "5678"; a name shorter than four
     * characters is kept whole.
     */
    @Override
    public String getPrinterLabel(String deviceName) {
        String serial = "";
        
        try {
            serial = deviceName.split("#")[0];
        } catch (Exception e) {
            return PRINTER_LABEL.replace("%SERIAL%", deviceName);
        }
        
        try {
            serial = serial
                .split("-")[1];
        } catch (Exception e1) {
            if (serial.length() >= 4) {
                // Use the last four characters as the serial
                serial = serial.substring(serial.length() - 4);
            }
        }
        
        return PRINTER_LABEL.replace("%SERIAL%", serial);
    }

    
    /**
    * Returns the font to print with: MF204 if the printer has it installed, otherwise the
    * first installed MF font, otherwise the first installed font, otherwise MF204.
    */
   public String getAvailableFont() {
       
       // Used only when the printer reports no fonts at all or the lookup fails before any font
       // name is read.
       String font = "MF204";
       String fontList = "";

       /**
        * Getting the list of available fonts from the printer.
        */
       try {
           FontList fl = new FontList();
           // Get the list of fonts from the printer.
           fl.update(printerConnection, 5000);

           if ( fl.getFonts_IsPresent() ) {
               
               List<FontData> l = fl.getFonts();
               
               for ( FontData fv : l ) {
                   
                   if ( fv.getFiveCharacterName_IsPresent() ) {
                       
                       if ( fv.getFiveCharacterName() != null ) {
                           
                           // The first five characters of the first named font are kept as the
                           // final fallback, in case no MF font turns up.
                           if ( fontList.isEmpty() ) {
                               fontList = fv.getFiveCharacterName().substring(0, 5);
                           }
                           
                           // contains rather than equals, so a name holding MF204 anywhere in it
                           // counts as a match.
                           if ( fv.getFiveCharacterName().contains("MF204")) {
                               return "MF204";
                           }
                       }
                   }
               }
               
               // if you got here that means that the font MF204 was not found on the printer
               for ( FontData fv : l ) {
                   
                   if ( fv.getFiveCharacterName_IsPresent() ) {
                       
                       if ( fv.getFiveCharacterName() != null ) {
                           
                           String fontListName = fv.getFiveCharacterName().substring(0, 5);
                           
                           if ( fontListName.substring(0, 2).equals("MF")) {
                               return fontListName;
                           }
                       }
                   }
               }
           } else {
               PLog.e(TAG, new RuntimeException("This printer can not get the a list of fonts installed"));
           }
       } catch (Exception e) {
           PLog.e(TAG, new RuntimeException("fontList generation failed going to have to use the deafault"));
           PLog.logException(TAG, e);
       }
       
       return ( !fontList.isEmpty() ? fontList : font );
   }
    
    @Override
    public void pingWriteCommand() {
        // Marks the last response as successful without sending anything to the printer.
        lastPrinterResponseSuccess = true;
    }
    
    @Override
    public void writeCommand(String command) {
        write(command.getBytes());
    }
    
    /**
     * The worker is read under the lock, but the write itself runs outside it, so a slow Bluetooth
     * write does not block connected or stop.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            // When the printer is not connected the bytes are dropped without an error or a change
            // to lastPrinterResponseSuccess.
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        try {
            r.write(out);
        } catch (Exception e) {
            lastPrinterResponseSuccess = false;
            PLog.e(TAG, e);
        }
    }
    
    public ConnectionBase getPrinterConnection() {
        return printerConnection;
    }

    /**
     * Call before building a new document, since the static document and row count otherwise keep
     * the previous content.
     */
    public void resetPrinter() {
        row = 0;
        doc.clear();
    }

    public void printHeader(Context context, PrintableTicket ticket) {
        String operatorPrintName = ApplicationSettings.getOperatorPrintName(context);

        LPCode.printThickLine();
        
        LPCode.printSpacer(20);
        LPCode.printNormaltext(operatorPrintName, 2);
        // The title is the violation or the warning label, depending on ticket.isViolation.
        LPCode.printBiggertext((ticket.isViolation ? ticket.labelViolationTitle : ticket.labelWarningTitle), 2, 80);
        LPCode.printSpacer(10);
        
        LPCode.printThinLine();   
    }

    public void printBody(Context context, PrintableTicket ticket) {
        // ticket.date is treated as milliseconds since the epoch; the format gives
        // month/day/two-digit year, 12-hour time with AM or PM, and the short weekday, with
        // Locale.US keeping the names in English.
        Long dateMs = Long.valueOf(ticket.date);
        Date date = new Date(dateMs.longValue());
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);
        String issueDate = format.format(date);

        LPCode.printNormaltext(ticket.paddedLabel(ticket.labelCitationNumber) + ":  " + CustomTicketNumber.get(context, ticket.ticketId), 0, 10);
        LPCode.printMultilineText(ticket.paddedLabel(ticket.labelViolation) + ":  " + ticket.violation);
        
        LPCode.printNormaltext(ticket.paddedLabel(ticket.labelIssueDate) + ":  " + issueDate, 0, 10, 0);
        LPCode.printSpacer();
        // The asterisked fine label is used only when the admin fee is shown on a violation, and
        // matches the asterisked note printFeeShedule adds.
        LPCode.printBigtext((ticket.showAdminFee && ticket.isViolation ? ticket.labelFineWithAsterisk : ticket.labelFine) + ticket.fee, 0, 20, 25);
        LPCode.printSpacer();
        LPCode.printNormaltext(ticket.paddedLabel(ticket.labelPlateNumber) + ":  " + ticket.license, 0, 10);

        if (PPStringUtils.isNotEmpty(ticket.vin)) {
    		LPCode.printNormaltext(ticket.paddedLabel(ticket.labelVinNumber) +
    				":  " + ticket.vin, 0, 10);		
    	}
        LPCode.printNormaltext(ticket.paddedLabel(ticket.labelPlateState) + ":  " + ticket.state, 0, 10);

        // Zones are tested directly for null or empty here, while the other optional fields go
        // through PPStringUtils.isNotEmpty.
        if (ticket.zone != null && ticket.zone.length() > 0) {
            LPCode.printMultilineText(ticket.paddedLabel(ticket.labelZone) + ":  " + ticket.zone);
        }
        // A space number prints only for space-based zones, even when one is set.
        if (ticket.isZoneSpaceBased && PPStringUtils.isNotEmpty(ticket.spaceNumber)) {
        	LPCode.printNormaltext(ticket.paddedLabel(ticket.labelSpace) + 
    				":  " + ticket.spaceNumber, 0, 10);
    	}
        if (PPStringUtils.isNotEmpty(ticket.location)) {
        	LPCode.printNormaltext(ticket.paddedLabel(ticket.labelLocation) + 
    				":  " + ticket.location, 0, 10);
    	}
        
        LPCode.printSpacer();
        // Show MAKE/MODEL/COLOR if any one (or more) is set
        boolean carPrinted = false;
        if (PPStringUtils.isNotEmpty(ticket.make)) {
            LPCode.printNormaltext(ticket.paddedLabel(ticket.labelVehicleMake) + ":  " + ticket.make, 0, 10);
            carPrinted = true;
        }
        if (PPStringUtils.isNotEmpty(ticket.model)) {
            LPCode.printNormaltext(ticket.paddedLabel(ticket.labelVehicleModel) + ":  " + ticket.model, 0, 10);
            carPrinted = true;
        }
        if (PPStringUtils.isNotEmpty(ticket.color)) {
            LPCode.printNormaltext(ticket.paddedLabel(ticket.labelVehicleColor) + ":  " + ticket.color, 0, 10);
            carPrinted = true;
        }
        // The spacer after the vehicle block appears only when at least one of make, model or
        // colour was printed.
        if (carPrinted) { 
            LPCode.printSpacer();
        }
        if (PPStringUtils.isNotEmpty(ticket.notes)) {
            LPCode.printMultilineText(ticket.paddedLabel(ticket.labelNotes) + ":  " + ticket.notes);
        }

        if (PPStringUtils.isNotEmpty(ticket.officer)) {
            LPCode.printNormaltext(ticket.paddedLabel(ticket.labelOfficer) + ":  " + ticket.officer, 0);
        }

        LPCode.printSpacer();
        LPCode.printThinLine();
        LPCode.printSpacer();
    }

    public void printFeeShedule(PrintableTicket ticket) {
        boolean feeSchedulePrinted = false;
        // Rows are separated by the literal text "NEWLINE" and read "label:value"; a row without
        // a colon prints as it is. Only the first colon splits label from value.
        String[] scheduleRows = ticket.feescheduletext.split("NEWLINE");
        // At least two rows are needed. A text with no "NEWLINE" gives a single row and no
        // schedule. Example: "Late:$10NEWLINEBoot: $50" prints "FEE SCHEDULE", then the padded
        // "Late" with "$10" and the padded "Boot" with "$50".
        if (scheduleRows.length > 1) {
            LPCode.printNormaltext("FEE SCHEDULE", 2, 0, 15);
            LPCode.printSpacer(10);
    
            for (int i = 0; i < scheduleRows.length; i++) {
                String[] row = scheduleRows[i].split(":", 2);
                if (row.length > 1)
                    LPCode.printNormaltext(ticket.paddedLabel(row[0]) + ":  " + row[1].trim(), 0);
                else
                    LPCode.printNormaltext(scheduleRows[i].trim(), 0);
            }
            feeSchedulePrinted = true;
        }

        // The admin-fee note prints whenever showAdminFee is set and adminfee is not the empty
        // string, even if the schedule above was skipped.
        if (ticket.showAdminFee && !"".equals(ticket.adminfee)){
        	LPCode.printNormaltext("*FINE includes admin fee of " + ticket.adminfee, 0);
        	feeSchedulePrinted = true;
        }
        
        // The closing separator appears only when the schedule or the admin-fee note was printed.
        if (feeSchedulePrinted) {
            LPCode.printSpacer();
	        LPCode.printThinLine();
	        LPCode.printSpacer();
        }
    }
    
    /**
     * When last is true, both the closing thick line and the 60-unit spacer command are left off;
     * printTicket always passes false.
     */
    public void printFooter(Context context, PrintableTicket ticket, boolean last) {
        if (ticket.isViolation) {
            String violationsPhoneNumber = ApplicationSettings.getViolationsPhoneNumber(context);
            String violationsUrl = ApplicationSettings.getViolationsWebUrl(context);
            String printInstructions = ApplicationSettings.getPrintInstructions(context);
    
            // Each payment block prints only when its setting is non-empty, and the printed
            // instructions are passed with false as the extra flag.
            if (violationsUrl.length() > 0) {
                LPCode.printNormaltext((ticket.labelPayOnline), 2);
                LPCode.printNormaltext(violationsUrl, 2);                
                LPCode.printSpacer();
            }
            if (violationsPhoneNumber.length() > 0) {
                LPCode.printNormaltext((ticket.labelPayByPhone), 2);
                LPCode.printNormaltext(ViewUtils.formatPhoneNumber(violationsPhoneNumber), 2);                
                LPCode.printSpacer();
            }
            if (printInstructions.length() > 0) {
                LPCode.printMultilineText(printInstructions, 2, false);
                LPCode.printSpacer();
            }
            if (!last) {
                LPCode.printThickLine();
            }
        }
        if (!last) {
            LPCode.printSpacerCommand(60);
        }
    }

    /**
     * Order: reset LPCode, an optional barcode (type 0) or QR code of the ticket number, then the
     * header or a blank spacer of headerLength when receiptType is not 0, then the body, the
     * image, the fee schedule for violations, and the footer or padding.
     */
    public void printTicket(Context context, PrintableTicket ticket) {
        PLog.i(TAG, "Printing LPPrinter Ticket");
        LPCode.initLPCode();
    
        if (ticket.barcode) {
            if (ticket.barCodeType == 0) {
                LPCode.printBarcode(CustomTicketNumber.get(context, ticket.ticketId));
            } else {
                LPCode.printQRCode(CustomTicketNumber.get(context, ticket.ticketId));
            }
            LPCode.printSpacer(20);
        }
        
        if (ticket.receiptType == 0) {
            printHeader(context, ticket);
        } else {
            LPCode.printSpacer(ticket.headerLength);
        }
    
        printBody(context, ticket);
        
        LPCode.printImage(ticket, ticket.printImageOnTicket);
    
        if (ticket.isViolation && ticket.printFeeScheduleOnTicket) {
            printFeeShedule(ticket);
        }
        
        if (ticket.receiptType == 0) {
            printFooter(context, ticket, false);
        } else {
            // The padding fills out to receiptLength. Example: receiptLength 800 and row 650 give
            // a 150 spacer; when row reaches or passes receiptLength, no spacer is added.
            int spacing = ticket.receiptLength - row;
            if (spacing > 0) {
                LPCode.printSpacer(ticket.receiptLength - row);
            }
        }
        LPCode.printSpacerCommand(4);
    
        // Padding is enforced, so four empty text lines follow the image before sending.
        writeBitmapToPrinter(true);
    } 
    
    /**
     * The image is written at a fixed width of 576 pixels. Everything already in doc is sent along
     * with it, so callers that want only the new content must call resetPrinter first.
     */
    protected void writeBitmapToPrinter(boolean enforcePadding) {
        Bitmap tempBitmap = LPCode.bmp;
        int height = tempBitmap.getHeight();
        int pixelWidth = 576;
        doc.writeImage(tempBitmap, pixelWidth);
        if (enforcePadding) {
            for (int i = 0; i < 4; i++) {
                doc.writeText("");
            }
        }

        write(doc.getDocumentData()); 
    }
    
    /**
     * Uses the static EventTicket fields and the current time, not a ticket's own date.
     */
    public void printEventTicket(Context context) {
        PLog.i(TAG, "Printing LPPrinter Event Ticket");
        LPCode.initLPCode();
    
        String operatorPrintName = ApplicationSettings.getOperatorPrintName(context);
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);
        String issueDate = format.format(date);
    
        LPCode.printThickLine();
    
        LPCode.printSpacer(10);
        LPCode.printNormaltext(operatorPrintName, 2, 30, 50);  
    
        LPCode.printSpacer(10);
                
        LPCode.printThinLine();
    
        LPCode.printSpacer(10);
    
        LPCode.printNormaltext(EventTicket.eventName, 2);
    
        LPCode.printSpacer(10);
    
        // The labels are padded by hand with spaces so the colons line up in a fixed-width font.
        LPCode.printNormaltext("PAYMENT #    : " + EventTicket.paymentId, 0);
        LPCode.printNormaltext("PAYMENT TYPE : " + EventTicket.paymentType, 0);
        LPCode.printNormaltext("ISSUE DATE   : " + issueDate, 0);
    
        LPCode.printSpacer(10);
    
        LPCode.printBigtext("FEE:" + EventTicket.fee, 2, 30, 50);
    
        LPCode.printSpacer(10);
    
        LPCode.printThickLine();
    
        LPCode.printSpacerCommand(60);
    
        writeBitmapToPrinter(true);
    }
    
    @Override
    public void sendAlertCommand() {
        PLog.i(TAG, "Sending alert command to the printer");
        resetPrinter();
        LPCode.printSpacerCommand(1);
        write(doc.getDocumentData());
    }
    
    /**
     * Only keeps a thread alive while read is true and it is the current worker. Its write is called directly by the printer,
     * so it runs on the caller's thread, not on this one.
     */
    private class ConnectedThread extends Thread {
        /**
         * The loop checks every three seconds, so after stop or a replacement an old worker can
         * linger for up to that long before it exits.
         */
        public void run() {
            while (read && mConnectedThread == this) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    PLog.e(TAG, e);
                }             
            }
        }

        /**
         * Runs on the caller's thread and records the outcome in lastPrinterResponseSuccess;
         * handler message 3 is sent after every attempt, whether or not the write succeeded.
         */
        public void write(byte[] out) {
            
            try {
                printerConnection.write(out);
                lastPrinterResponseSuccess = true;
            } catch (Exception e) {
                lastPrinterResponseSuccess = false;
                PLog.e(TAG, e);
            }

            mHandler.obtainMessage(3).sendToTarget();
        }
    }
    
    //Helper methods for printing 
    public void wrapLines(String label, String cLabel, String input) {
        String[] tmpArray = input.split(" ");
        Vector<String> itemsOneLine = new Vector<String>();
        int itemIndex = 0;
        for (int j = 0; j < tmpArray.length; j++) {
            Vector<String> tempTest = new Vector<String>();
            tempTest.addAll(itemsOneLine);
            tempTest.add(tmpArray[j]);
            if ( (totalLength(tempTest, label.length())) <= 42 ) { //TODO: Make width dynamic based on label that the item is under
                itemsOneLine.add(tmpArray[j]);
                itemIndex++;
            } else {
                break;
            }
        }
    
    
        Vector<String> itemMultiLine = new Vector<String>();
        Vector<String> itemHolder = new Vector<String>();
    
        for (int k = itemIndex; k < tmpArray.length; k++) {
            Vector<String> tempTest = new Vector<String>();
            tempTest.addAll(itemHolder);
            tempTest.add(tmpArray[k]);
            if (totalLength(tempTest,0) <= 28) { //TODO: Make width dynamic based on label that the item is under
                itemHolder.add(tmpArray[k]);
            } else {
                itemMultiLine.add(join(itemHolder));
                itemHolder.clear();
                // A word that starts a new continuation line is cut to its first 28 characters.
                int itemLengthCount = Math.min(tmpArray[k].length(), 28); //TODO: Make width dynamic based on label that the item is under
                itemHolder.add(tmpArray[k].substring(0, itemLengthCount));
            }
        }
        //add outstanding line
        if (itemHolder.size() > 0) {
            itemMultiLine.add(join(itemHolder));
        }
    
        LPCode.printNormaltext(label + cLabel + join(itemsOneLine), 0);
        for (int l = 0; l < itemMultiLine.size(); l++) {
            String nextLine = (String) itemMultiLine.get(l);
            int itemCount = Math.min(nextLine.length(), 28); //TODO: Make width dynamic based on label that the item is under
            nextLine = nextLine.substring(0, itemCount);
            LPCode.printSpacer(2);
            LPCode.printNormaltext(pad(label.length() + cLabel.length()) + (String)itemMultiLine.get(l), 0);
        }
    }

    /**
     * Builds a string of len spaces; a zero or negative len gives the empty string.
     */
    public String pad(int len) {
        String paddingString = "";
        for (int i = 0; i < len; i++) {
            paddingString += " ";
        }
        return paddingString;
    }

    /**
     * Puts a single space between the items and none at the end; an empty vector gives the empty
     * string.
     */
    public String join(Vector<String> strArray) {
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < strArray.size(); i++) {
            buff.append((String)strArray.get(i));
            if (i == strArray.size() - 1)
                continue;
            buff.append(" ");
        }
        return buff.toString();
    }

    /**
     * Example: ["ab", "cde"] with prefix 5 gives 5 + 5 + 1 = 11. Both callers add a word before
     * calling, so the vector never has fewer than one item.
     */
    public int totalLength(Vector<String> strArray, int prefixLength) {
        int total = 0;
        for (int i = 0; i < strArray.size(); i++) {
            total += ((String)strArray.get(i)).length();
        }
        // Includes the spaces between the words
        return (prefixLength + total + (strArray.size() - 1));
    }
    // end of helper methods

    @Override
    public String getPrinterTypeEnum() {
        // Fixed type name, the same printer type string that connected puts in its bundles.
        return "Datamax OC3";
    }
}

/*
 * Drives a Datamax EZ Bluetooth printer. connect opens a Bluetooth client on a background thread
 * and polls until it is open. connected then picks an installed font, builds the static document
 * and parameter objects, starts an idle connection thread and publishes connection events. The
 * print methods add content to the shared static document through EZCode, then send its bytes with
 * write, which proceeds only while the state is connected and a connection thread exists. stop and
 * disconnect clear the thread reference and close the connection on another thread; the state is
 * reset only if no newer connection has replaced it.
 */
package com.veldavik.opsmobile.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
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
import datamaxoneil.printer.DocumentEZ;
import datamaxoneil.printer.ParametersEZ;
import datamaxoneil.printer.configuration.ez.FontData;
import datamaxoneil.printer.configuration.ez.FontList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EZPrinter extends CommonPrinter {

	public static final String TAG = "EZPrinter";

	/**
	 * These scale factors turn a ticket's header and receipt lengths into spacer amounts on
	 * fixed-length receipts; for example, headerLength 10 gives a spacer of (int)(10 * 8.0) = 80.
	 */
	public static final double FIXED_HEADER_SCALING = 8.0;
	public static final double FIXED_LENGTH_SCALING = 6.8;

	public static final String PRINTER_LABEL = "Datamax (Serial #: %SERIAL%)";
	/**
	 * Caps both waits: connect polls in 1 s steps (about 10 s in all) and disconnect polls in 0.5
	 * s steps (about 5 s in all).
	 */
	public static final int CONNECTION_RETRIES = 10;

	/**
	 * Static, so every instance shares it; printTicket subtracts it from the fixed receipt length,
	 * and resetPrinter sets it back to zero.
	 */
	public static int row = 0;
	


	public EZPrinter printer;
	
	/**
	 * Both objects are static and are replaced on each connected call, so the print methods depend
	 * on connected having run at least once; until then docEZ is null.
	 */
	public static ParametersEZ paramEZ;
	public static DocumentEZ docEZ;
	
	public ConnectionBase printerConnection;
	
	/**
	 * Volatile so that ConnectedThread.run sees the reference when connected or stop clears it
	 * from another thread.
	 */
	private volatile ConnectedThread mConnectedThread;

	/**
	 * Loop flag for ConnectedThread; connect sets it to true and stop sets it to false.
	 */
	protected boolean read = true;

	
	public EZPrinter(Handler handler) {
		super(handler);

		PrinterTypeName = "Datamax EZ Printer";
	}

	@Override
	public void connect() {

		final String address = this.mAddress;
		this.mDevice = mAdapter.getRemoteDevice(address);

		PLog.i(TAG, "Connect to: " + (mDevice.getName() == null ? mDevice : mDevice.getName()) + " - address:" + address);

		// Set again before connecting, so that a thread started after an earlier stop does not
		// leave its loop at once.
		this.read = true;

		setState(STATE_CONNECTING);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothDevice device = mAdapter.getRemoteDevice(address);

				try {
					// Sets the connection to Bluetooth
					printerConnection = Connection_Bluetooth.createClient(address);
					printerConnection.open();

					int idleCount = 0;
					// open may return before the link is up, so this checks once a second, at most
					// CONNECTION_RETRIES times.
					while (!printerConnection.getIsOpen() && idleCount < CONNECTION_RETRIES) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							PLog.e(TAG, e);
						}
						idleCount++;
					}// while

					if (printerConnection.getIsOpen()) {
						connected(device); // Connection succeeded
					} else {
						// Closes the partly opened connection before the failure is reported.
						disconnect();
						connectionFailed(); // Connection failed
					}
					
				} catch (Exception e) {
					PLog.logException(TAG, e);
					disconnect();
					connectionFailed(); // Connection failed
				}
			}// outer run
		}, "DPLPrinter->connect").start();

	}// connect

	/**
	 * Synchronized with stop and with the copy step in write, so the thread reference and the
	 * state change together.
	 */
	public synchronized void connected(BluetoothDevice device) {

		PLog.i(TAG, "Connected to printer");

		this.mDevice = device;

		// Drop any previous connection thread
		if (mConnectedThread != null) {
			// Once dereferenced here, the old thread ends at its next wake-up.
			mConnectedThread = null;
		}

		// Pick a font that the printer has installed
		String fontString = getAvailableFont();
		PLog.i(TAG, "Setting the fontString to " + fontString);
		docEZ = new DocumentEZ(fontString);
		paramEZ = new ParametersEZ();

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread();
		mConnectedThread.start();

		setState(STATE_CONNECTED);
		
		// Publish to anyone listening that the printer is connected
		Bundle bundle = new Bundle();
		// Name and address are joined with '#', the separator that getPrinterLabel splits on.
		bundle.putString("device_name", this.mDevice.getName() + "#" + this.mDevice.getAddress());
		bundle.putString("printer_type", "Datamax");

		// Publish the connection
		printerConnectionEvent(true, null);

		printerEvent(PrinterEvent.DEVICE_CONNECTED, bundle);

		// Send the name and type of the printer to the UI
		Message msg = mHandler.obtainMessage(4);
		Bundle bundle2 = new Bundle();
		bundle2.putString("device_name", device.getName());
		bundle2.putString("printer_type", "Datamax");
		msg.setData(bundle2);
		mHandler.sendMessage(msg);
		
		// The heartbeat keeps running until stop clears canRunHeartBeats.
		startHeartBeat(0L);
		
	}// connected

	private synchronized void stop() {
		PLog.i(TAG, "Stopping the connection threads so the printer can disconnect");
		// With read false, ConnectedThread leaves its loop within one 3 s sleep.
		read = false;
		canRunHeartBeats = false;

		if (mConnectedThread != null) {
			mConnectedThread = null;
		}

		disconnect();

	}// stop

	@Override
	public void stopWithEvent(boolean publish) {
		if (publish) {
			printerEvent(PrinterEvent.DEVICE_DISCONNECTED, null);
		}
		stop();
	}// end stopWithEvent

	public void disconnect() {
		
		PLog.i(TAG, "Disconnecting from printer");
		// The current connection is captured here, so the background thread closes this connection
		// even if a new connect replaces printerConnection in the meantime.
		final ConnectionBase connection = printerConnection;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					if (connection != null) {
						connection.close();
						
						int idleCount = 0;
						// close may not take effect at once, so this checks every 500 ms, up to
						// CONNECTION_RETRIES times.
						while (connection.getIsOpen() && idleCount < CONNECTION_RETRIES) {
							
							PLog.i(TAG , "Disconnecting printer from inside thread");
							
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								PLog.e(TAG, e);
							}
							
							idleCount++;
						}
						
					}
					
					if (connection != null && !connection.getIsOpen()){
						PLog.i(TAG , "Not connected to the printer");
					} 

                }
                catch (Exception e)
                {
                	PLog.logException(TAG, e);
                }
                finally {
                	// Runs even when close() throws. The connection is dropped and the state set
                	// to 0 unless a newer connection has replaced it.
                	if (printerConnection == connection) {
                		printerConnection = null;
                		setState(STATE_NONE);
                	}
                }
				
			}// run
		}, "EZPrinter->disconnect").start();

	}// disconnect

	@Override
	public String getPrinterLabel(String deviceAddress) {

		// With "Name-1234#AA:BB", temp is "Name-1234" and the part after '-' gives "Datamax
		// (Serial #: 1234)". With no '-', index 1 throws and the last four characters are used
		// instead: "PRINTER99" gives "ER99". If the outer split fails, the whole address is used.
		String description = deviceAddress;
		String label = PRINTER_LABEL;
		try {
			String temp = deviceAddress.split("#")[0];
			try {
				description = temp.split("-")[1];
				label = label.replace("%SERIAL%", description);
			} catch (Exception s) {
				description = temp;
				if (description.length() >= 4) {
					description = description.substring(description.length() - 4);
				}
				label = label.replace("%SERIAL%", description);
			}

		} catch (Exception e) {
			description = deviceAddress;
			label = label.replace("%SERIAL%", description);
		}

		return label;
	}// getPrinterLabel
	
	public String getAvailableFont(){
		
		// In the first pass, the default is returned if any five-character name contains MF204,
		// and the first five characters of the first named font are kept as a fallback. A name
		// shorter than five characters makes substring throw, which the outer catch handles.
		String fontString = "MF204";  // default font string
		String anyFontString = "";

		try{
			FontList fontList = new FontList();
			fontList.update(printerConnection, 5000);

			if (fontList.getFonts_IsPresent()) {  // fontList may not be supported by the printer
				List<FontData> fonts = fontList.getFonts();

				for (FontData fontData : fonts) {
					if (fontData.getFiveCharacterName_IsPresent() && fontData.getFiveCharacterName() != null) {
						if (anyFontString.isEmpty()) {
							anyFontString = fontData.getFiveCharacterName().substring(0, 5);
						}
						if (fontData.getFiveCharacterName().contains(fontString)) {
							return fontString;
						}
					}
				}

				// Default font not found, take the first MF font instead
				for (FontData fontData : fonts) {
					if (fontData.getFiveCharacterName_IsPresent() && fontData.getFiveCharacterName() != null) {
						String currentFontString = fontData.getFiveCharacterName().substring(0, 5);
						if (currentFontString.substring(0, 2).equals("MF")) {
							return currentFontString;
						}
					}
				}

			} else {
				PLog.e(TAG, "This printer can not get the a list of fonts installed");
			}
		}
		catch (Exception e){
			PLog.e(TAG, "fontList generation failed going to have to use the deafault");
			PLog.logException(TAG, e);
		}

		// Fall back to the first font found, else the default
		return (!anyFontString.isEmpty() ? anyFontString : fontString);

	}
	
	@Override
	public void pingWriteCommand() {
		// Sends nothing to the printer; it only marks the last response as a success.
		this.lastPrinterResponseSuccess = true;
	}
	
	@Override
	public void writeCommand(String textString) {
		// getBytes encodes with the platform default charset.
		write(textString.getBytes());
	}

	public void write(byte[] out) {
		// Create temporary object
		ConnectedThread r;
		
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			// When not connected, write returns without changing lastPrinterResponseSuccess. The
			// reference is copied under the lock so that it cannot change between the check and
			// its use.
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		
		if (r == null) {
			lastPrinterResponseSuccess = false;
			PLog.e(TAG, "No connection thread, the data was not sent");
			return;
		}
		// The write runs outside the lock, so a long transfer does not block stop or connected.
		// Any exception here is dropped, and ConnectedThread.write already catches its own errors.
		try {
			// Perform the write unsynchronized
			r.write(out);			
		}
		catch (Exception e){
			
		}

	}// write

	@Override
	public void sendAlertCommand() {
		PLog.i(TAG, "Sending the alert command");
		// The document is cleared first, so the bytes sent contain only what is added after the
		// reset.
		resetPrinter();
        EZCode.printSpacerCommand(1);
        write(docEZ.getDocumentData());
	}

	public void resetPrinter() {
		// The document object is kept and cleared rather than replaced, but paramEZ is replaced
		// with a new instance.
		row=0;
		docEZ.clear();
		paramEZ = new ParametersEZ();
	}

	@Override
	public String getPrinterTypeEnum() {
		return "Datamax";
	}

	/**
	 * Does no I/O in run; it only sleeps in 3 s steps until read becomes false or the thread is
	 * replaced. Its write runs on the caller's thread.
	 */
	private class ConnectedThread extends Thread {

		@Override
		public void run() {
			// Idle while the connection is in use
			while (read && mConnectedThread == this) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					PLog.e(TAG, e);
				}
			}
		}// run

		public void write(byte[] buffer) {
			try {
				printerConnection.write(buffer);
				// The flag records whether the last write succeeded, and handler message 3 is
				// posted in both cases.
				lastPrinterResponseSuccess = true;
			} catch (Exception e) {
				lastPrinterResponseSuccess = false;
				PLog.e(TAG, e);
			}
			mHandler.obtainMessage(3).sendToTarget();
		}

	}

	public void printTicket(Context context, PrintableTicket ticket) {
		PLog.i(TAG, "Printing EZPrinter Ticket");
		// receiptType 0 prints a header and footer. Any other value uses spacers for a fixed
		// length: receiptLength 50 gives (int)(50 * 6.8) = 340 minus row.
		if (ticket.receiptType == 0) {
			this.printHeader(context, ticket);
		}
		else{
			// Fixed length printer
			EZCode.printSpacer((int)(ticket.headerLength * FIXED_HEADER_SCALING));
		}
		
		this.printBody(context, ticket);
		EZCode.printImage(ticket.printImageOnTicket);
		
		// The fee schedule is printed only for violations that have the schedule flag set.
		if (ticket.isViolation && ticket.printFeeScheduleOnTicket) {
			this.printFeeShedule(ticket);
		}

		if (ticket.receiptType == 0) {
			this.printFooter(context, ticket);
		}
		else{
			// Fixed length printer
			EZCode.printSpacer((int)(ticket.receiptLength * FIXED_LENGTH_SCALING) - row);
		}

		// All the content built above is sent in a single write.
		this.write(docEZ.getDocumentData());
	}// printTicket
	
	public void printHeader(Context context, PrintableTicket ticket) {
		
		String companyAddress = ApplicationSettings.getOperatorPrintName(context);
		
       	//  Print the header details
		EZCode.printThickLine();
		EZCode.printSpacer(20);
    	EZCode.printNormaltext(companyAddress, 2);
		
        if (ticket.isViolation){
        	EZCode.printBiggertext(ticket.labelViolationTitle, 2, 80);
        }
        else {
        	EZCode.printBiggertext(ticket.labelWarningTitle, 2, 80);
        }
		EZCode.printSpacer(10);
		EZCode.printThinLine();
		
	}// printHeader
	
	

	public void printBody(Context context, PrintableTicket ticket) {
		
		// ticket.date is read as epoch milliseconds and formatted with a US-locale pattern that
		// ends with the short weekday name.
		Long millisec = Long.valueOf(ticket.date);
		Date pDate = new Date(millisec.longValue());
		SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);
		String dateCreated = sdfDate.format(pDate);
		
		//  Print the ticket details
 		EZCode.printNormaltext(ticket.paddedLabel(ticket.labelCitationNumber) + ":  " + CustomTicketNumber.get(context, ticket.ticketId), 0, 10);

    	EZCode.printMultilineText(ticket.paddedLabel(ticket.labelViolation) + ":  " + ticket.violation);
		EZCode.printNormaltext(ticket.paddedLabel(ticket.labelIssueDate) + ":  " + dateCreated, 0, 10, 0);
		
		EZCode.printSpacer();
		///////////////////////////////
				
		EZCode.printBigtext((ticket.showAdminFee && ticket.isViolation ? "FINE *  :" : "FINE    :")+ ticket.fee, 0, 20, 25);
		
		EZCode.printSpacer();
		///////////////////////////////
		
		EZCode.printNormaltext(ticket.paddedLabel(ticket.labelPlateNumber) + ":  " + ticket.license, 0, 10);
		
		if (PPStringUtils.isNotEmpty(ticket.vin)) {
			EZCode.printNormaltext(ticket.paddedLabel(ticket.labelVinNumber) + ":  " + ticket.vin, 0, 10);
		}
		
		EZCode.printNormaltext(ticket.paddedLabel(ticket.labelPlateState) + ":  " + ticket.state, 0, 10);

		// Put the Location details
		if (PPStringUtils.isNotEmpty(ticket.location)) {
			EZCode.printMultilineText(ticket.paddedLabel(ticket.labelLocation) + ":  " + ticket.location);
		}		
		
		// Put the Zone details
		if (ticket.zone != null && ticket.zone.length() > 0) {
			EZCode.printMultilineText(ticket.paddedLabel(ticket.labelZone) + ":  " + ticket.zone);
		}	

		if (ticket.isZoneSpaceBased && PPStringUtils.isNotEmpty(ticket.spaceNumber)) {
			EZCode.printNormaltext(ticket.paddedLabel(ticket.labelSpace) + ":  " + ticket.spaceNumber, 0, 10);
		}			
		
		EZCode.printSpacer();
		
		// A spacer follows the vehicle block only if at least one of make, model or color was
		// printed.
		boolean needSpace = false;
		if (PPStringUtils.isNotEmpty(ticket.make)) {
			EZCode.printNormaltext(ticket.paddedLabel(ticket.labelVehicleMake) + ":  " + ticket.make, 0, 10);
			needSpace = true;
		}
		if (PPStringUtils.isNotEmpty(ticket.model)) {
			EZCode.printNormaltext(ticket.paddedLabel(ticket.labelVehicleModel) + ":  " + ticket.model, 0, 10);
			needSpace = true;
		}
		if (PPStringUtils.isNotEmpty(ticket.color)) {
			EZCode.printNormaltext(ticket.paddedLabel(ticket.labelVehicleColor) + ":  " + ticket.color, 0, 10);
			needSpace = true;
		}
		if (needSpace) {
			EZCode.printSpacer();
		}
		
		if (PPStringUtils.isNotEmpty(ticket.notes)) {
			EZCode.printMultilineText(ticket.paddedLabel(ticket.labelNotes) + ":  " + ticket.notes);
		}

        if (PPStringUtils.isNotEmpty(ticket.officer)) {
            EZCode.printNormaltext(ticket.paddedLabel(ticket.labelOfficer) + ":  " + ticket.officer, 0);
        }

		EZCode.printThinLine();
		
	}// printBody
	
	public void printFeeShedule(PrintableTicket ticket){
		
    	// Print the fee schedule if available
    	boolean needSpace = false;
    	// The text is split on the literal token NEWLINE, and the schedule prints only when there
    	// are at least two entries. For example, "A: 10NEWLINEB: 20" prints two padded lines, "A:
    	// 10" and "B:  20".
    	String[] violationFees = ticket.feescheduletext.split("NEWLINE");
		
		if (violationFees.length > 1){
			EZCode.printNormaltext("FEE SCHEDULE", 2, 0, 15);
			EZCode.printSpacer(10);
			
			for(int i=0; i < violationFees.length; i++) {
		    
		    	// An entry without a ':' prints as it is; only the first ':' splits it.
		    	String[] fee = violationFees[i].split(":", 2);
		    	String line = fee.length > 1 ? ticket.paddedLabel(fee[0]) + ":  ".concat(fee[1].trim()) : violationFees[i].trim();
		    	EZCode.printNormaltext(line,0);
			}
			needSpace = true;
		}
		
		// The admin-fee note is printed independently of the schedule, whenever showAdminFee is
		// set and adminfee is not an empty string.
		if (ticket.showAdminFee && !"".equals(ticket.adminfee)){
			EZCode.printNormaltext("*FINE includes admin fee of " + ticket.adminfee, 0);
			EZCode.printSpacer();
			needSpace = true;
		}
    	
    	
    	if (needSpace) {
			EZCode.printThinLine();
		}
	}// printFeeShedule
	
	public void printFooter(Context context, PrintableTicket ticket) {
		
        // Non-violation tickets get only the trailing spacer command.
        if (ticket.isViolation) {
            
	        String phoneNumber = ApplicationSettings.getViolationsPhoneNumber(context);
	        String websiteAddress = ApplicationSettings.getViolationsWebUrl(context);
	        String print_instructions = ApplicationSettings.getPrintInstructions(context);
	        
	    	// Each payment block is printed only when its setting is non-empty.
	    	if (websiteAddress.length() > 0) {

	    		EZCode.printNormaltext(ticket.labelPayOnline, 2);
	    		EZCode.printNormaltext(websiteAddress, 2);
	    		EZCode.printSpacer();
	    	}
	    	

	    	if (phoneNumber.length() > 0) {
	    		EZCode.printNormaltext(ticket.labelPayByPhone, 2);
	    		EZCode.printNormaltext(ViewUtils.formatPhoneNumber(phoneNumber), 2);
	    		EZCode.printSpacer();
	    	}
    
	    	if (print_instructions.length() > 0) {
	    		EZCode.printMultilineText(print_instructions, 2, false);
	    		EZCode.printSpacer();
	    	}			
	    	
	    	
	    	EZCode.printThickLine();
        }
    	EZCode.printSpacerCommand(60);
	}// printFooter

	/**
	 * Uses the static EventTicket fields and the current time. Like printTicket, it does not reset
	 * the document before adding to it.
	 */
	public void printEventTicket(Context context) {
		
		PLog.i(TAG, "Printing EZPrinter Event Ticket");

		String operator_name = ApplicationSettings.getOperatorPrintName(context);
		Date pDate = new Date();
		SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);
		String dateCreated = sdfDate.format(pDate);
		
		
		EZCode.printThickLine();
    	EZCode.printNormaltext(operator_name, 2, 30, 50);
		EZCode.printThinLine();

		EZCode.printSpacer(10);
		EZCode.printNormaltext(EventTicket.eventName, 2);
		EZCode.printSpacer(10);
		
		EZCode.printNormaltext("PAYMENT #    : " +EventTicket.paymentId, 0);
		EZCode.printNormaltext("PAYMENT TYPE : " +EventTicket.paymentType, 0);
		EZCode.printNormaltext("ISSUE DATE   : " +dateCreated, 0);
		EZCode.printSpacer(10);
		EZCode.printBigtext("FEE:" +EventTicket.fee, 2, 30, 50);
		
        EZCode.printSpacer(10);
		EZCode.printThickLine();
    	EZCode.printSpacerCommand(60);
		
        this.write(docEZ.getDocumentData());
	}// printEventTicket
	
}// EZPrinter

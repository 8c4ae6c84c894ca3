/*
 * Drives a Datamax DPL printer over Bluetooth. connect opens the link on a background thread and
 * polls until it reports open; connected then starts an idle thread, raises connection events and
 * begins heartbeats. Tickets are laid out through DPLCode2 calls. writeBitmapToPrinter crops
 * DPLCode2.bmp to the static row height, rotates it half a turn, adds it to the static DPL
 * document and sends the bytes. write sends only while the state is connected. stop clears the
 * read flag, which ends the idle thread, and disconnect closes the link on its own thread.
 */
package com.veldavik.opsmobile.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import datamaxoneil.printer.DocumentDPL;
import datamaxoneil.printer.ParametersDPL;
import datamaxoneil.printer.configuration.ez.FontData;
import datamaxoneil.printer.configuration.ez.FontList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DPLPrinter2 extends CommonPrinter {
	public static final String TAG = "DPLPrinter2";
	public static final String PRINTER_LABEL = "Datamax (Serial #: %SERIAL%)";
	public static final int CONNECTION_RETRIES = 10;
	/**
	 * Static, so every instance shares one document and one parameter set; in this class only
	 * resetPrinter clears doc and replaces dplParam.
	 */
	public static DocumentDPL doc = new DocumentDPL();
	public static ParametersDPL dplParam = new ParametersDPL();
	/**
	 * Static. The code uses it as the drawn height in pixels: writeBitmapToPrinter crops to it and
	 * printTicket pads up to receiptLength from it. resetPrinter sets it back to 0.
	 */
	public static int row = 0;
	public ConnectionBase printerConnection;
	/**
	 * ConnectedThread loops while this is true; connect sets it true and stop sets it false.
	 */
	protected boolean read = true;

	private ConnectedThread mConnectedThread;
	public DPLPrinter2 printer;

	public DPLPrinter2(Handler i_handler) {
		super(i_handler);
		PrinterTypeName = "DPL Printer RL3";
	}

	@Override
	public void connect() {
		// Copied into a final local so the Runnable below can read it.
		final String address = mAddress;
		mDevice = mAdapter.getRemoteDevice(address);
		PLog.i(TAG, "Connect to: " + (mDevice.getName() == null ? mDevice : mDevice.getName()) + " - address:" + address);
		read = true;
		setState(STATE_CONNECTING);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Get the BluetoothDevice object
				BluetoothDevice device = mAdapter.getRemoteDevice(address);
				// Attempt to connect to the device
				try {
					// open is followed by up to CONNECTION_RETRIES checks one second apart, so a
					// link that never opens fails after about ten seconds.
					printerConnection = Connection_Bluetooth.createClient(address);
					printerConnection.open();
					int tries = 0;
					while(!printerConnection.getIsOpen() && tries < CONNECTION_RETRIES){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							PLog.e(TAG, e);
						}
						tries++;
					}
					if (printerConnection.getIsOpen())
						connected(device);
					else {
						// The half-open connection is closed before the failure is reported.
						disconnect();
						connectionFailed();
					}
				} catch (Exception e) {
					PLog.logException(TAG, e);
					disconnect();
					connectionFailed();
				}
			}
		}, "DPLPrinter->connect").start();
	}

	/**
	 * Synchronized, so it cannot interleave with stop or with the thread snapshot taken in write.
	 */
	public synchronized void connected(BluetoothDevice device) {
		PLog.i(TAG, "Connected to the printer");

		mDevice = device;

		// Drop the previous connected thread
		if (mConnectedThread != null) {
			// The old thread is only dereferenced, not stopped; it keeps sleeping until read turns
			// false.
			mConnectedThread = null;
		}

		// Start the thread to manage the connection and perform transmissions
		PLog.i(TAG, "Setting the fontString to " + getAvailableFont());
		mConnectedThread = new ConnectedThread();
		mConnectedThread.start();
		// The state is set before the events go out, so a write triggered by a listener passes the
		// STATE_CONNECTED check.
		setState(STATE_CONNECTED);

		Bundle i_bundle = new Bundle();
		// Stored as "name#address", the form getPrinterLabel splits on '#'.
		i_bundle.putString("device_name", mDevice.getName() + "#" + mDevice.getAddress());
		i_bundle.putString("printer_type", "Datamax RL3");
		printerConnectionEvent(true, null);
		printerEvent(PrinterEvent.DEVICE_CONNECTED, i_bundle);
		
		Message l_msg = mHandler.obtainMessage(4);
		i_bundle = new Bundle();
		i_bundle.putString("device_name", device.getName());
		i_bundle.putString("printer_type", "Datamax RL3");
		l_msg.setData(i_bundle);
		mHandler.sendMessage(l_msg);

		startHeartBeat(0);
	}

	public void disconnect() {
		PLog.i(TAG, "Disconnecting from printer");
		// Runs on its own thread: close, then up to CONNECTION_RETRIES checks 500 ms apart while
		// the link still reports open.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (printerConnection != null) {
						printerConnection.close();
						int tries = 0;

						while (printerConnection != null && printerConnection.getIsOpen() && tries < CONNECTION_RETRIES) {
							PLog.i(TAG, "Disconnecting inside thread");
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								PLog.e(TAG, e);
							}
							tries++;
						}
					}
					if (printerConnection != null && !printerConnection.getIsOpen())
						PLog.i(TAG, "Not connected to printer");
				} catch (Exception e) {
					PLog.logException(TAG, e);
				} finally {
					// Runs even when close throws, so the connection is always dropped and the
					// state returns to STATE_NONE.
					printerConnection = null;
					setState(STATE_NONE);
				}
			}
		}, "DPLPrinter->disconnect").start();
	}


	/**
	 * read turns false first so ConnectedThread exits after its current 3-second sleep; heartbeats
	 * stop before the link closes.
	 */
	private synchronized void stop() {
		PLog.i(TAG, "Stopping the connection threads so the printer can disconnect");
		read = false;
		canRunHeartBeats = false;
		if (mConnectedThread != null) {
			mConnectedThread = null;
		}
		disconnect();
	}

	private class ConnectedThread extends Thread {
		@Override
		public void run() {
			// The thread does no I/O of its own; writes run on the caller's thread through
			// write(byte[]).
			while (read) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					PLog.logException(TAG, e);
				}
			}
		}

		/**
		 * Records lastPrinterResponseSuccess and posts message 3 to the handler whether or not the
		 * write threw.
		 */
		public void write(byte[] buffer) {
			try {
				printerConnection.write(buffer);
				lastPrinterResponseSuccess = true;
			} catch (Exception e) {
				lastPrinterResponseSuccess = false;
				PLog.e(TAG, e);
			}
			mHandler.obtainMessage(3).sendToTarget();
		}
	}

	@Override
	public void stopWithEvent(boolean notifyEvent) {
		if (notifyEvent)
			printerEvent(PrinterEvent.DEVICE_DISCONNECTED, null);
		stop();
	}

	@Override
	public String getPrinterLabel(String bluetoothArray) {
		String deviceInfo, deviceIdentifier;
		try{
			deviceInfo = bluetoothArray.split("#")[0];
		}
		catch (Exception e){
			return PRINTER_LABEL.replace("%SERIAL%", bluetoothArray);
		}

		try{
			deviceIdentifier = deviceInfo.split("-")[1];
			return PRINTER_LABEL.replace("%SERIAL%", deviceIdentifier);
		}
		catch (Exception e){
			if(deviceInfo.length() >= 4){
				deviceIdentifier = deviceInfo.substring(deviceInfo.length() - 4);
			}
			else{
				deviceIdentifier = deviceInfo;
			}
			return PRINTER_LABEL.replace("%SERIAL%", deviceIdentifier);
		}
	}

	/**
	 * The first pass returns "MF204" if any five-character name contains it, and remembers the
	 * first name seen. The second pass returns the first name starting with "MF". After that comes
	 * the remembered name, then "MF204". A name shorter than five characters makes substring
	 * throw; the catch then falls back to the remembered name or "MF204".
	 */
	public String getAvailableFont(){
		String fontString = "MF204";
		String firstFont = "";
		String smallFontString;
		try{
			FontList fontList = new FontList();
			// Needs an open printerConnection; a null or closed one throws and lands in the catch
			// below.
			fontList.update(printerConnection, 5000);
			if(fontList.getFonts_IsPresent()){
				List<FontData> fD = fontList.getFonts();
				//Try to find the MF204 font
				for (FontData fontsData: fD){
					if(fontsData.getFiveCharacterName_IsPresent() && fontsData.getFiveCharacterName() != null) {
						if(firstFont.isEmpty())
							firstFont = fontsData.getFiveCharacterName().substring(0,5);
						if(fontsData.getFiveCharacterName().contains("MF204"))
							return fontString;
					}
				}
				//If not found, default to the first font that is MFxxx
				for (FontData fontsData : fD) {
					if(fontsData.getFiveCharacterName_IsPresent() && fontsData.getFiveCharacterName() != null){
						smallFontString = fontsData.getFiveCharacterName().substring(0,5);
						if(smallFontString.substring(0,2).equals("MF"))
							return smallFontString;
					}
				}
			}
			else{
				PLog.e(TAG, "This printer can not get the a list of fonts installed");
			}
		}catch (Exception e){
			PLog.e(TAG, "fontList generation failed going to have to use the deafault");
			PLog.logException(TAG, e);
		}
		if(!firstFont.isEmpty())
			return firstFont;
		return fontString; //Return MF204 by default
	}

	@Override
	public void pingWriteCommand(){
		// Nothing is sent to the printer; the ping simply counts as successful.
		lastPrinterResponseSuccess = true;
	}

	@Override
	public void writeCommand(String string) {
		// getBytes uses the platform default charset.
		write(string.getBytes());
	}

	/**
	 * The thread reference is taken under the lock, but the Bluetooth write runs outside it so a
	 * slow write does not block connected or stop. When the printer is not connected the bytes are
	 * silently dropped, and exceptions are swallowed.
	 */
	public void write(byte[] out) {
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		// Perform the write unsynchronized
		try {
			r.write(out);
		} catch (Exception e) {
		}
	}

	public ConnectionBase getPrinterConnection() {
		return this.printerConnection;
	}

	/**
	 * Clears the shared layout state so the next document starts empty at row 0.
	 */
	public void resetPrinter(){
		row = 0;
		doc.clear();
		dplParam = new ParametersDPL();
	}

	public void printHeader(Context context, PrintableTicket data){
		String operatorName = ApplicationSettings.getOperatorPrintName(context);

		DPLCode2.printThickLine();
		DPLCode2.printSpacer(20);
		DPLCode2.printNormaltext(operatorName, 2);
		// Violations get labelViolationTitle and everything else labelWarningTitle, both drawn
		// with the same arguments.
		if (data.isViolation)
			DPLCode2.printBiggertext(data.labelViolationTitle, 2, 80);
		else
			DPLCode2.printBiggertext(data.labelWarningTitle, 2, 80);
		DPLCode2.printSpacer(10);
		DPLCode2.printThinLine();
		DPLCode2.printSpacer(5);
	}

	public void printBody(Context context, PrintableTicket data){
		// data.date must hold epoch milliseconds as digits, or Long.valueOf throws.
		long parkingTimeStamp = Long.valueOf(data.date);
		Date printSourceDate = new Date(parkingTimeStamp);
		// Month/day/two-digit year, 12-hour time, AM/PM and short weekday, in US format whatever
		// the device locale.
		SimpleDateFormat printDateFormat = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);
		String issueDateVal = printDateFormat.format(printSourceDate);

		DPLCode2.printNormaltext(data.paddedLabel(data.labelCitationNumber) + ":  " + CustomTicketNumber.get(context, data.ticketId), 0, 10);
		DPLCode2.printMultilineText(data.paddedLabel(data.labelViolation) + ":  " + data.violation);
		DPLCode2.printNormaltext(data.paddedLabel(data.labelIssueDate) + ":  " + issueDateVal, 0, 10, 0);
		DPLCode2.printSpacer();
		// The asterisk points to the "*FINE includes admin fee" note printed by printFeeSchedule.
		// Both prefixes are nine characters long, so the colon lines up.
		DPLCode2.printBigtext(data.showAdminFee && data.isViolation ? "FINE *  :" + data.fee : "FINE    :" + data.fee, 0, 20, 25);
		DPLCode2.printSpacer();
		DPLCode2.printNormaltext(data.paddedLabel(data.labelPlateNumber) + ":  " + data.license, 0, 10);
		if (PPStringUtils.isNotEmpty(data.vin))
			DPLCode2.printNormaltext(data.paddedLabel(data.labelVinNumber) + ":  " + data.vin, 0, 10);
		DPLCode2.printNormaltext(data.paddedLabel(data.labelPlateState) + ":  " + data.state, 0, 10);
		// Checked by hand rather than with PPStringUtils.isNotEmpty; the condition is the same
		// non-null, non-empty test.
		if(data.zone != null && data.zone.length() > 0)
			DPLCode2.printMultilineText(data.paddedLabel(data.labelZone) + ":  " + data.zone);
		if(data.isZoneSpaceBased && PPStringUtils.isNotEmpty(data.spaceNumber))
			DPLCode2.printNormaltext(data.paddedLabel(data.labelSpace) + ":  " + data.spaceNumber, 0, 10);
		if (PPStringUtils.isNotEmpty(data.location))
			DPLCode2.printNormaltext(data.paddedLabel(data.labelLocation) + ":  " + data.location, 0, 10);
		DPLCode2.printSpacer();
		if (PPStringUtils.isNotEmpty(data.make))
			DPLCode2.printNormaltext(data.paddedLabel(data.labelVehicleMake) + ":  " + data.make, 0, 10);
		if (PPStringUtils.isNotEmpty(data.model))
			DPLCode2.printNormaltext(data.paddedLabel(data.labelVehicleModel) + ":  " + data.model, 0, 10);
		if (PPStringUtils.isNotEmpty(data.color))
			DPLCode2.printNormaltext(data.paddedLabel(data.labelVehicleColor) + ":  " + data.color, 0, 10);
		DPLCode2.printSpacer();
		if (PPStringUtils.isNotEmpty(data.notes))
			DPLCode2.printMultilineText(data.paddedLabel(data.labelNotes) + ":  " + data.notes);
		if (PPStringUtils.isNotEmpty(data.officer))
			DPLCode2.printNormaltext(data.paddedLabel(data.labelOfficer) + ":  " + data.officer, 0);

		DPLCode2.printSpacer(5);
		DPLCode2.printThinLine();
		DPLCode2.printSpacer(5);
	}

	public void printFeeSchedule(PrintableTicket data){
		boolean print = false;
		// Entries are separated by the literal "NEWLINE". A schedule with only one entry prints
		// nothing. An entry without ':' prints as it is; only the first ':' splits it. Example:
		// "1st:$25NEWLINE2nd: $50" prints "1st" with "$25" and "2nd" with "$50".
		String[] feeScheduleArray = data.feescheduletext.split("NEWLINE");
		if(feeScheduleArray.length > 1){
			print = true;
			DPLCode2.printNormaltext("FEE SCHEDULE", 2, 0, 15);
			DPLCode2.printSpacer(10);
			for(int i = 0; i < feeScheduleArray.length; i++){
				String[] feeScheduleValue = feeScheduleArray[i].split(":", 2);
				if (feeScheduleValue.length > 1)
					DPLCode2.printNormaltext(data.paddedLabel(feeScheduleValue[0]) + ":  " + feeScheduleValue[1].trim(), 0);
				else
					DPLCode2.printNormaltext(feeScheduleArray[i].trim(), 0);
			}
		}
		if(data.showAdminFee && !"".equals(data.adminfee)){
			print = true;
			DPLCode2.printNormaltext("*FINE includes admin fee of " + data.adminfee, 0);
			DPLCode2.printSpacer();
		}
		// The closing divider is drawn only if a schedule or the admin-fee note was printed.
		if(print){
			DPLCode2.printSpacer(5);
			DPLCode2.printThinLine();
			DPLCode2.printSpacer(5);
		}
	}

	public void printFooter(Context context, PrintableTicket data){
		// Only violations get the payment block and its closing thick line; each of the three
		// parts is skipped when its setting is empty.
		if (data.isViolation) {
			String phone = ApplicationSettings.getViolationsPhoneNumber(context);
			String onlineUrl = ApplicationSettings.getViolationsWebUrl(context);
			String instructions = ApplicationSettings.getPrintInstructions(context);

			if (onlineUrl.length() > 0) {
				DPLCode2.printNormaltext(data.labelPayOnline, 2);
				DPLCode2.printNormaltext(onlineUrl, 2);
				DPLCode2.printSpacer();
			}
			if (phone.length() > 0) {
				DPLCode2.printNormaltext(data.labelPayByPhone, 2);
				DPLCode2.printNormaltext(ViewUtils.formatPhoneNumber(phone), 2);
				DPLCode2.printSpacer();
			}
			if (instructions.length() > 0) {
				DPLCode2.printMultilineText(instructions, 2, false);
				DPLCode2.printSpacer();
			}
			DPLCode2.printThickLine();
		}
		DPLCode2.printSpacerCommand(60);
	}

	/**
	 * Call order matters: initDPLCode2 comes before any drawing, and writeBitmapToPrinter comes
	 * last because it reads row. receiptType 0 uses the full header and footer. Any other type
	 * reserves headerLength and pads to receiptLength; for example, 800 with row at 650 adds a 150
	 * spacer, and nothing is added once row reaches receiptLength.
	 */
	public void printTicket(Context context, PrintableTicket data) {
		PLog.i(TAG, "Printing DPLPrinter2 Ticket");

		DPLCode2.initDPLCode2();
		if(data.barcode){
			if(data.barCodeType == 0)
				DPLCode2.printBarcode(CustomTicketNumber.get(context, data.ticketId));
			else
				DPLCode2.printQRCode(CustomTicketNumber.get(context, data.ticketId));
		}

		if(data.receiptType == 0)
			printHeader(context, data);
		else
			DPLCode2.printSpacer(data.headerLength);

		printBody(context, data);

		DPLCode2.printImage(data, data.printImageOnTicket);

		if(data.isViolation && data.printFeeScheduleOnTicket)
			printFeeSchedule(data);

		if(data.receiptType == 0)
			printFooter(context, data);
		else{
			if(data.receiptLength - row > 0)
				DPLCode2.printSpacer(data.receiptLength - row);
		}

		writeBitmapToPrinter();
	}

	private void writeBitmapToPrinter(){
		ParametersDPL param = new ParametersDPL();
		// row must be between 1 and the bitmap height, or Bitmap.createBitmap throws.
		Bitmap resizedBitmap = Bitmap.createBitmap(DPLCode2.bmp, 0, 0,DPLCode2.bmp.getWidth(), row );
		Matrix matrix = new Matrix();
		matrix.postRotate(-180);
		Bitmap rotatedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(),
				resizedBitmap.getHeight(), matrix, true);

		try {
			// If writeImage fails the error is only logged, and the document is still sent below.
			doc.writeImage(rotatedBitmap, DocumentDPL.ImageType.BMP_8Bit, 0, 0, param);
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}

		// doc is not cleared here; in this class only resetPrinter empties it.
		this.write(doc.getDocumentData());
	}

	/**
	 * Same flow as printTicket but with fixed labels, the static EventTicket fields and the
	 * current time instead of a stored date.
	 */
	public void printEventTicket(Context context) {
		PLog.i(TAG, "Printing DPLPrinter2 Event Ticket");

		DPLCode2.initDPLCode2();

		String operatorName = ApplicationSettings.getOperatorPrintName(context);
		Date printSourceDate = new Date();
		SimpleDateFormat printDateFormat = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);
		String issueDate = printDateFormat.format(printSourceDate);

		DPLCode2.printThickLine();
		DPLCode2.printSpacer(10);
		DPLCode2.printNormaltext(operatorName, 2, 30, 50);
		DPLCode2.printSpacer(10);
		DPLCode2.printThinLine();
		DPLCode2.printSpacer(10);
		DPLCode2.printNormaltext(EventTicket.eventName, 2);
		DPLCode2.printSpacer(10);
		DPLCode2.printNormaltext("PAYMENT #    : " + EventTicket.paymentId, 0);
		DPLCode2.printNormaltext("PAYMENT TYPE : " + EventTicket.paymentType, 0);
		DPLCode2.printNormaltext("ISSUE DATE   : " + issueDate, 0);
		DPLCode2.printSpacer(10);
		DPLCode2.printBigtext("FEE:" + EventTicket.fee, 2, 30, 50);
		DPLCode2.printSpacer(10);
		DPLCode2.printThickLine();
		DPLCode2.printSpacerCommand(60);

		writeBitmapToPrinter();
	}

	@Override
	public void sendAlertCommand() {
		PLog.i(TAG, "Sending the alert command");
		// Clears any pending layout so only the single spacer command is sent.
		resetPrinter();
		DPLCode2.printSpacerCommand(1);
		this.write(doc.getDocumentData());
	}

	@Override
	public String getPrinterTypeEnum() {
		return "Datamax RL3";
	}

}

/*
 * Relays the service's printer status changes: each broadcast updates the six printer flags in
 * ReaderState, then a local broadcast with no extras tells in-app listeners to read the new flags
 * there. Listening starts in the constructor and lasts until stop.
 */
package com.rensalix.n5library.client;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rensalix.n5library.broadcast.BroadcastListener;
import com.rensalix.util.Logger2;

public class PrinterStatusNotifier {
	
	private BroadcastListener listener;
	
	public PrinterStatusNotifier(Context context){
		listener = new BroadcastListener(context, "com.rensalix.n5service.ACTION_N5_PRT_STATUS_CHANGE") {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Flags are stored before the local broadcast goes out, so receivers of it read
				// the values carried by this intent.
				updateStatusFlags(intent);
				sendStatusChanged(context);
			}
		};
		listener.startListening();
		
	}

	private void updateStatusFlags(Intent intent) {
		// Each extra defaults to the current stored value, so a broadcast that omits a flag leaves
		// it unchanged; for example an intent with only PAPEROUT set to true changes just the
		// paper-out flag.
		ReaderState.setPrinterDone(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_DONE", 
				ReaderState.isPrinterDone()));
		ReaderState.setPrinterCover(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_COVER", 
				ReaderState.isPrinterCover()));
		ReaderState.setPrinterPlaten(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_PLATEN", 
				ReaderState.isPrinterPlaten()));
		ReaderState.setPrinterPaperOut(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_PAPEROUT",
				ReaderState.isPrinterPaperOut()));
		ReaderState.setPrinterOverTemp(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_OVER_TEMP",
				ReaderState.isPrinterOverTemp()));
		ReaderState.setPrinterHwFault(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_HW_FAULT",
				ReaderState.isPrinterHwFault()));
	}
	
	public void stop(){
		listener.stopListening();
	}

	void sendStatusChanged(Context context) {
		Logger2.log(this, "sendPrintStatusUpdated");
		Intent intent = new Intent("com.rensalix.n5library.printer.ACTION_PRT_STATUS_CHANGE");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

}

/*
 * Keeps ReaderState's barcode reader presence in step with the service's presence broadcasts;
 * listening starts in the constructor and no method here stops it.
 */
package com.rensalix.n5library.client;

import android.content.Context;
import android.content.Intent;

import com.rensalix.n5library.broadcast.BroadcastListener;

public class BarcodePresenceMonitor {
	
	private BroadcastListener listener;
	
	public BarcodePresenceMonitor(Context context){
		listener = new BroadcastListener(context,"com.rensalix.n5service.ACTION_N5_BARCODE_READER_PRESENCE") {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// An intent without the readerPresent extra stores -1.
				ReaderState.setBarcodeReaderPresence(intent.getIntExtra("readerPresent", -1));
			}
		};
		listener.startListening();
	}

}

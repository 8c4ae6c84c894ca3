/*
 * Abstract receiver bound to the service's barcode-read-with-data action; a subclass implements
 * onReceive and registers it with startListening.
 */
package com.rensalix.n5library.client;

import android.content.Context;

import com.rensalix.n5library.broadcast.BroadcastListener;

public abstract class BarcodeDataListener extends BroadcastListener{

	//listen for ACTION_N5_BARCODE_READ_WITH_DATA
	public static final String ACTION_N5_BARCODE_READ_WITH_DATA = "com.rensalix.n5service.ACTION_N5_BARCODE_READ_DATA";
	public BarcodeDataListener(Context context){
		super(context, ACTION_N5_BARCODE_READ_WITH_DATA);
	}

}

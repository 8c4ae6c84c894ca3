/*
 * Abstract receiver for the service's plain barcode read action, which is a different action from
 * the with-data one; subclasses implement onReceive.
 */
package com.rensalix.n5library.client;

import android.content.Context;

import com.rensalix.n5library.broadcast.BroadcastListener;

public abstract class BarcodeListener extends BroadcastListener{

	//listen for ACTION_N5_BARCODE_READ
	public static final String ACTION_N5_BARCODE_READ = "com.rensalix.n5service.ACTION_N5_BARCODE_READ";
	
	public BarcodeListener(Context context){
		super(context, ACTION_N5_BARCODE_READ);
	}

}

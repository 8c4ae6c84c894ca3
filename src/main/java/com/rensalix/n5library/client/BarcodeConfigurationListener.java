/*
 * Abstract receiver bound to the service's barcode configuration response action; a subclass must
 * implement onReceive and call startListening before any response can reach it.
 */
package com.rensalix.n5library.client;

import android.content.Context;

import com.rensalix.n5library.broadcast.BroadcastListener;

public abstract class  BarcodeConfigurationListener extends BroadcastListener{

	//listen for ACTION_N5_BARCODE_CONFIGURATION_REPSONSE
	public static final String ACTION_N5_BARCODE_CONFIGURATION_REPSONSE = "com.rensalix.n5service.ACTION_N5_BARCODE_CFG_RESPONSE";
	
	public BarcodeConfigurationListener(Context context){
		super(context, ACTION_N5_BARCODE_CONFIGURATION_REPSONSE);
	}

}

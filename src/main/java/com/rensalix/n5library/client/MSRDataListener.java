package com.rensalix.n5library.client;

import android.content.Context;

import com.rensalix.n5library.broadcast.BroadcastListener;

/**
 * Client library interface for listening for MSR reads with data.
 */
public abstract class MSRDataListener extends BroadcastListener{
	//listen for ACTION_N5_MSR_READ_WITH_DATA
	public static final String ACTION_N5_MSR_READ_WITH_DATA = "com.rensalix.n5service.ACTION_N5_MSR_READ_DATA";
	
	/**
	 * Subclasses implement onReceive, then call startListening to get MSR reads that carry data.
	 */
	public MSRDataListener(Context context){
		super(context, ACTION_N5_MSR_READ_WITH_DATA);
	}

}

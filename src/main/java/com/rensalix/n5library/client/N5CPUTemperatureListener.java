/*
 * Abstract receiver bound to the service's CPU temperature action; a subclass reads the intent in
 * onReceive after calling startListening.
 */
package com.rensalix.n5library.client;

import android.content.Context;

import com.rensalix.n5library.broadcast.BroadcastListener;

public abstract class N5CPUTemperatureListener extends BroadcastListener{
	
	public static final String ACTION_N5_CPU_TEMP = "com.rensalix.n5service.ACTION_N5_CPU_TEMP";
	
	public N5CPUTemperatureListener(Context context){
		super(context, ACTION_N5_CPU_TEMP);
	}

}

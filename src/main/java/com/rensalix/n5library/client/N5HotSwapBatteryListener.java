/*
 * Abstract receiver bound to the service's hot-swap battery status action; subclasses implement
 * onReceive and register with startListening.
 */
package com.rensalix.n5library.client;

import android.content.Context;

import com.rensalix.n5library.broadcast.BroadcastListener;

public abstract class N5HotSwapBatteryListener extends BroadcastListener {

	public static final String ACTION_N5_HOT_SWAP_BATTERY_STATUS = "com.rensalix.n5service.ACTION_N5_HOT_SWAP_BATTERY_STATUS";

	public N5HotSwapBatteryListener(Context context){
		super(context, ACTION_N5_HOT_SWAP_BATTERY_STATUS);
	}

}

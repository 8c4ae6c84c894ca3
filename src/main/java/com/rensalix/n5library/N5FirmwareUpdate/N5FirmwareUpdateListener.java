package com.rensalix.n5library.N5FirmwareUpdate;

import android.content.Context;

import com.rensalix.n5library.broadcast.BroadcastListener;

/**
 * Subclasses supply onReceive and must call startListening to get firmware update broadcasts.
 */
public abstract class N5FirmwareUpdateListener extends BroadcastListener {
	// listener for listen for firmware updates
	public static final String ACTION_N5_FW_UPDATE = "com.rensalix.n5service.ACTION_N5_FW_UPDATE";

	// construct the listener with a context
	public N5FirmwareUpdateListener(Context context) {
		super(context, ACTION_N5_FW_UPDATE);
	}
}

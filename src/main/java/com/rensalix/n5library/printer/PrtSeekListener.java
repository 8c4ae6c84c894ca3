package com.rensalix.n5library.printer;

import android.content.Context;
import android.content.Intent;

import com.rensalix.n5library.broadcast.BroadcastListener;

/**
 * Subclasses implement onReceive and call startListening to hear how a PrtSeekRequest ended.
 */
public abstract class PrtSeekListener extends BroadcastListener {
	//listen for ACTION_N5_PRT_SEEK_RESULT
	public static final String ACTION_N5_PRT_SEEK_RESULT = "com.rensalix.n5service.ACTION_N5_PRT_SEEK_RESULT";

	public PrtSeekListener(Context context) {
		super(context, ACTION_N5_PRT_SEEK_RESULT);
	}

	/**
	 * True when the seek stopped on a black mark, false when it ran its full length without one.
	 */
	public boolean getResult(Intent intent) {
		return intent.getBooleanExtra("com.rensalix.n5service.PRT_SEEK_FOUND", false);
	}
}

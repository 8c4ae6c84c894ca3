/*
 * Base receiver that binds one action filter to a context; subclasses supply onReceive and call
 * startListening and stopListening in pairs.
 */
package com.rensalix.n5library.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

@SuppressWarnings("WeakerAccess")
public abstract class BroadcastListener extends BroadcastReceiver {

	private Context context;
	private IntentFilter filter;

	public BroadcastListener(Context c, String action) {
		context = c;
		filter = new IntentFilter(action);
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	public void startListening() {
		context.registerReceiver(this, filter);
	}

	public void stopListening() {
		// Android throws IllegalArgumentException if this receiver is not currently registered on
		// that context.
		context.unregisterReceiver(this);
	}
}

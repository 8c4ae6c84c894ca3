/*
 * Same pairing of one action with a context as BroadcastListener, but registered with
 * LocalBroadcastManager, so it only receives broadcasts sent inside this app's process, such as
 * the ones the notifiers send.
 */
package com.rensalix.n5library.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressWarnings("WeakerAccess")
public abstract class LocalBroadcastListener extends BroadcastReceiver {
	
	private Context context;
	private IntentFilter filter;

	protected LocalBroadcastListener(Context c, String action) {
		context = c;
		filter = new IntentFilter(action);
	}

	public void startListening() {
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public void stopListening() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}
}

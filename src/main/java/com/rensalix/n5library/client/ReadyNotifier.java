/*
 * Mirrors the service's ready and not-ready broadcasts: each updates the ready flag in ReaderState
 * and re-sends an app-local broadcast. Both receivers start in the constructor and stop together.
 */
package com.rensalix.n5library.client;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rensalix.n5library.N5Globals;
import com.rensalix.n5library.broadcast.BroadcastListener;
import com.rensalix.util.Logger2;

public class ReadyNotifier {

	private BroadcastListener readyListener, notReadyListener;

	public ReadyNotifier(Context context){
        readyListener = new BroadcastListener(context, 
        		"com.rensalix.n5service.ACTION_N5_READY") {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The flag is stored before the local broadcast, so its receivers see the new
				// state through ReaderState.isReady.
				ReaderState.setReady(true);
                sendReadyState(context, true);
			}
		};
		readyListener.startListening();
		
		notReadyListener = new BroadcastListener(context, 
				"com.rensalix.n5service.ACTION_N5_NOT_READY") {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				ReaderState.setReady(false);
                sendReadyState(context, false);
			}
		};
		notReadyListener.startListening();
	}
	
	public void stop(){
		notReadyListener.stopListening();
		readyListener.stopListening();
	}

    /**
     * isReady is a boxed Boolean that gets unboxed, so it must not be null; both callers here pass
     * literal true or false.
     */
    void sendReadyState(Context context, Boolean isReady) {
        Logger2.log(this, String.format("sendN5Ready(%s)", Boolean.toString(isReady)));
        String action = isReady
                ? "com.rensalix.n5library.client.ACTION_N5_READY"
                : "com.rensalix.n5library.client.ACTION_N5_NOT_READY";
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // restart the status poll timers
        N5Globals.getWorker().reset();
    }

}

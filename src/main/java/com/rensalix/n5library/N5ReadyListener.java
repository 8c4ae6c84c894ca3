package com.rensalix.n5library;

import android.content.Context;

import com.rensalix.n5library.broadcast.LocalBroadcastListener;

/**
 * N5ReadyListener is an abstract listener for the N5 ready and not-ready broadcasts.
 */
abstract public class N5ReadyListener extends LocalBroadcastListener {
    /**
     * Pass one of these two actions to the constructor; the listener reacts to whichever one it
     * was given.
     */
    public final static String ACTION_N5_NOT_READY = "com.rensalix.n5library.client.ACTION_N5_NOT_READY";
    public final static String ACTION_N5_READY = "com.rensalix.n5library.client.ACTION_N5_READY";

    public N5ReadyListener(Context context, String action) {
        super(context, action);
    }
}

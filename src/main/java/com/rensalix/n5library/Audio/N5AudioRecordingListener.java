package com.rensalix.n5library.Audio;

import android.content.Context;

import com.rensalix.n5library.broadcast.BroadcastListener;

/**
 * N5AudioRecordingListener is a simple class that listens for audio recording messages using the Android Broadcast system.
 */
abstract public class N5AudioRecordingListener extends BroadcastListener {
    /**
     * Extends BroadcastListener rather than LocalBroadcastListener, and is always bound to
     * ACTION_N5_AUDIO.
     */
    public final static String ACTION_N5_AUDIO = "com.rensalix.n5service.ACTION_N5_AUDIO";

    public N5AudioRecordingListener(Context context){
        super(context,ACTION_N5_AUDIO);
    }
}

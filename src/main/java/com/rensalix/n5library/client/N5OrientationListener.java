/*
 * Abstract receiver bound to the service's orientation action; subclasses implement onReceive and
 * register with startListening.
 */
package com.rensalix.n5library.client;

import android.content.Context;

import com.rensalix.n5library.broadcast.BroadcastListener;

public abstract class N5OrientationListener extends BroadcastListener{

	public static final String ACTION_N5_ORIENTATION = "com.rensalix.n5service.ACTION_N5_ORIENTATION";
	
	public N5OrientationListener(Context context){
		super(context, ACTION_N5_ORIENTATION);
	};

}

/*
 * Abstract listener base that always passes the power transfer update action to BroadcastListener,
 * so a subclass supplies only a context.
 */
package com.rensalix.n5library.note5;

import android.content.Context;

import com.rensalix.n5library.broadcast.BroadcastListener;

public abstract class PowerTransferListener extends BroadcastListener
{

    /********** Power Transfer Update Event *********/
    public static final String ACTION_N5_POWER_TRANSFER_UPDATE = "com.rensalix.n5service.ACTION_N5_POWER_TRANSFER";

    public PowerTransferListener(Context c)
    {
        super(c, ACTION_N5_POWER_TRANSFER_UPDATE);
    }
}

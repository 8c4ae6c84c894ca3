package com.rensalix.n5library.printer;

import com.rensalix.n5library.N5Globals;

/**
 * Paper seek requests. The outcome arrives as the broadcast PrtSeekListener receives.
 */
public class PrtSeekRequest {
    /**
     * Feeds forward looking for the next black mark, for at most dots dots.
     */
    public static void forwardSeek(int dots) {
        PrtTextStream.sendPending();
        N5Globals.getServiceClient().setPrintSeek((short) dots);
    }
}

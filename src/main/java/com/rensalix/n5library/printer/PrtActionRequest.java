package com.rensalix.n5library.printer;

import com.rensalix.n5library.N5Globals;

/**
 * Printer actions. Those the service has a command for (PRINT_OP_*) are sent as their own
 * message after the buffered text; paper feeds have none, so they go into the print stream as
 * ESC 'J' n (forward) and ESC 'j' n (reverse), n dots per sequence.
 */
public class PrtActionRequest {
    private static final byte ESC = 0x1B;
    private static final int MAX_FEED_STEP = 255;

    /**
     * Asks the service to read the printer status again; the answer comes back as a printer
     * status change.
     */
    public static void refreshStatus() {
        N5Globals.getServiceClient().updatePrintStatus();
    }

    public static void markEOJ() {
        PrtTextStream.sendPending();
        N5Globals.getServiceClient().endPrintJob();
    }

    public static void forwardFeed(int dots) {
        feed('J', dots);
    }

    public static void reverseFeed(int dots) {
        feed('j', dots);
    }

    /**
     * Text not yet sent belongs to the job being reset, so it is dropped.
     */
    public static void resetPrinter() {
        PrtTextStream.discard();
        N5Globals.getServiceClient().resetPrint();
    }

    public static void setPrintContrast(PrtContrastLevel level) {
        PrtTextStream.sendPending();
        N5Globals.getServiceClient().setPrintContrast(level.getValue());
    }

    private static void feed(char direction, int dots) {
        while (dots > 0) {
            int step = Math.min(dots, MAX_FEED_STEP);
            PrtTextStream.append(ESC, (byte) direction, (byte) step);
            dots -= step;
        }
    }
}

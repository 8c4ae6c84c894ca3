/*
 * Reuses BasicBarcodePrinter's output. printTicket posts a job to the worker handler that renders
 * the text and hands it to the inherited printTicketInternal for image, signature and thick-line
 * output. It then holds the worker for one second, and errors are logged under the inherited TAG.
 */
package com.veldavik.opsmobile.printer.zebra;

import android.content.Context;
import android.os.Handler;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.printer.zebra.builder.ZebraTicketBuilder;

//TODO: Move this functionality to print ZPL directly from the builder class
public class LockBoxPrinter extends BasicBarcodePrinter {
    public LockBoxPrinter(Context context, Handler mainHandler, ZebraTicketBuilder.Factory ticketBuilderFactory, String printerPort) {
        super(context, mainHandler, ticketBuilderFactory, printerPort);
    }

    /**
     * Same flow as the parent's printTicket without its opening log line; each call gets a fresh
     * builder from the factory.
     */
    @Override
    public void printTicket(final Context context, final PrintableTicket ticket) {
        mWorkerHandler.post(()-> {
            try {
                final ZebraTicketBuilder builder = mTicketBuilderFactory.makeTicketBuilder(context);
                final String stringTicket = builder.getTicket(context, ticket);
                printTicketInternal(stringTicket, builder, ticket);
                Thread.sleep(1000L);
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        });
    }
}

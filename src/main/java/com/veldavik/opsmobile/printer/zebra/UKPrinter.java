/*
 * Prints only the builder's text body as ZPL. printTicket renders it on the worker handler, and
 * printTicketInternal wraps it between begin and end and adds the closing ^XZ. No image, signature
 * or thick line is sent, and there is no delay between jobs.
 */
package com.veldavik.opsmobile.printer.zebra;

import android.content.Context;
import android.os.Handler;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.printer.zebra.builder.ZebraTicketBuilder;

public class UKPrinter extends ZPLPrinter {

    private static final String LOG_TAG = PLog.makeLogTag(UKPrinter.class);

    public UKPrinter(Context context, Handler mainHandler, ZebraTicketBuilder.Factory ticketBuilderFactory, String printerPort) {
        super(context, mainHandler, ticketBuilderFactory, printerPort);
    }

    /**
     * Returns at once; any failure in building or printing is logged under LOG_TAG, not rethrown.
     */
    @Override
    public void printTicket(final Context context, final PrintableTicket ticket) {
        mWorkerHandler.post(()-> {
            try {
                final ZebraTicketBuilder builder =
                        mTicketBuilderFactory.makeTicketBuilder(context);
                String stringTicket = builder.getTicket(context, ticket);
                printTicketInternal(stringTicket, ticket);
            } catch (Exception e) {
                PLog.e(LOG_TAG, e);
            }
        });
    }

    /**
     * The ^XZ and end() in finally run even if begin or the write throws, so a started format is
     * always terminated.
     */
    private void printTicketInternal(String stringTicket, PrintableTicket ticket) {
        try {
            ticketWriter.begin();
            ticketWriter.writeFormattedText(stringTicket.getBytes());

        } catch (Exception e) {
            PLog.e(LOG_TAG, e);
        } finally {
            ticketWriter.writeFormattedText("^XZ".getBytes());
            ticketWriter.end();
        }
    }
 }

/*
 * Prints a ticket as ZPL on the worker handler. The builder's text body is sent, then the ticket
 * image is placed at a fixed row, and the format is closed with ^XZ. Unlike BasicBarcodePrinter it
 * sends no signature or thick line and does not pause between jobs.
 */
package com.veldavik.opsmobile.printer.zebra;

import android.content.Context;
import android.os.Handler;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.printer.zebra.builder.ZebraTicketBuilder;

public class ChicagoPrinter extends ZPLPrinter {
    private static final String LOG_TAG = PLog.makeLogTag(ChicagoPrinter.class);

    public ChicagoPrinter(Context context, Handler mainHandler, ZebraTicketBuilder.Factory ticketBuilderFactory, String printerPort) {
        super(context, mainHandler, ticketBuilderFactory, printerPort);
    }

    /**
     * Returns immediately; builder, rendering and printing errors are logged under LOG_TAG and not
     * rethrown.
     */
    @Override
    public void printTicket(final Context context, final PrintableTicket ticket) {
        mWorkerHandler.post(()-> {
            try {
                final ZebraTicketBuilder builder =
                        mTicketBuilderFactory.makeTicketBuilder(context);
                String stringTicket = builder.getTicket(context, ticket);
                printTicketInternal(builder, stringTicket, ticket);
            } catch (Exception e) {
                PLog.e(LOG_TAG, e);
            }
        });
    }

    private void printTicketInternal(ZebraTicketBuilder builder, String stringTicket, PrintableTicket ticket) {
        try {
            ticketWriter.begin();
            ticketWriter.writeFormattedText(stringTicket.getBytes());

            // The row is set absolutely rather than advanced, so the image lands at the same place
            // whatever the text's length.
            builder.setRow(870);
            processAndPrintImage(ticket, builder, true);

        } catch (Exception e) {
            PLog.e(LOG_TAG, e);
        } finally {
            // Reached on every path, so a begun format is always terminated and the writer ended.
            ticketWriter.writeFormattedText("^XZ".getBytes());
            ticketWriter.end();
        }
    }
}

/*
 * Prints a ZPL ticket like AlbuquerquePrinter, on the worker handler's thread, but with
 * ImageUtils.IMAGE_DIMEN set to 120. It also calls processAndPrintImage on every ticket without
 * checking the signature fields.
 */
package com.veldavik.opsmobile.printer.zebra

import android.content.Context
import android.os.Handler
import com.veldavik.opsmobile.core.common.PrintableTicket
import com.veldavik.opsmobile.core.utils.ImageUtils
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.printer.zebra.builder.ZebraTicketBuilder

class ProParkingPrinter(
    context: Context,
    handler: Handler,
    zebraTicketBuilderFactory: ZebraTicketBuilder.Factory,
    printerType: String
) :
    ZPLPrinter(context, handler, zebraTicketBuilderFactory, printerType) {

    override fun printTicket(context: Context, printableTicket: PrintableTicket) {
        mWorkerHandler.post {
            try {
                try {
                    // This is a global setting, left at 120 for anything that reads ImageUtils
                    // afterwards.
                    ImageUtils.IMAGE_DIMEN = 120

                    val ticketBuilder = mTicketBuilderFactory.makeTicketBuilder(context)
                    val zpl: String = ticketBuilder.getTicket(context, printableTicket)

                    ticketWriter.begin()
                    ticketWriter.writeFormattedText(zpl.toByteArray())

                    processAndPrintImage(printableTicket, ticketBuilder, false)

                } catch (e: Exception) {
                    PLog.e("CommonPrinter", e)
                }
            } finally {
                // The finally block closes the label with ^XZ and ends the writer even when
                // building the ticket throws, after the error is logged.
                ticketWriter.writeFormattedText("^XZ".toByteArray())
                ticketWriter.end()
            }
        }
    }
}

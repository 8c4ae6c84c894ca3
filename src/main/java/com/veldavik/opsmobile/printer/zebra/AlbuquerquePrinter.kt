/*
 * Prints a ZPL ticket on a Zebra printer. A builder from the factory renders the label text, and
 * the inherited ticketWriter streams it on the worker handler's thread, so printTicket returns
 * before printing finishes.
 */
package com.veldavik.opsmobile.printer.zebra

import android.content.Context
import android.os.Handler
import com.veldavik.opsmobile.core.common.PrintableTicket
import com.veldavik.opsmobile.core.utils.ImageUtils
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.printer.zebra.builder.ZebraTicketBuilder

class AlbuquerquePrinter(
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
                    // This is a shared static value read by ImageUtils; it stays 352 after this
                    // call until another printer sets it.
                    ImageUtils.IMAGE_DIMEN = 352

                    val ticketBuilder = mTicketBuilderFactory.makeTicketBuilder(context)
                    val zpl: String = ticketBuilder.getTicket(context, printableTicket)

                    ticketWriter.begin()
                    ticketWriter.writeFormattedText(zpl.toByteArray())

                    // The signature image is sent only when the shared ticket state holds a
                    // signature and asks for it to print.
                    if (PrintableTicket.signature != null && PrintableTicket.printSignature) {
                        processAndPrintImage(printableTicket, ticketBuilder, true)
                    }
                } catch (e: Exception) {
                    PLog.e("CommonPrinter", e)
                }
            } finally {
                // Runs even if building or writing throws, so the label is closed with the ZPL
                // end-format command and the writer is ended.
                ticketWriter.writeFormattedText("^XZ".toByteArray())
                ticketWriter.end()
            }
        }
    }
}

/*
 * Prints a ticket as ZPL on a background handler. The builder renders the text body, which is sent
 * first. An optional ticket image, an optional signature block and, on continuous stock, a thick
 * line are then appended, and the builder's row position is advanced so each one sits below the
 * last. Every job ends with ^XZ and ends the writer, even after an error.
 */
package com.veldavik.opsmobile.printer.zebra;

import android.content.Context;
import android.os.Handler;

import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.printer.zebra.builder.ZebraTicketBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class BasicBarcodePrinter extends ZPLPrinter {
    public BasicBarcodePrinter(Context context, Handler mainHandler, ZebraTicketBuilder.Factory ticketBuilderFactory, String printerPort) {
        super(context, mainHandler, ticketBuilderFactory, printerPort);
    }

    /**
     * Public, so LockBoxPrinter logs under the same tag.
     */
    public static final String TAG = "BasicBarcodePrinter";

    /**
     * Returns at once; the work runs on the worker handler's thread, where each call gets a fresh
     * builder and any exception is only logged, never passed back to the caller. The one-second
     * sleep holds that thread after each job, so a ticket posted next starts at least a second
     * later.
     */
    @Override
    public void printTicket(final Context context, final PrintableTicket ticket) {
        PLog.i(TAG, "Printing ZPL Ticket with barcode");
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

    //TODO: can this be extended to be common with Zebra class?
    protected void printTicketInternal(String stringTicket, ZebraTicketBuilder builder, PrintableTicket ticket) {
        // Set the receipt as continuous if it is specified by the ticket but
        // override the behavior if the blackMarkSensing option is set.
        boolean isContinuousForm = !(ticket.receiptType != 0
                && ticket.blackMarkSensing);
        try {
            // An image is printed only when there is a bitmap and the printZPLImage flag is set.
            boolean hasImage = ((ticket.image != null) && ticket.printZPLImage);
            // The signature and its flag are static on PrintableTicket, so they are shared by all
            // tickets rather than read from this one.
            boolean hasSignature = (PrintableTicket.signature != null) && PrintableTicket.printSignature;

            // The text body goes first; the image, signature and thick-line commands are appended
            // to the same open format, which only the ^XZ in finally closes.
            ticketWriter.begin();
            ticketWriter.writeFormattedText(stringTicket.getBytes());
            if (hasImage) {
                processAndPrintImage(ticket, builder, false);
                /**
                 * Move the row position past the printed image.
                 */
                builder.addRows(ImageUtils.IMAGE_DIMEN);
            }

            if (hasSignature) {
                // Worked example with signatureHeight 200: rows go +100 here, -100 after the
                // header, +80 more if an image was printed, then +200 after the signature, so
                // later output starts 200 (or 280) rows below where this block began.
                builder.addRows(PrintableTicket.signatureHeight / 2);
                // Starts a further section: ^POI inverts orientation, ^PW sets the print width
                // from PAPER_SIZE, ^LH0,0 resets the label home and ^CI28 selects UTF-8.
                String out = builder.addZPLCodes + "^POI"
                        + "^PW" + builder.PAPER_SIZE + "^LH0,0^CI28" + mTicketBuilderFactory.toString();
                ticketWriter.writeFormattedText(out.getBytes());
                builder.addRows(-PrintableTicket.signatureHeight / 2);
                //TODO: force this to be based on the paper size.
                if (hasImage) {
                    builder.addRows(80);
                }
                processAndPrintImage(ticket, builder,true);
                builder.addRows(PrintableTicket.signatureHeight);
            }
            // Example: receiptType 2 with blackMarkSensing true makes isContinuousForm false, so
            // no thick line; receiptType 0 keeps it true whatever blackMarkSensing says.
            if (isContinuousForm && ticket.printThickLines) {
                builder.addRows(60);
                String thickLineZPL = builder.getPrintThickLineZPL();
                ticketWriter.writeFormattedText(thickLineZPL.getBytes());
            }
        } catch (Exception e) {
            PLog.e(TAG, e);
        } finally {
            // Runs even when a step above threw, so the printer still gets the end-of-format
            // command and end() is reached on every path.
            ticketWriter.writeFormattedText("^XZ".getBytes());
            ticketWriter.end();
        }
    }



    private void writeStringToFile(Context context, String suffix, String stringTicket) {
        File debugDirectory = new File(TicketingApp.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/debug_directory");
        debugDirectory.mkdirs();
        suffix = (suffix == null || suffix.isEmpty()) ? "" : "_" + suffix;
        File file = new File(debugDirectory, "debug_string" + suffix + ".txt");
        try {
            FileOutputStream f = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(f);
            pw.print(stringTicket);
            pw.flush();
            pw.close();
            f.close();
        } catch (Exception e) {
            PLog.e(TAG, "Write String To File Failed: ", e);
        }
    }
}

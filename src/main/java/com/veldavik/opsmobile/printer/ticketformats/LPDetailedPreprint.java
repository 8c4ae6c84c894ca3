/*
 * Prints a detailed ticket. Most content is drawn through LPCode into the bitmap held in
 * LPCode.bmp, and printTicket then sends that bitmap as a single image through the inherited doc
 * buffer. The steps run in a fixed order: blank header lines, an optional barcode, the header, the
 * body, an image, an optional fee schedule, a footer chosen by receipt type, the image write, a
 * paper advance and trailing blank lines. Subclasses such as OmahaDatamaxFormat replace printBody
 * and keep this whole sequence.
 */
package com.veldavik.opsmobile.printer.ticketformats;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.printer.LPCode;
import com.veldavik.opsmobile.printer.LPPrinter;

public class LPDetailedPreprint extends LPPrinter {

    public static final String TAG = "LPDetailedPreprint";

    public LPDetailedPreprint(Handler handler) {
        super(handler);
    }

    @Override
    public void printTicket(Context activityContext, PrintableTicket pt) {
        PLog.i(TAG, "Printing LP Detailed Preprint Ticket");

        // LPCode keeps static state that is read back at the end through LPCode.bmp, so it is
        // initialised before any drawing call.
        LPCode.initLPCode();
        LPCode.setFontWeightBold();

        pt.setMaximumWhiteLabelLength(14);
        // These blank lines go straight into doc rather than into the bitmap, so they sit ahead of
        // the rendered image in the output.
        for (int loop = 0; loop < pt.headerLength; loop++) {
            doc.writeText("");
        }
        if (pt.barcode) {
            // A barCodeType of 0 selects a linear barcode and any other value selects a QR code.
            // Both encode the formatted ticket number.
            if (pt.barCodeType == 0) {
                LPCode.printBarcode(CustomTicketNumber.get(activityContext, pt.ticketId));
            } else {
                LPCode.printQRCode(CustomTicketNumber.get(activityContext, pt.ticketId));
            }
            LPCode.printSpacer(20);
        }
        // With receiptType 0, the ticket gets a header and a footer without the warning.
        if (pt.receiptType == 0) {
            printHeader(activityContext, pt);
        }
        printBody(activityContext, pt);
        LPCode.printImage(pt, pt.printImageOnTicket);
        if (pt.isViolation && pt.printFeeScheduleOnTicket) {
            printFeeShedule(pt);
        }
        if (pt.receiptType == 0) {
            boolean showWarning = false;
            printFooter(activityContext, pt, showWarning);
        } else if (pt.receiptType == 1 && pt.printFooter) {
            boolean showWarning = true;
            printFooter(activityContext, pt, showWarning);
        }
        LPCode.printSpacerCommand(4);
        // The bitmap is read only after every drawing step, so it holds the whole receipt. It is
        // written at a width of 576.
        Bitmap renderedReceiptBitmap = LPCode.bmp;
        int lines = row;
        int height = renderedReceiptBitmap.getHeight();
        int width = 576;
        doc.writeImage(renderedReceiptBitmap, width);

        // markOnBack chooses between advancing to the next page and advancing to queue mark 0.
        if (pt.markOnBack) {
            doc.advanceToNextPage();
        } else {
            doc.advanceToQueueMark(0);
        }
        doc.writeText("");
        doc.writeText("");
        doc.writeText("");
        doc.writeText("");
        doc.writeText("");
        doc.writeText("");

        // All the data accumulated in doc is sent in one write.
        write(doc.getDocumentData());
    }
}

/*
 * Prints a fixed Whistler ticket layout entirely inside printTicket, without calling printHeader,
 * printBody or printFooter. It draws the citation number, amount, date, zone, violation, fee
 * schedule, plate and make, a notice line and a Code 39 barcode into the LPCode bitmap. It then
 * sends the bitmap as one image, advances to queue mark 0 and feeds six blank lines. Its
 * printFeeShedule override turns a "NEWLINE"-delimited fee text into aligned label and amount
 * rows, followed by an optional admin fee note.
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

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WhistlerDatamaxFormat extends LPPrinter {

    public static final String TAG = "WhistlerDatamaxFormat";

    public WhistlerDatamaxFormat(Handler handler) {
        super(handler);
    }

    @Override
    public void printTicket(Context activityContext, PrintableTicket pt) {
        PLog.i(TAG, "Printing Whistler Datamax Format Ticket");

        LPCode.initLPCode();
        LPCode.setFontWeightBold();

        pt.setMaximumWhiteLabelLength(14);
        // The header gap is a fixed seven blank lines here, not pt.headerLength.
        for (int loop = 0; loop < 7; loop++) {
            doc.writeText("");
        }
        // The citation label is joined to the ticket number with no separator, so any spacing has
        // to come from the label text.
        LPCode.printBiggertext(pt.labelCitationNumber + CustomTicketNumber.get(activityContext, pt.ticketId), 0);
        LPCode.printSpacer(15);
        // The amount line is built from labelViolationTitle plus " Amount", so a title of "FINE"
        // gives "FINE Amount  " followed by the fee.
        LPCode.printBigtext(pt.labelViolationTitle + " Amount" +"  "+ pt.fee, 0);

        // A 15-unit spacer followed by a 29-unit spacer is the gap used between sections
        // throughout this layout.
        LPCode.printSpacer(15);
        LPCode.printSpacer(29);
        Long unix = Long.valueOf(pt.date).longValue();
        // This is java.sql.Date, a subclass of java.util.Date, so the formatter treats it as the
        // same epoch-millisecond instant.
        Date d = new Date(unix);
        String finaldate = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US).format(d);
        LPCode.printNormaltext(pt.paddedLabel("DATE") + ":  " + finaldate, 0);
        LPCode.printSpacer(2);
        // Zone and violation print on every ticket through the inherited wrapLines, even when they
        // are empty.
        wrapLines(pt.paddedLabel(pt.labelZone), ":  ", pt.zone);

        LPCode.printSpacer(2);
        wrapLines(pt.paddedLabel(pt.labelViolation), ":  ", pt.violation);

        LPCode.printSpacer(15);
        LPCode.printSpacer(29);
        // The fee schedule prints on every ticket, whatever the values of isViolation and
        // printFeeScheduleOnTicket.
        printFeeShedule(pt);

        LPCode.printNormaltext(pt.paddedLabel(pt.labelPlateNumber) + ":  " + pt.license, 0);
        LPCode.printSpacer(2);
        LPCode.printNormaltext(pt.paddedLabel(pt.labelPlateState) + ":  " + pt.state, 0);

        LPCode.printSpacer(2);
        LPCode.printNormaltext(pt.paddedLabel(pt.labelVehicleMake) + ":  " + pt.make, 0);
        LPCode.printSpacer(15);
        LPCode.printSpacer(29);


        LPCode.printNormaltext("* PATROL STAFF CANNOT CANCEL NOTICES *", 0);
        LPCode.printSpacer(15);
        LPCode.printSpacer(29);

        // The ticket number is repeated at the bottom as a Code 39 barcode.
        LPCode.printBarcode39(CustomTicketNumber.get(activityContext, pt.ticketId), 80);

        Bitmap renderedReceiptBitmap = LPCode.bmp;
        int lines = row;
        int height = renderedReceiptBitmap.getHeight();
        int width = 576;
        doc.writeImage(renderedReceiptBitmap, width);

        // This layout always advances to queue mark 0; there is no markOnBack choice.
        doc.advanceToQueueMark(0);
        doc.writeText("");
        doc.writeText("");
        doc.writeText("");
        doc.writeText("");
        doc.writeText("");
        doc.writeText("");

        write(doc.getDocumentData());
    }

    @Override
    public void printFeeShedule(PrintableTicket pt) {
        // Fee schedule entries are separated by "NEWLINE", each entry is "label:amount"
        String[] feeLines = pt.feescheduletext.split("NEWLINE");
        // The schedule prints only when the text holds at least one "NEWLINE". A single entry
        // without one is skipped entirely, even if it is non-empty.
        if (feeLines.length > 1) {
            LPCode.printNormaltext("FEE SCHEDULE", 0, 0, 15);
            LPCode.printSpacer(10);
            for (int loop = 0; loop < feeLines.length; loop++) {
                // An entry without a colon prints as it is. Only the first colon splits label from
                // value.
                String[] feeParts = feeLines[loop].split(":", 2);
                if (feeParts.length > 1)
                    LPCode.printNormaltext(pt.paddedLabel(feeParts[0]) + ":  " + feeParts[1].trim(), 0);
                else
                    LPCode.printNormaltext(feeLines[loop].trim(), 0);
            }
        }
        // The admin fee note needs both showAdminFee and a non-empty adminfee. Either way, the
        // method ends with exactly one spacer.
        if (pt.showAdminFee && !"".equals(pt.adminfee)) {
            LPCode.printNormaltext("*" + pt.labelViolationTitle + " includes admin fee of " + pt.adminfee, 0);
            LPCode.printSpacer();
        } else {
            LPCode.printSpacer();
        }
    }
}

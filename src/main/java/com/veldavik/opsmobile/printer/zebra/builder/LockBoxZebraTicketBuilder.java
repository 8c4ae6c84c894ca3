/*
 * Builds a ZPL ticket on top of the basic barcode builder and adds a checksum line computed from
 * the ticket number and fee. getTicket first copies the ticket's flags into fields through
 * fetchPrintSettings, because setPaperType, the footer, printBuffer and printFeeSchedule read
 * those fields rather than the ticket. Setup codes (media mode and label length) are collected in
 * zplCodesBuilder and copied into addZPLCodes just before the final string is assembled.
 * printBuffer must run after all content, because it reads the final currentRow.
 */
package com.veldavik.opsmobile.printer.zebra.builder;

import android.content.Context;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.printer.CheckSum;

public class LockBoxZebraTicketBuilder extends BasicBarcodeZebraTicketBuilder {

    private StringBuilder zplCodesBuilder;
    private String customTicketNumber;
    private boolean isDefaultReceipt;
    private boolean isBlankPaper;
    private boolean isViolation;
    private boolean shouldPrintHeader;
    private boolean shouldPrintFooter;
    private boolean shouldPrintZPLImage;
    private boolean shouldPrintBarcode;

    public LockBoxZebraTicketBuilder(Context context) {
        super(context);
        zplCodesBuilder = new StringBuilder();
    }

    @Override
    public String getTicket(Context context, PrintableTicket ticket) {

        reset();
        // Only ticketId is formatted here, so the barcode and checksum never use
        // ticket.ticketNumber.
        customTicketNumber = CustomTicketNumber.get(context, ticket.ticketId);
        fetchPrintSettings(ticket);
        setPaperType();
        SHIFT = 65;
        // shouldPrintHeader holds only printHeader, so the default receipt case is added here.
        if (isDefaultReceipt || shouldPrintHeader) {
            super.printHeader(context, ticket);
        }
        printBarcode(ticket);
        printCheckSum(ticket);
        super.buildTicketBody(context, ticket);
        printFeeSchedule(context, ticket);
        printFooter(context, ticket);
        printBuffer(ticket);

        addZPLCodes = zplCodesBuilder.toString();

        return ("^XA" + addZPLCodes + "^POI^PW" + PAPER_SIZE + "^LH0,0^CI28" + ticketStringBuilder.toString());
    }

    private void printFooter(Context context, PrintableTicket ticket) {
        boolean footerPrinted = false;

        if (isDefaultReceipt || shouldPrintFooter)
            footerPrinted = super.printFooter(context, ticket, false);

        // Emits only the caption and spacing for an image; its height is reserved in printBuffer.
        if ((ticket.image != null) && (shouldPrintZPLImage || ticket.printImageAvailableOnline)) {
            if (footerPrinted) {
                if (TicketUtils.getPrintHorizontalBars(context))
                    printThinLine();
                else
                    printSpacer();
            }

            if (ticket.printImageAvailableOnline) {
                printMultilineText("High-Res Image Available Online", 2, false);
            }

            printSpacer(20);
        }
    }

    /**
     * Right-aligns str in a field of the given width and turns every space into '0', including
     * spaces inside str. For example, padLeft("123", 7) gives "0000123"; strings longer than size
     * are returned without truncation.
     */
    private String padLeft(String str, int size) {
        return String.format("%"+size+"s", str).replaceAll(" ", "0");
    }

    /**
     * Strips "$" and "." so that "$45.00" becomes "4500", then pads to "04500". Combined with
     * ticket "123", it computes the checksum of "000012304500".
     */
    private String getCheckSum(String ticketNumber, String fee) {
        fee = fee.replace("$", "").replace(".", "");
        return CheckSum.compute(padLeft(ticketNumber, 7) + padLeft(fee, 5));
    }

    private void printBuffer(PrintableTicket ticket) {
        // Margin past the last row: 50, plus the image size when printed, plus 80 on blank paper.
        // No signature height is added, and receiptLength is not used. For example, a currentRow
        // of 700 on blank paper without an image gives ^LL830.
        int printLength = 50 + (ticket.image != null && shouldPrintZPLImage ? ImageUtils.IMAGE_DIMEN : 0) +
                (isBlankPaper ? 80 : 0);

        zplCodesBuilder.append("^LL").append(currentRow + printLength);
    }

    private void setPaperType() {
        // Black-mark stock gets plain ^MNM here, with no post-mark offset.
        zplCodesBuilder.append(isBlankPaper ? "^MNN" : "^MNM");
    }

    private void fetchPrintSettings(PrintableTicket ticket) {
        super.checkForCustomPaperSize(ticket);
        isDefaultReceipt = ticket.receiptType == 0;
        isBlankPaper = isDefaultReceipt || !ticket.blackMarkSensing;
        isViolation = ticket.isViolation;
        shouldPrintHeader = ticket.printHeader;
        shouldPrintFooter = isDefaultReceipt || ticket.printFooter;
        shouldPrintZPLImage = ticket.printZPLImage;
        shouldPrintBarcode = ticket.barcode;
        PLog.i("isDefaultReceipt : "+isDefaultReceipt+"\n" +
                "isBlankPaper : "+isBlankPaper+"\n" +
                "isViolation : "+isViolation+"\n" +
                "shouldPrintHeader : "+shouldPrintHeader+"\n" +
                "shouldPrintFooter : "+ shouldPrintFooter +"\n" +
                "shouldPrintZPLImage : "+shouldPrintZPLImage+"\n" +
                "shouldPrintBarcode : "+shouldPrintBarcode);
    }

    private void printCheckSum(PrintableTicket ticket) {
        String fee = ticket.fee.replace("$", "").replace(".", "");
        printRotatedtext(getCheckSum(customTicketNumber, fee));
    }

    private void printBarcode(PrintableTicket ticket) {
        if (!shouldPrintBarcode)
            return;

        // The header-length spacer is applied only when a barcode is printed.
        if (ticket.headerLength != 0)
            printSpacer((int) ((ticket.headerLength * 4.15)));

        printBarCode(128, customTicketNumber, 40, 1, 1);
    }

    @Override
    protected void printFeeSchedule(Context context, PrintableTicket ticket) {
        // The fee schedule is printed for every violation; ticket.printFeeScheduleOnTicket is not
        // consulted here.
        if (!isViolation)
            return;
        super.printFeeSchedule(context, ticket);
    }

    public static class LockBoxZebraTicketBuilderFactory extends ZebraTicketBuilder.Factory {
        @Override
        public ZebraTicketBuilder makeTicketBuilder(Context context) {
            return (new LockBoxZebraTicketBuilder(context));
        }
    }
}

/*
 * Assembles one ticket as a ZPL label string on the shared ZebraTicketBuilder state: getTicket
 * resets the builder, then appends the optional header, barcode, body, fee schedule, footer, image
 * note and signature label to ticketStringBuilder, while setup commands go into addZPLCodes. The
 * label length is computed last from currentRow plus reserved space, so every section must be
 * appended before that step. The nested factory lets callers get this builder through the common
 * Factory type.
 */
package com.veldavik.opsmobile.printer.zebra.builder;

import android.content.Context;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.printer.UserDefs;

public class BasicBarcodeZebraTicketBuilder extends ZebraTicketBuilder {

    public BasicBarcodeZebraTicketBuilder(Context context) {
        super(context);
    }

    public static class BasicBarcodeZebraTicketBuilderFactory extends Factory {
        @Override
        public ZebraTicketBuilder makeTicketBuilder(Context context) {
            return new BasicBarcodeZebraTicketBuilder(context);
        }
    }

    @Override
    public String getTicket(Context context, PrintableTicket ticket) {

        reset();

        userDefs = UserDefs.getFormattedUserDefs(context, ticket);

        PLog.i(this.getClass().getSimpleName(), "Printing ZPL Ticket with barcode");

        userDefs = UserDefs.getFormattedUserDefs(context, ticket);
        addZPLCodes = "";

        checkForCustomPaperSize(ticket);

        if (ticket.receiptType == 0 || ticket.printHeader) {
            printHeader(context, ticket);
        }

        // ^MNN: continuous media, ^MNM: black mark sensing
        boolean backSpecified = ticket.receiptType == 0 || !ticket.blackMarkSensing;
        // Type 0 always uses continuous media; other types use black mark sensing only when the
        // ticket's flag is set. The same flag later reserves 80 extra dots of label length.
        addZPLCodes += (backSpecified == true ? "^MNN" : "^MNM");

        // headerLength is scaled by 4.15 and truncated, so a length of 10 gives a 41-dot spacer.
        if (ticket.headerLength != 0) {
            printSpacer((int) (ticket.headerLength * 4.15));
        }

        if (ticket.barcode) {
            printBarCode(128, CustomTicketNumber.get(context, ticket.ticketId), 40, 1, 1);
        }

        buildTicketBody(context, ticket);
        if (ticket.isViolation && ticket.printFeeScheduleOnTicket) {
            printFeeSchedule(context, ticket);
        }

        // footerPrinted is printFooter's return value, or false when the footer is skipped; it
        // decides whether a separator goes before the image section.
        boolean footerPrinted = (ticket.receiptType == 0 || ticket.printFooter == true) ? printFooter(context, ticket, false) : false;
        if (ticket.image != null && (ticket.printZPLImage || ticket.printImageAvailableOnline)) {
            if (footerPrinted) {
                if (TicketUtils.getPrintHorizontalBars(context)) {
                    printThinLine();
                } else {
                    printSpacer();
                }
            }

            if (ticket.printImageAvailableOnline) {
                String imageSectionString = TicketUtils.getImageSectionString(context, ticket.imageCount);
                printMultilineText(imageSectionString, 2, false);
            }

            printSpacer(20);
        }

        // These flags only reserve label length below; signature and printSignature are read from
        // the PrintableTicket class, not from this ticket.
        boolean hasImage = ticket.image != null && ticket.printZPLImage == true;
        boolean hasSignature = PrintableTicket.signature != null && PrintableTicket.printSignature == true;

        if (hasSignature) {
            printMultilineText(ticket.labelSignature, 2, false);
            printSpacer(20);
        }

        int paddingLengthPixels = 50;

        int imageContent = (hasImage) ? ImageUtils.IMAGE_DIMEN : 0;
        int sigContent = (hasSignature) ? PrintableTicket.signatureHeight : 0;
        int backBarSpace = (backSpecified) ? 80 : 0;
        // Space added past currentRow: with no image, no signature and continuous media this is 0
        // + 0 + 50 + 80 = 130 dots.
        int totalLength = (imageContent + sigContent + paddingLengthPixels + backBarSpace);

        addZPLCodes += "^LL" + (currentRow + totalLength);
        PLog.i(this.getClass().getSimpleName(), "addZPLCodes = " + addZPLCodes);


        String ticketString = "^XA"
                + addZPLCodes
                + "^POI^PW"
                + PAPER_SIZE
                + "^LH0,0"
                + "^CI28"
                + ticketStringBuilder.toString();

        return ticketString;
    }
}

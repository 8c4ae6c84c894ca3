/*
 * Builds a ZPL citation whose label length depends on the receipt type. getTicket resets the
 * builder, then adds the header, the body, an optional fee schedule, an optional QR code whose
 * base URL comes from an operator setting, and the footer. Receipt type 0 sizes the label from
 * currentRow after all content is appended; other types use a fixed length taken from
 * receiptLength.
 */
package com.veldavik.opsmobile.printer.zebra.builder;

import android.content.Context;

import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.printer.UserDefs;

public class CommonZebraTicketBuilder extends ZebraTicketBuilder {
    private static final String LOG_TAG = new StringBuilder().append("OMM:").append("CommonZebraTicketBuilder").toString();

    public CommonZebraTicketBuilder(Context context) {
        super(context);
    }

    public static class CommonZebraTicketBuilderFactory extends Factory {
        @Override
        public ZebraTicketBuilder makeTicketBuilder(Context context) {
            return new CommonZebraTicketBuilder(context);
        }
    }

    @Override
    public String getTicket(Context context, PrintableTicket ticket) {

        reset();

        userDefs = UserDefs.getFormattedUserDefs(context, ticket);

        // A null or empty setting skips the QR code entirely.
        String rmcpayQRCodeUrl = OperatorSetting.getStringOperatorSetting(context, "omm_rmcpay_qrcode_url", null);

        checkForCustomPaperSize(ticket);

        String backMarkString;

        // Type 0 always prints the header and uses continuous media (^MNN); other types print the
        // header on request and use ^MNM only when blackMarkSensing is set.
        if (ticket.receiptType == 0) {
            backMarkString =  "^MNN";
            printHeader(context, ticket);
        } else {
            if (ticket.printHeader) {
                printHeader(context, ticket);
            }
            backMarkString = ticket.blackMarkSensing == true ? "^MNM" : "^MNN";
            printSpacer((int) (ticket.headerLength + 4.15));
        }

        buildTicketBody(context, ticket);
        if (ticket.isViolation && ticket.printFeeScheduleOnTicket) {
           printFeeSchedule(context, ticket);
        }

        if (PPStringUtils. isNotEmpty(rmcpayQRCodeUrl)) {
            // The QR URL combines the configured base with the ticket id and the operator id from
            // application settings.
            String url = TicketUtils.makeCitationUrl(rmcpayQRCodeUrl, ticket.ticketId, ApplicationSettings.getOperatorId(context));
            PLog.d(LOG_TAG, "violationUrl : " + url);
            printQrCode(url);
        }


        String zpl = "";
        if (ticket.receiptType == 0){
            // Only type 0 passes true to printFooter, and its label ends 50 dots below the last
            // appended row.
            printFooter(context, ticket, true);

            zpl = backMarkString + "^LL" + (currentRow + 50);
        } else {
            if (ticket.printFooter) {
                printFooter(context, ticket, false);
            }
            // The length is receiptLength times 8 dots as a whole number, so a receiptLength of 60
            // produces "^LL480".
            zpl = backMarkString + "^LL" + (int) (ticket.receiptLength * 8.0);
        }

        // ^POI inverts the print, ^PW sets the width from PAPER_SIZE, ^LH0,0 sets the home
        // position and ^CI28 selects UTF-8 before the fields; ^XZ closes the format opened by ^XA.
        String postZPL =   "^POI^PW"
                + PAPER_SIZE
                + "^LH0,0"
                + "^CI28"
                + ticketStringBuilder.toString()
                + "^XZ";

        String ticketString = "^XA" //^XA -- start of ZPL command
                + zpl
                + postZPL;

        return ticketString;
    }

}

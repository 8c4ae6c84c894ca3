/*
 * Builds the ZPL command string for a printed ticket, using its own body layout instead of the
 * standard one. getTicket loads the formatted user-defined fields, then appends a header spacer,
 * an optional barcode, the body, an optional fee schedule and the footer to the shared
 * ticketStringBuilder while currentRow advances. It then wraps that accumulated text in ^XA…^XZ
 * with printer setup commands. The nested factory lets code that works with the base Factory type
 * obtain this builder.
 */
package com.veldavik.opsmobile.printer.zebra.builder;

import android.content.Context;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.printer.UserDefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A custom ZebraTicketBuilder
 * this breaks with the standard ZebraTicketBuilder and has its own special text
 */
public class YakimaZebraTicketBuilder extends ZebraTicketBuilder {

    /**
     * Each makeTicketBuilder call returns a new builder tied to the given context.
     */
    public static class YakimaZebraTicketBuilderFactory extends ZebraTicketBuilder.Factory {
        @Override
        public ZebraTicketBuilder makeTicketBuilder(Context context) {
            return new YakimaZebraTicketBuilder(context);
        }
    }

    public YakimaZebraTicketBuilder(Context context) {
        super(context);
    }

    @Override
    public String getTicket(Context context, PrintableTicket ticket) {
        // Runs before anything is appended for this ticket; userDefs is loaded here because
        // buildBody reads it later.
        reset();
        userDefs = UserDefs.getFormattedUserDefs(context, ticket);

        PLog.i(getClass().getSimpleName(), "Printing YakimaZebraFormat Ticket");

        // The header length is scaled and truncated toward zero, e.g. headerLength 10 gives 41.5,
        // so a spacer of 41.
        printSpacer((int) (ticket.headerLength * 4.15));

        PLog.i(getClass().getSimpleName(), "We will  " + ((ticket.barcode) ? "" : "not ") + "print a barcode");
        if(ticket.barcode){
            printBarCode(128, CustomTicketNumber.get(context, ticket.ticketId), 40, 1, 1);
            printSpacer(20);
        }

        buildBody(context, ticket);

        if (ticket.isViolation && ticket.printFeeScheduleOnTicket ) { //printFeeSchedule on Ticket
            PLog.i(getClass().getSimpleName(), "Printing Fee Schedule");
            printFeeSchedule(context, ticket);
        }

        printFooter(context, ticket, true);

        // The tear-off codes are only added when tearOffAdjustment is non-empty, e.g. "10" gives
        // "~TA10^MMT". An empty value adds nothing, and a null value would throw here.
        String yakimaSpecificAddCodes = !ticket.tearOffAdjustment.isEmpty() ? "~TA" + ticket.tearOffAdjustment + "^MMT" : "";

        PLog.i(getClass().getSimpleName(),"Yakima Specific Add Codes = " + yakimaSpecificAddCodes);

        // The setup commands go ahead of the body text built above, and ^XZ closes the label after
        // it.
        String t = "^XA"
                + yakimaSpecificAddCodes
                + "^MNM^POI"
                + "^PW"+PAPER_SIZE
                + "^LH0,0"
                + ticketStringBuilder.toString()
                + "^XZ";

        return t;
    }

    private void buildBody(Context context, PrintableTicket ticket){
        // Format the date
        Long dateMillis = Long.valueOf(ticket.date);
        Date date = new Date(dateMillis);
        // Locale.US keeps the month and weekday text in English whatever the device locale is,
        // e.g. "03/05/24 2:07 PM Tue".
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);
        String dateformatted = sdf.format(date);

        printNormaltext(ticket.paddedLabel("INFRACTION #") + ":  " + CustomTicketNumber.get(context, ticket.ticketId), 0, 10);

        // Violation
        printMultilineText(ticket.paddedLabel(ticket.labelViolation) + ":  " + ticket.violation);

        // Law
        printNormaltext(ticket.paddedLabel("LAW") + ":  " + ticket.statutecode, 0, 10);

        printNormaltext(ticket.paddedLabel("COMMITTED ON") + ":  " + dateformatted, 0, 10);

        printSpacer();

        // Fee
        String feeLabel = (ticket.showAdminFee && ticket.isViolation) ? "FINE *  :" : "FINE    :";
        String f = feeLabel + ticket.fee;
        printBigtext(f, 0, 20, 25);

        printSpacer();

        // Plate Number
        printNormaltext(ticket.paddedLabel(ticket.labelPlateNumber) + ":  " + ticket.license, 0, 10);

        // Vin Number
        if (PPStringUtils.isNotEmpty(ticket.vin))
            printNormaltext(ticket.paddedLabel(ticket.labelVinNumber) + ":  " + ticket.vin, 0, 10);

        // State
        printNormaltext(ticket.paddedLabel(ticket.labelPlateState) + ":  " + ticket.state, 0, 10);

        // Zone
        if (ticket.zone != null && ticket.zone.length() > 0)
            printMultilineText(ticket.paddedLabel(ticket.labelZone) + ":  " + ticket.zone);

        if (ticket.isZoneSpaceBased && PPStringUtils.isNotEmpty(ticket.spaceNumber))
            printNormaltext(ticket.paddedLabel(ticket.labelSpace) + ":  " + ticket.spaceNumber, 0, 10);

        // location
        if (PPStringUtils.isNotEmpty(ticket.location))
            printNormaltext(ticket.paddedLabel(ticket.labelLocation) + ":  " + ticket.location, 0, 10);

        printSpacer();

        // Vehicle Make
        if (PPStringUtils.isNotEmpty(ticket.make))
            printNormaltext(ticket.paddedLabel(ticket.labelVehicleMake) + ":  " + ticket.make, 0, 10);

        // Vehicle Model
        if (PPStringUtils.isNotEmpty(ticket.model))
            printNormaltext(ticket.paddedLabel(ticket.labelVehicleModel) + ":  " + ticket.model, 0, 10);

        // Vehicle Color
        if (PPStringUtils.isNotEmpty(ticket.color))
            printNormaltext(ticket.paddedLabel(ticket.labelVehicleColor) + ":  " + ticket.color, 0, 10);


        // Entries with an empty value or with sort "4" are skipped. Labels are uppercased with an
        // English locale so the device locale cannot change the letters. A null value or sort
        // would throw.
        if (userDefs.isEmpty() == false) {
            for (int i = 0; i < userDefs.size(); i++) {
                UserDefs.SimpleUserDefPrintObject userDef = userDefs.get(i);
                if (userDef.value.isEmpty() || userDef.sort.equals("4"))
                    continue;

                printNormaltext(ticket.paddedLabel(userDef.label.toUpperCase(Locale.ENGLISH)) + ":  " + userDef.value, 0, 10);
            }
        }


        printThinLine();
    }

    /**
     * Moves down 20 rows, draws a box 560 wide and 0 high with a border of 1 at that row (a
     * horizontal rule), then moves down 20 more. The line therefore sits in the middle of a 40-row
     * gap before the next element.
     */
    @Override
    public void printThinLine() {
        currentRow += 20;
        String s = "^FO" + 0 + "," + currentRow + "^GB" + 560 + "," + 0 + ",1^FS";
        ticketStringBuilder.append(s);
        currentRow += 20;
    }
}

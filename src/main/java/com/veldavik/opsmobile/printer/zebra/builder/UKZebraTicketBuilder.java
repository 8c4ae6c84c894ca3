/*
 * Builds a UK parking charge notice as a ZPL label made mostly of fixed English text, filling in
 * the operator's print name, PCN number, notice date, registration, make, attendant, violation,
 * location, time first seen, two charge amounts and the payment website. Each prose paragraph goes
 * through printMultilineText and is followed by addRows(SPACE_LARGE), while single lines pass
 * SPACE_LARGE straight to printNormaltext. The date format comes from the omm_ticket_date_format
 * operator setting.
 */
package com.veldavik.opsmobile.printer.zebra.builder;

import android.content.Context;

import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.printer.UserDefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UKZebraTicketBuilder extends ZebraTicketBuilder {

    /**
     * This gap of 35 is added after each paragraph and is passed as the spacing argument of most
     * single lines.
     */
    private int SPACE_LARGE = 35;

    public static class UKZebraTicketBuilderFactory extends ZebraTicketBuilder.Factory{

        public ZebraTicketBuilder makeTicketBuilder(Context context) {
            return new UKZebraTicketBuilder(context);
        }
    }

    public UKZebraTicketBuilder(final Context context) {
        super(context);
    }

    @Override
    public String getTicket(final Context context, final PrintableTicket ticket) {

        // Create a clean slate
        reset();

        // Get formatted user defined fields
        userDefs =  UserDefs.getFormattedUserDefs(context, ticket);

        // get our full-length date string
        Long l = Long.valueOf(ticket.date);
        Date date = new Date(l);

        // The pattern falls back to a month/day/two-digit-year, 12-hour default when the setting
        // is unset; Locale.US keeps month, weekday and AM/PM names in English.
        SimpleDateFormat formatter = new SimpleDateFormat(OperatorSetting.getStringOperatorSetting(context, "omm_ticket_date_format", "MM/dd/yy h:mm a EEE"), Locale.US);
        String dateString = formatter.format(date);

        String dummyString = "PARKING CHARGE NOTICE (PCN) FOR BREACH OF PARKING CONDITIONS";
        printMultilineText(dummyString, 2, false);
        addRows(SPACE_LARGE);

        dummyString = "ISSUED BY " + ApplicationSettings.getOperatorPrintName(context);
        printNormaltext(dummyString, 2, SPACE_LARGE);

        dummyString = "-------------------------------------";
        printNormaltext(dummyString, 2, SPACE_LARGE);
        dummyString = "PCN NUMBER          : "+ ticket.ticketNumber;
        printNormaltext(dummyString, 0, SPACE_LARGE);
        dummyString = "Date of this Notice : "+ dateString;
        printNormaltext(dummyString, 0);
        dummyString = "Vehicle Registration: "+ ticket.license;
        printNormaltext(dummyString, 0);
        dummyString = "Make                : "+ ticket.make;
        printNormaltext(dummyString, 0, SPACE_LARGE);

        dummyString = "Car Park Attendant " +ticket.officer + " has reasonable cause to believe that the following breach of the parking terms and conditions has taken place on private land managed by "+ ApplicationSettings.getOperatorPrintName(context);
        printMultilineText(dummyString, 0, false);
        addRows(SPACE_LARGE);

        printNormaltext(ticket.violation, 0, SPACE_LARGE);
        printNormaltext("At location:", 0, SPACE_LARGE);
        printNormaltext(ticket.location, 0, SPACE_LARGE);
        printNormaltext("Time first seen: " + ticket.chalkingMatchDate, 0, SPACE_LARGE);

        dummyString = "The terms and conditions are clearly and prominently displayed and agreed to by the driver by the act of parking the vehicle at the above location.";
        printMultilineText(dummyString, 0, false);
        addRows(SPACE_LARGE);

        // feeSchedueleItems must hold at least two entries: index 1 is quoted as the full charge
        // and index 0 as the discounted amount, and fewer entries throw IndexOutOfBoundsException.
        dummyString = "A PARKING CHARGE OF "+"\u00A3"+ticket.feeSchedueleItems.get(1).getTotalfine()+" IS NOW DUE WITHIN 28 DAYS OF THE DATE OF THIS NOTICE.";
        printMultilineText(dummyString, 0, false);
        addRows(SPACE_LARGE);

        dummyString = "A discounted amount of "+"\u00A3"+ticket.feeSchedueleItems.get(0).getTotalfine()+" will be accepted in full and final settlement if received within 14 days of the date of this notice.";
        printMultilineText(dummyString, 0, false);
        addRows(SPACE_LARGE);

        dummyString = "This contravention can be viewed and paid on our website: " + ApplicationSettings.getViolationsWebUrl(context);
        printMultilineText(dummyString, 0, false);
        addRows( SPACE_LARGE);

        printNormaltext("Please see over for further information.", 0);

        // The label is ^XA, addZPLCodes, inverted orientation, PAPER_SIZE as width, home at 0,0
        // and ^CI28 so the pound sign goes out as UTF-8; this method never calls
        // checkForCustomPaperSize, so PAPER_SIZE is whatever value the builder already holds.
        return  "^XA"+addZPLCodes+"^POI^PW"+PAPER_SIZE+"^LH0,0"+ "^CI28"+ticketStringBuilder.toString();
    }
}

/*
 * Produces a ZPL label in the Salt Lake City layout for a PrintableTicket and overrides the
 * footer. getTicket resets the builder and loads the formatted user-defined fields that buildBody
 * reads later, then prints header, barcode, body and footer in that order. For receiptType 0 the
 * header and a ruled footer are always printed, and the label length follows the rows used. Any
 * other receipt type honours the ticket's printHeader and printFooter flags, adds a blank header
 * gap, may switch to mark sensing and takes a fixed length from receiptLength. The finished string
 * is closed with ^XZ.
 */
package com.veldavik.opsmobile.printer.zebra.builder;

import android.content.Context;

import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.printer.UserDefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaltLakeCityZebraTicketBuilder extends ZebraTicketBuilder {

    public static class SaltLakeCityZebraTicketBuilderFactory extends ZebraTicketBuilder.Factory{

        public ZebraTicketBuilder makeTicketBuilder(Context context) {
            return new SaltLakeCityZebraTicketBuilder(context);
        }
    }

    public SaltLakeCityZebraTicketBuilder(final Context context) {
        super(context);
    }

    @Override
    public String getTicket(final Context context, final PrintableTicket ticket) {

        // Create a clean slate
        reset();

        // Get formatted user defined fields
        userDefs =  UserDefs.getFormattedUserDefs(context, ticket);

        PLog.i(this.getClass().getSimpleName(), "Printing SaltLakeCityFormat Ticket");

        // check for custom paper size first
        checkForCustomPaperSize(ticket);

        // adjust the way the label is continuous or non-continuous.
        String continuousType = "^MNN";

        // receiptType 0 always prints the header; other types print it only when printHeader is
        // set, then add a gap of headerLength times 4.15, truncated, so a headerLength of 10 gives
        // 41.
        if(ticket.receiptType == 0){
            printHeader(context, ticket);
        }else{
            if(ticket.printHeader){
                printHeader(context, ticket);
            }

            // print a blank header space at the top of the label
            int adjacent = (int) (ticket.headerLength * 4.15d);
            printSpacer(adjacent);

            // Mark sensing (^MNM) replaces continuous media only for non-zero receipt types;
            // receiptType 0 keeps ^MNN even with blackMarkSensing set.
            if (ticket.blackMarkSensing) {
                continuousType = "^MNM";
            }
        }


        // print the barcode
        printBarCode( 128, CustomTicketNumber.get(context, ticket.ticketId), 40, 1, 1);

        // build the body of the ticket
        buildBody(ticket, context);

        // build the footer of the ticket
        int labelLengthZPL;
        // The length is worked out after the body and footer because for receiptType 0 it reads
        // currentRow after them: a currentRow of 900 yields ^LL950, a 50 margin below the last
        // row. Other types use receiptLength times 8, truncated, so 100 yields ^LL800 whatever the
        // content is.
        if(ticket.receiptType == 0){
            printFooter(context, ticket, true);
            labelLengthZPL = currentRow+50;
            continuousType += ("^LL"+labelLengthZPL);
        }else{
            if(ticket.printFooter){
                printFooter(context, ticket, false);
            }

            labelLengthZPL = ((int)(ticket.receiptLength*8));
            continuousType += ("^LL"+labelLengthZPL);
        }

        // The ^LL length travels inside continuousType, right after the media mode command, and
        // ^XZ ends the format.
        return "^XA"+continuousType+"^POI^PW"+PAPER_SIZE+"^LH0,0"+ticketStringBuilder.toString()+"^XZ";
    }

    /**
     * Prints the operator's print instructions, when there are any, followed by a one-row spacer,
     * then a thick rule when drawLine is true; it returns true if either was added and false if
     * nothing printed. getTicket passes drawLine as true only for receiptType 0.
     */
    @Override
    public boolean printFooter(final Context context, final PrintableTicket ticket, final boolean drawLine) {

        boolean printed = false;

        // Get footer text from settings
        String printInstructions = ApplicationSettings.getPrintInstructions(context);

        // Print the footer
        if (printInstructions.length() > 0) {
            printMultilineText(printInstructions, 2, false);
            printSpacer(1);
            printed = true;
        }

        // One line to separate ticket body from footer
        if (drawLine) {
            printThickLine();
            printed = true;
        }

        return printed;
    }

    /**
     * Lays out everything between the barcode and the footer and reads the userDefs field, so
     * getTicket has to load that field first. A non-violation gets a WARNING banner above the
     * citation, fine and plate. Most detail lines pass 15 as the third argument, dropping to 10
     * when printedSpacer shows the line follows a multiline zone or notes block; each line clears
     * the flag once it has used it.
     */
    private void buildBody(final PrintableTicket ticket, final Context context) {


        // get our full-length date string
        Long l = Long.valueOf(ticket.date);
        // ticket.date is taken as epoch milliseconds; Locale.US keeps the weekday and AM/PM text
        // in English.
        Date date = new Date(l);
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);
        String dateString = formatter.format(date);

        if(!ticket.isViolation){
            printBigtext("WARNING", 2, 40);
        }

        // print the citation number
        printBigText(ticket.labelCitationNumber, CustomTicketNumber.get(context, ticket.ticketId), 20, 25, 273, 315);

        // print the fine
        if(ticket.showAdminFee && ticket.isViolation){
            printBigText("FINE*", ticket.fee, 20, 25, 273, 315);
        } else {
            printBigText("FINE", ticket.fee, 20, 25, 273, 315);
        }

        // print label plate number
        printBigText(ticket.labelPlateNumber, ticket.license, 20, 25, 273, 315);
        printSpacer();

        String violationString =  ticket.paddedLabel(ticket.labelViolation)+":  "+ticket.violation;
        printMultilineText(violationString);

        // The statute code is always printed, under the fixed label ORDINANCE, whether or not it
        // has a value.
        String statuteCodeString  = ticket.paddedLabel("ORDINANCE")+":  "+ticket.statutecode;
        printNormaltext(statuteCodeString, 0, 10, 15);

        String issueDateString = ticket.paddedLabel(ticket.labelIssueDate)+":  "+dateString;
        printNormaltext(issueDateString, 0, 10, 15);

        String stateString = ticket.paddedLabel(ticket.labelPlateState)+":  "+ticket.state;
        printNormaltext(stateString, 0, 10, 0);

        boolean printedSpacer =false;

        printSpacer();

        // The zone prints only when it is present and print_zone_on_violation is on (default
        // true); being multiline, it sets the flag for the line after it.
        if(ticket.zone != null && ticket.zone.length() > 0 && OperatorSetting.getBooleanOperatorSetting(context, "print_zone_on_violation", true)){
            String zoneString = ticket.paddedLabel(ticket.labelZone)+":  "+ticket.zone;
            printMultilineText(zoneString);
            printedSpacer = true;
        }

        if(ticket.isZoneSpaceBased && PPStringUtils.isNotEmpty(ticket.spaceNumber)){
            String spaceString = ticket.paddedLabel(ticket.labelSpace)+":  "+ticket.spaceNumber;
            // For example, after a printed zone the space line gets 10 and clears the flag, so the
            // location line after it gets 15 again.
            printNormaltext(spaceString, 0, (printedSpacer ? 10 : 15), 10);
            printedSpacer = false;
        }

        if(  PPStringUtils.isNotEmpty(ticket.location) ){
            String locationString = ticket.paddedLabel(ticket.labelLocation)+":  "+ticket.location;
            printNormaltext(locationString, 0, (printedSpacer ? 10 : 15), 10);
            printedSpacer = false;
        }

        if(ticket.chalkingMatchDate != null && ticket.chalkingMatchDate.length() > 0){
            String chalkTimeString = ticket.paddedLabel(ticket.labelChalkTime)+":  "+ticket.chalkingMatchDate;
            printNormaltext(chalkTimeString, 0, (printedSpacer ? 10 : 15), 10);
            printedSpacer = false;
        }

        if(ticket.chalkingMatchTimeLimit != null && ticket.chalkingMatchTimeLimit.length() > 0){
            String limitString = ticket.paddedLabel(ticket.labelTimeLimit)+":  "+ticket.chalkingMatchTimeLimit;
            printNormaltext(limitString, 0, (printedSpacer ? 10 : 15), 10);
            printedSpacer = false;
        }

        if(ticket.chalkingMatchDifference > 0){
            String differenceString = ticket.paddedLabel(ticket.labelOverLimit)+":  "+ ViewUtils.getTimeDifferenceString(ticket.chalkingMatchDifference);
            printNormaltext(differenceString, 0, (printedSpacer ? 10 : 15), 10);
            printedSpacer = false;
        }

        // Add the user fields to the end
        if (!userDefs.isEmpty()) {
            for (int i = 0; i < userDefs.size(); i++) {
                UserDefs.SimpleUserDefPrintObject udo = userDefs.get(i);
                // Only entries with a non-empty value print; labels are upper-cased with
                // Locale.ENGLISH so the output does not depend on the device locale.
                if (!udo.value.isEmpty()) {
                    String defsString = ticket.paddedLabel(udo.label.toUpperCase(Locale.ENGLISH))+":  "+udo.value;
                    printNormaltext(defsString, 0, (printedSpacer ? 10 : 15), 10);
                    printedSpacer = false;
                }
            }
        }

        // The unconditional spacers split the location, chalking and user-field block from the
        // vehicle block, and that block from the notes; they print even when a block comes out
        // empty.
        printSpacer();

        if( PPStringUtils.isNotEmpty( ticket.make)){
            String makeString = ticket.paddedLabel(ticket.labelVehicleMake)+":  "+ticket.make;
            printNormaltext(makeString, 0, (printedSpacer ? 10 : 15), 10);
            printedSpacer = false;
        }

        if( PPStringUtils.isNotEmpty( ticket.model)){
            String modelString = ticket.paddedLabel(ticket.labelVehicleModel)+":  "+ticket.model;
            printNormaltext(modelString, 0, (printedSpacer ? 10 : 15), 10);
            printedSpacer = false;
        }

        if( PPStringUtils.isNotEmpty( ticket.color)){
            String colorString = ticket.paddedLabel(ticket.labelVehicleColor)+":  "+ticket.color;
            printNormaltext(colorString, 0, (printedSpacer ? 10 : 15), 10);
            printedSpacer = false;
        }

        // Here the VIN sits with the other vehicle details instead of near the issue date.
        if( PPStringUtils.isNotEmpty( ticket.vin)){
            String vinString = ticket.paddedLabel(ticket.labelVinNumber)+":  "+ticket.vin;
            printNormaltext(vinString, 0, (printedSpacer ? 10 : 15), 10);
            printedSpacer = false;
        }

        printSpacer();

        if(PPStringUtils.isNotEmpty(ticket.notes)){
            String notesString = ticket.paddedLabel(ticket.labelNotes)+":  "+ticket.notes;
            printMultilineText(notesString);
            // Notes are multiline, so the officer line after them gets 10 instead of 15.
            printedSpacer = true;
        }

        if(PPStringUtils.isNotEmpty(ticket.officer)){
            String officerString = ticket.paddedLabel(ticket.labelOfficer)+":  "+ticket.officer;
            printNormaltext(officerString, 0, (printedSpacer ? 10 : 15), 10);
        }

        // The operator preference closes the body with a thin rule or two blank spacers.
        if(TicketUtils.getPrintHorizontalBars(context)){
            printThinLine();
        }else{
            printSpacer();
            printSpacer();
        }
    }
}

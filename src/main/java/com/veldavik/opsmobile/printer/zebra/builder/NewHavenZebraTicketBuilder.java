/*
 * Renders a PrintableTicket as a ZPL label string in a fixed layout: an optional blank header gap
 * and barcode, large citation, fine and plate lines, then labelled detail groups, user-defined
 * fields, vehicle data, notes and officer, with an optional fee schedule and image note at the
 * end. getTicket calls reset() before any output is added, then works through the print helpers it
 * inherits from ZebraTicketBuilder. A group of optional lines is followed by a spacer only when at
 * least one of its lines printed. The nested factory hands out this layout through the
 * ZebraTicketBuilder.Factory type.
 */
package com.veldavik.opsmobile.printer.zebra.builder;

import android.content.Context;

import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.printer.UserDefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewHavenZebraTicketBuilder extends ZebraTicketBuilder {

    public static class NewHavenZebraTicketBuilderFactory extends ZebraTicketBuilder.Factory{

        public ZebraTicketBuilder makeTicketBuilder(Context context) {
            return new NewHavenZebraTicketBuilder(context);
        }
    }

    public NewHavenZebraTicketBuilder(final Context context) {
        super(context);
    }

    @Override
    public String getTicket(final Context context, final PrintableTicket ticket) {
        boolean isContinuousAllowed = false;
        reset();
        userDefs = UserDefs.getFormattedUserDefs(context, ticket);

        // get our full-length date string
        Long l = Long.valueOf(ticket.date);
        // ticket.date is treated as epoch milliseconds; the pattern gives month/day/two-digit
        // year, 12-hour time with AM/PM and a short weekday, and Locale.US keeps the AM/PM marker
        // and weekday in English whatever the device locale is.
        Date date = new Date(l);
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);
        String dateString = formatter.format(date);
        userDefs = UserDefs.getFormattedUserDefs(context, ticket);

        // check for custom paper size first
        checkForCustomPaperSize(ticket);
        // Continuous media (^MNN) is used unless the ticket has a non-zero receiptType with
        // blackMarkSensing on, which switches to mark sensing (^MNM); for example, receiptType 0
        // stays continuous even when blackMarkSensing is true.
        isContinuousAllowed = !(ticket.receiptType != 0 && ticket.blackMarkSensing);

        // adjust the way the label is continuous or non continuous.
        addZPLCodes += (isContinuousAllowed ? "^MNN" : "^MNM");

        // print a blank header space at the top of the label
        if (ticket.headerLength != 0) {
            // headerLength is scaled by 4.15 and truncated, so a headerLength of 10 gives a spacer
            // of 41; a headerLength of zero skips the gap entirely.
            int adjacent = (int) (ticket.headerLength * 4.15d);
            printSpacer(adjacent);
        }

        // print the barcode
        if(ticket.barcode){
            // The barcode and the citation line below both take CustomTicketNumber.get for the
            // same ticketId, so the scanned number and the printed number match.
            printBarCode( 128, CustomTicketNumber.get(context, ticket.ticketId), 40, 1, 1);
        }

        printBigText(ticket.labelCitationNumber, CustomTicketNumber.get(context, ticket.ticketId), 20, 25, 273, 315);

        // The asterisk appears only when an admin fee is shown and the ticket is a violation; a
        // warning prints plain FINE even when showAdminFee is set.
        if(ticket.showAdminFee && ticket.isViolation){
            printBigText("FINE*", ticket.fee, 20, 25, 273, 315);
        } else {
            printBigText("FINE", ticket.fee, 20, 25, 273, 315);
        }

        printBigText(ticket.labelPlateNumber, ticket.license, 20, 25, 273, 315);

        //space
        printSpacer();

        //violation
        String viString = PrintableTicket.padRight(ticket.labelViolation, 15)+":  "+ticket.violation;
        // Each detail line is the label run through padRight with width 15, then ':  ' and the
        // value; the violation uses the multiline printer because its text can run past one row.
        printMultilineText(viString, 0, true, 18);

        String issueDateString = PrintableTicket.padRight(ticket.labelIssueDate, 15)+":  "+dateString;
        printNormaltext(issueDateString, 0, 10);

        // The VIN, space and location lines are left out when their value is empty, so the section
        // shrinks instead of showing bare labels.
        if (PPStringUtils.isNotEmpty(ticket.vin)) {
            String vinString = PrintableTicket.padRight(ticket.labelVinNumber, 15)+":  "+ticket.vin;
            printNormaltext(vinString, 0, 10);
        }

        String stateString = PrintableTicket.padRight(ticket.labelPlateState, 15)+":  "+ticket.state;
        printNormaltext(stateString, 0, 10);

        // The zone prints only when it is non-empty and the operator setting
        // print_zone_on_violation is on; the setting counts as true when it is unset.
        if(ticket.zone != null && ticket.zone.length() > 0 && OperatorSetting.getBooleanOperatorSetting(context, "print_zone_on_violation", true)){
            String zoneString = PrintableTicket.padRight( ticket.labelZone, 15)+":  "+ticket.zone;
            printMultilineText(zoneString, 0, true, 18);
        }

        // The space number is shown only for space-based zones and only when it has a value.
        if(ticket.isZoneSpaceBased && PPStringUtils.isNotEmpty(ticket.spaceNumber)){
            String spaceString = PrintableTicket.padRight(ticket.labelSpace, 15)+":  "+ticket.spaceNumber;
            printNormaltext(spaceString, 0, 10);
        }

        if(  PPStringUtils.isNotEmpty(ticket.location) ){
            String locationString = PrintableTicket.padRight(ticket.labelLocation, 15)+":  "+ticket.location;
            printNormaltext(locationString, 0, 10);
        }

        //space
        printSpacer();

        // Records whether the current group printed anything, so the spacers after the chalking,
        // user-defined and vehicle groups appear only for groups that are not empty; it is cleared
        // after each spacer so the next group starts fresh.
        boolean printedSpacer = false;

        if(ticket.chalkingMatchDate != null && ticket.chalkingMatchDate.length() > 0){
            String chalkTimeString = PrintableTicket.padRight(ticket.labelChalkTime, 15)+":  "+ticket.chalkingMatchDate;
            printNormaltext(chalkTimeString, 0, 10);
            printedSpacer = true;
        }

        if(ticket.chalkingMatchTimeLimit != null && ticket.chalkingMatchTimeLimit.length() > 0){
            String limitString = PrintableTicket.padRight(ticket.labelTimeLimit, 15)+":  "+ticket.chalkingMatchTimeLimit;
            printNormaltext(limitString, 0, 10);
            printedSpacer = true;
        }

        // The over-limit line prints only for a positive difference, which ViewUtils turns into
        // display text.
        if(ticket.chalkingMatchDifference > 0){
            String differenceString = PrintableTicket.padRight(ticket.labelOverLimit, 15)+":  "+ViewUtils.getTimeDifferenceString(ticket.chalkingMatchDifference);
            printNormaltext(differenceString, 0, 10);
            printedSpacer = true;
        }

        if(printedSpacer){
            //space
            printSpacer();
            printedSpacer = false;
        }

        if (userDefs != null && !userDefs.isEmpty()) {
            for (int i = 0; i < userDefs.size(); i++) {
                UserDefs.SimpleUserDefPrintObject udo = userDefs.get(i);
                // Entries with a null or empty value are skipped; labels are upper-cased with
                // Locale.ENGLISH so the result does not depend on the device locale, as it would
                // with Turkish dotted i.
                if (udo != null && udo.value != null) {
                    if (!udo.value.isEmpty()) {
                        String defsString = PrintableTicket.padRight(udo.label.toUpperCase(Locale.ENGLISH), 15) + ":  " + udo.value;
                        printNormaltext(defsString, 0, 10);
                        printedSpacer = true;
                    }
                }
            }
        }

        if(printedSpacer){
            //space
            printSpacer();
            printedSpacer = false;
        }

        if( PPStringUtils.isNotEmpty(ticket.make)){
            String makeString = PrintableTicket.padRight(ticket.labelVehicleMake, 15)+":  "+ticket.make;
            printNormaltext(makeString, 0, 10);
            printedSpacer = true;
        }

        if( PPStringUtils.isNotEmpty(ticket.model)){
            String modelString = PrintableTicket.padRight(ticket.labelVehicleModel, 15)+":  "+ticket.model;
            printNormaltext(modelString, 0, 10);
            printedSpacer = true;
        }

        if( PPStringUtils.isNotEmpty(ticket.color)){
            String colorString = PrintableTicket.padRight(ticket.labelVehicleColor, 15)+":  "+ticket.color;
            printNormaltext(colorString, 0, 10);
            printedSpacer = true;
        }

        // The flag is not read again after this spacer, so it is left as it is.
        if(printedSpacer) {
            //space
            printSpacer();
        }

        if(PPStringUtils.isNotEmpty(ticket.notes)){
            String notesString = PrintableTicket.padRight(ticket.labelNotes, 15)+":  "+ticket.notes;
            printMultilineText(notesString, 0, true, 18);
        }

        if(PPStringUtils.isNotEmpty(ticket.officer)){
            String officerString = PrintableTicket.padRight(ticket.labelOfficer, 15)+":  "+ticket.officer;
            printNormaltext(officerString, 0);
        }

        // The operator preference picks either a thin rule or two blank spacers to close the body.
        if(TicketUtils.getPrintHorizontalBars(context)){
            printThinLine();
        }else{
            printSpacer();
            printSpacer();
        }

        // Print fee schedule here
        if ( ticket.printFeeScheduleOnTicket){
            // The fee schedule is printed only when the ticket asks for it.
            printFeeSchedule(context, ticket);
        }

        if(ticket.image != null && ticket.imageFilePath != null) {
            // The image note appears only when both the image and its file path are set;
            // TicketUtils builds its text from imageCount.
            printMultilineText(TicketUtils.getImageSectionString(context, ticket.imageCount), 2, false );
        }

        // The label starts with ^XA, then addZPLCodes (which carries the media mode chosen above),
        // ^POI for inverted printing, ^PW with PAPER_SIZE as the width, ^LH0,0 as label home and
        // ^CI28 for UTF-8 text, followed by the body commands.
        return "^XA" + addZPLCodes + "^POI^PW" + PAPER_SIZE + "^LH0,0"+ "^CI28" + ticketStringBuilder.toString();

    }
}

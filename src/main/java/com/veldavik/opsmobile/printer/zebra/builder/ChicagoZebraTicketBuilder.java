/*
 * Produces a fixed-layout ZPL citation. getTicket resets the shared builder and appends a rotated
 * checksum field, then printTicketInfo writes text lines, boxes and field values row by row, with
 * addRows moving currentRow down. Values come from ticket fields, including userDef slots that are
 * split or reformatted before printing. The checksum combines the ticket number with the fine in
 * cents. The accumulated ticketStringBuilder content is wrapped with a command prefix and a fixed
 * label length.
 */
package com.veldavik.opsmobile.printer.zebra.builder;

import android.content.Context;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.printer.UserDefs;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChicagoZebraTicketBuilder extends ZebraTicketBuilder {
    public static final String LOG_TAG = PLog.makeLogTag(ChicagoZebraTicketBuilder.class);
    /**
     * Column offsets are added to initialCol to place values in the boxed sections; COL_MID_RIGHT
     * holds the right-hand field of two-column rows.
     */
    private static int COL_LEFT = 5;
    private static int COL_MID = 175;
    private static int COL_RIGHT = 380;
    private static int COL_MID_RIGHT = 285;
    private static int ROW_SPACE = 30;

    public ChicagoZebraTicketBuilder(Context context) {
        super(context);
        addZPLCodes = "^XA~TA010^MMT^AQ";

    }

    public static class ChicagoZebraTicketBuilderFactory extends Factory {
        @Override
        public ZebraTicketBuilder makeTicketBuilder(Context context) {
            return new ChicagoZebraTicketBuilder(context);
        }
    }

    @Override
    public String getTicket(Context context, PrintableTicket ticket) {

        reset();

        userDefs = UserDefs.getFormattedUserDefs(context, ticket);

        // getTicket sets the same prefix again after reset, so every ticket starts with it
        // whatever state reset leaves behind.
        addZPLCodes = "^XA~TA010^MMT^AQ";

        // Appended before printTicketInfo advances currentRow, so row 211 is measured from the
        // starting row.
        printChecksum(540, 211, getChecksum(ticket.ticketNumber, ticket.feeincents));

        printTicketInfo(ticket, 20, 125);


        // The label length stays at 1000 dots however far printTicketInfo moved currentRow.
        String ticketString = addZPLCodes + "^LL1000"
                + "^POI^PW"
                + PAPER_SIZE
                + "^LH0,0"
                + "^CI28"
                + ticketStringBuilder.toString();

        return ticketString;
    }

    /**
     * Places a field rotated by ^FW R at column initialCol and row currentRow plus initialRow in
     * font H; it does not advance currentRow.
     */
    public void printChecksum(int initialCol, int initialRow, String content) {
        ticketStringBuilder.append(
                "^FW"
                        + "R"
                        + "^FO"
                        + initialCol
                        + ","
                        + (currentRow + initialRow)
                        + "^AHB,17"
                        + "^FD"
                        + content
                        + "^FS");
    }

    @Override
    public String getTextZPL(String content, int initialCol, int initialRow, int width, int height) {
        // Uses font R for the field at (initialCol, initialRow); the ^A parameters take height
        // before width.
        return "^FO" + initialCol + "," + initialRow + "^ARN," + height + "," + width + "^FD" + content + "^FS";
    }

    public String getSmallTextZPL(String content, int initialCol, int initialRow, int width, int height) {
        return "^FO" + initialCol + "," + initialRow + "^AQN," + height + "," + width + "^FD" + content + "^FS";
    }

    /**
     * Each append uses the current currentRow, and each addRows call moves down by the given dots,
     * so changing or reordering one step shifts everything below it. Each ^GB box is drawn where
     * its section starts, and the box height must cover the rows that follow it. The initialRow
     * argument does not set the starting row; currentRow does.
     */
    public void printTicketInfo(PrintableTicket ticket, int initialCol, int initialRow) {
        ticketStringBuilder.append(getTextZPL("*** VIOLATON SUPPORTED BY", initialCol + 5, currentRow + 5, 0, 22));
        addRows(25);

        ticketStringBuilder.append(getTextZPL("*** PHOTOGRAPHS. VIEW PARKING OR", initialCol + 5, currentRow + 5, 0, 22));
        addRows(25);

        ticketStringBuilder.append(getTextZPL("*** COMPLIANCE PHOTO ONLINE:", initialCol + 5, currentRow + 5, 0, 22));
        addRows(25);

        ticketStringBuilder.append(getTextZPL("*** CITYOFCHICAGO.ORG/FINANCE", initialCol + 5, currentRow + 5, 0, 22));


        // The 500 by 260 box starts here, and the addRows steps up to the next box add up to 258
        // dots.
        addRows(60);
        ticketStringBuilder.append("^FO" + initialCol + "," + currentRow + "^GB500,260,2" + "^FS");
        ticketStringBuilder.append(getSmallTextZPL("Issue No.", initialCol + COL_LEFT, currentRow + 5, 0, 22));
        ticketStringBuilder.append(getSmallTextZPL("Date", initialCol + COL_MID, currentRow + 5, 0, 22));
        ticketStringBuilder.append(getSmallTextZPL("Time", initialCol + COL_RIGHT, currentRow + 5, 0, 22));
        addRows(28);

        ticketStringBuilder.append(getTextZPL(ticket.ticketNumber, initialCol + COL_LEFT, currentRow, 0, 24));
        ticketStringBuilder.append(getTextZPL(getDateFromUnix(ticket.date), initialCol + COL_MID, currentRow, 0, 24));
        ticketStringBuilder.append(getTextZPL(getTicketTimeFromDate(ticket.date), initialCol + COL_RIGHT, currentRow, 0, 24));
        addRows(ROW_SPACE);
        ticketStringBuilder.append(getSmallTextZPL("Officer", initialCol + COL_LEFT, currentRow, 0, 22));
        addRows(20);
        ticketStringBuilder.append(getTextZPL(ticket.officer, initialCol + COL_LEFT, currentRow, 0, 24));
        ticketStringBuilder.append(getTextZPL("ID:" + ticket.officerCode, initialCol + COL_MID, currentRow, 0, 24));
        addRows(ROW_SPACE);

        ticketStringBuilder.append(getSmallTextZPL("Agency", initialCol + COL_LEFT, currentRow, 0, 22));
        ticketStringBuilder.append(getSmallTextZPL("Unit", initialCol + COL_MID_RIGHT, currentRow, 0, 22));
        addRows(20);
        ticketStringBuilder.append(getTextZPL("CPM", initialCol + COL_LEFT, currentRow, 0, 24));
        ticketStringBuilder.append(getTextZPL("729", initialCol + COL_MID_RIGHT, currentRow, 0, 24));
        addRows(ROW_SPACE);

        ticketStringBuilder.append(getSmallTextZPL("Sub Agency", initialCol + COL_LEFT, currentRow, 0, 22));
        ticketStringBuilder.append(getSmallTextZPL("Zone Assignment", initialCol + COL_MID_RIGHT, currentRow, 0, 22));
        addRows(20);
        ticketStringBuilder.append(getTextZPL("METER ENFORCEMENT", initialCol + COL_LEFT, currentRow, 0, 24));
        ticketStringBuilder.append(getTextZPL(ticket.userDef6, initialCol + COL_MID_RIGHT, currentRow, 0, 24));
        addRows(ROW_SPACE);

        ticketStringBuilder.append(getSmallTextZPL("Location", initialCol + COL_LEFT, currentRow, 0, 22));
        ticketStringBuilder.append(getSmallTextZPL("Meter: " + ticket.userDef4, initialCol + COL_MID_RIGHT, currentRow, 0, 22));
        addRows(20);
        ticketStringBuilder.append(getTextZPL(ticket.userDef7 + " " + ticket.userDef2.toUpperCase(), initialCol + COL_LEFT, currentRow, 0, 24));
        addRows(30);
        ticketStringBuilder.append("^FO" + initialCol + "," + currentRow + "^GB500,122,2" + "^FS");
        ticketStringBuilder.append(getTextZPL("Code:" + ticket.statutecode, initialCol + COL_LEFT, currentRow, 0, 24));
        addRows(ROW_SPACE - 5);

        // The fixed ROW_SPACE * 2 + 5 = 65 step after the violation does not depend on how many
        // lines the wrap produced.
        printMultiLineBoldText(ticket.violation, initialCol, currentRow);
        addRows(ROW_SPACE * 2 + 5);
        ticketStringBuilder.append(getTextZPL("Due Now: " + ticket.fee, initialCol + COL_LEFT, currentRow, 0, 24));
        addRows(31);
        ticketStringBuilder.append("^FO" + initialCol + "," + currentRow + "^GB500,116,2" + "^FS");
        ticketStringBuilder.append(getSmallTextZPL("License No ", initialCol + 5, currentRow, 0, 22));
        ticketStringBuilder.append(getSmallTextZPL("State", initialCol + 200, currentRow, 0, 22));
        ticketStringBuilder.append(getSmallTextZPL("Exp", initialCol + 305, currentRow, 0, 22));
        ticketStringBuilder.append(getSmallTextZPL("Type", initialCol + 420, currentRow, 0, 22));
        addRows(20);
        ticketStringBuilder.append(getTextZPL(ticket.license, initialCol + 5, currentRow, 0, 24));
        ticketStringBuilder.append(getTextZPL(ticket.stateAbbr, initialCol + 200, currentRow, 0, 24));

        // expDate stays empty when userDef1 is null, has no slash, has a non-numeric month or has
        // a year shorter than four characters; the exception is logged and printing continues.
        String expDate = "";
        String userDef1 = ticket.userDef1;

        // Expiration is formatted as MM/YY
        try {
            String[] temp;
            temp = userDef1.split("/");

            // A one-digit month gets a leading zero and the year keeps characters 2 and 3, so
            // "3/2025" becomes "03/25".
            int month = Integer.parseInt(temp[0]);
            if (month < 10){
                temp[0] = "0"+ temp[0];
            }

            expDate = temp[0] + "/" + temp[1].substring(2,4) ;
        } catch (Exception e) {
            PLog.e(LOG_TAG,e);
        }

        ticketStringBuilder.append(getTextZPL(expDate, initialCol + 305, currentRow, 0, 24));

        // userDef3 and userDef5 must contain "::", and the second piece is printed, so "A::PAS"
        // prints "PAS"; without the separator the index access throws, and nothing here catches
        // it.
        String typeOfPlate = ticket.userDef3.split("::")[1];
        ticketStringBuilder.append(getTextZPL(typeOfPlate, initialCol + 420, currentRow, 0, 24));
        addRows(ROW_SPACE);
        ticketStringBuilder.append(getSmallTextZPL("VIN: " + ticket.vin, initialCol + 5, currentRow, 0, 22));
        addRows(28);

        String make = ticket.userDef5.split("::")[1];
        ticketStringBuilder.append(getTextZPL("Make:" + make, initialCol + 5, currentRow, 0, 24));
        addRows(ROW_SPACE + 5);

        ticketStringBuilder.append("^FO" + initialCol + "," + currentRow + "^GB500,110,2" + "^FS");
        // Notes go in the 110-dot box drawn just above; the wrap stops after five lines, so the
        // last line starts 100 dots into the box.
        printMultiLineText(ticket.notes, initialCol, currentRow);
        addRows(108);
        ticketStringBuilder.append("^FO" + initialCol + "," + currentRow + "^GB500,142,2" + "^FS");
        addRows(140);
        ticketStringBuilder.append(getTextZPL("I certify that the facts and, if applicable", initialCol, currentRow, 0, 22));
        addRows(20);
        ticketStringBuilder.append(getTextZPL("images set forth are true and correct", initialCol, currentRow, 0, 22));
    }

    /**
     * Word-wraps str into lines of at most 40 characters, counting the trailing space, placed 25
     * dots apart from initialRow. Once four lines have been emitted, the fifth ends with "..." as
     * soon as the next word would pass 37 characters, and the remaining words are dropped.
     * Splitting with limit -1 keeps empty pieces, so repeated spaces survive into the output.
     */
    private void printMultiLineText(String str, int initialCol, int initialRow) {
        String strAry[] = str.split(" ", -1);
        String finalStr = "";
        int row = 0;

        for (int i = 0; i < strAry.length; i++) {
            if (row == 4 && (finalStr + strAry[i]).length() + 1 > 37) {
                ticketStringBuilder.append(getTextZPL(finalStr + "...", initialCol + 5, initialRow, 0, 22));
                return;
            }
            if ((finalStr + strAry[i]).length() + 1 > 40) {
                ticketStringBuilder.append(getTextZPL(finalStr, initialCol + 5, initialRow, 0, 22));
                initialRow += 25;
                row++;
                finalStr = "";
            }
            finalStr += strAry[i] + " ";
        }
        if (finalStr.length() > 0) {
            ticketStringBuilder.append(getTextZPL(finalStr, initialCol + 5, initialRow, 0, 22));
        }
    }

    /**
     * Same wrapping with limits of 30 and 27 characters and font height 28, still stepping 25 dots
     * per line.
     */
    private void printMultiLineBoldText(String str, int initialCol, int initialRow) {
        String strAry[] = str.split(" ", -1);
        String finalStr = "";
        int row = 0;

        for (int i = 0; i < strAry.length; i++) {
            if (row == 4 && (finalStr + strAry[i]).length() + 1 > 27) {
                ticketStringBuilder.append(getTextZPL(finalStr + "...", initialCol + 5, initialRow, 0, 28));
                return;
            }
            if ((finalStr + strAry[i]).length() + 1 > 30) {
                ticketStringBuilder.append(getTextZPL(finalStr, initialCol + 5, initialRow, 0, 28));

                initialRow += 25;
                row++;
                finalStr = "";
            }
            finalStr += strAry[i] + " ";
        }
        if (finalStr.length() > 0) {
            ticketStringBuilder.append(getTextZPL(finalStr, initialCol + 5, initialRow, 0, 28));
        }
    }


    private static String getPlateTypeLabel(String plate) {
        String validPlate = plate.replace(" ", "");
        validPlate = validPlate.toUpperCase();
        String plateTypeLabel = (String) validPlate.subSequence(0, 3);
        return plateTypeLabel;
    }

    /**
     * timeString holds milliseconds since the epoch and is formatted as 12-hour time with AM/PM in
     * the default time zone and locale.
     */
    private static String getTicketTimeFromDate(String timeString) {
        Date date = new Date(Long.parseLong(timeString));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
        return simpleDateFormat.format(date);
    }

    /**
     * Same millisecond parse, formatted as the short weekday name followed by the date with no
     * zero padding on month or day.
     */
    private static String getDateFromUnix(String unixString) {
        Date date = new Date(Long.parseLong(unixString));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE M/d/yyyy");

        return simpleDateFormat.format(date);
    }

    /**
     * Builds the ticket number, three spaces, the fine padded to six digits, two spaces and the
     * check digit: "12" and "50" give "12   000050  0". The check digit is computed from the
     * unpadded fineCents.
     */
    private static String getChecksum(String ticketNumber, String fineCents) {
        StringBuilder checksumBuilder = new StringBuilder();

        checksumBuilder.append(ticketNumber).append("   ");
        checksumBuilder.append(formatFineForChecksum(fineCents)).append("  ");
        checksumBuilder.append(getChecksumCheckDigit(ticketNumber, fineCents));
        return checksumBuilder.toString();
    }

    private static String formatFineForChecksum(String fine) {
        // Left-pads with zeros to six characters; longer values pass unchanged.
        while (fine.length() < 6) {
            fine = "0" + fine;
        }
        return fine;
    }

    // Sum of digits with every odd-indexed digit doubled, modulo 10
    private static String getChecksumCheckDigit(String ticketNumber, String fine) {
        // Indexes run over the joined string, so the ticket number's length decides which fine
        // digits are doubled. For "12" + "50" the sum is 1 + 2*2 + 5 + 0*2 = 10, giving "0".
        // Doubled values are added whole, not digit-summed.
        String wholeInfo = ticketNumber + fine;
        int sum = 0;

        for (int i = 0; i < wholeInfo.length(); i++) {
            char charAt = wholeInfo.charAt(i);
            int intVal = Character.getNumericValue(charAt);

            if (i % 2 != 0) {
                intVal = intVal * 2;
            }
            sum += intVal;
        }
        return Integer.toString(sum % 10);
    }

}

/*
 * Builds Zebra ZPL label text for parking tickets and event payment receipts. It appends
 * positioned field commands (^FO x,y followed by text, bar, barcode, QR or graphic data) to one
 * shared StringBuilder, while currentRow serves as a vertical cursor in dots. Every print helper
 * both writes at currentRow and moves it down, so the order of calls alone sets the vertical
 * layout. reset clears the builder and puts the cursor at row 100 before a new label.
 * checkForCustomPaperSize may change the width and wrap length before layout. getEventTicket and
 * getAlertText wrap fields in ^XA…^XZ with a label length taken from the final row.
 */
package com.veldavik.opsmobile.printer.zebra.builder;

import android.content.Context;

import com.veldavik.opsmobile.core.common.EventTicket;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.printer.CommonCode;
import com.veldavik.opsmobile.printer.UserDefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"unused", "SameParameterValue"})
public abstract class ZebraTicketBuilder extends CommonCode {
    // Line separator used only inside the QR code command, which spreads the field across several
    // lines.
    private static final String LF = "\n";
    final double FIXED_LENGTH_SCALING = 8;
    final double FIXED_HEADER_SCALING = 4.15;
    // Left offset in dots. It is added to most start columns and subtracted from PAPER_SIZE to
    // give the usable width.
    protected final int PAPER_MARGIN = 15;
    //adjustment subtracted from the start position when centering text
    private final int PAPER_CENTER_ADJUST = 35;
    // Default number of spaces put before each wrapped continuation line by printMultilineText.
    private final int TWENTY_TWO_SPACES = 22;
    // Print width in dots, written into ^PW. Change it through setPaperSize, because assigning the
    // field directly leaves PAPER_SIZE_MINUS_RIGHT_MARGIN at its old value.
    public int PAPER_SIZE = 576;
    // Y coordinate in dots where the next field is placed. It starts at 0 on construction but at
    // 100 after reset.
    int currentRow = 0;
    public String addZPLCodes = "";
    // Holds only field commands. The ^XA/^XZ wrapper and label length are added when a finished
    // label string is built.
    StringBuilder ticketStringBuilder = new StringBuilder();
    // Horizontal offset added to left-aligned start columns. When it is 0, thin lines start at x=0
    // and span the usable width instead of being inset.
    protected int SHIFT = 0;
    // The only barcode type that printBarCode emits anything for.
    static final int BARCODE_TYPE_128 = 128;
    // Usable width, 576 - 15 = 561 by default. It is fixed at construction and recomputed only by
    // setPaperSize.
    private int PAPER_SIZE_MINUS_RIGHT_MARGIN = PAPER_SIZE - PAPER_MARGIN;
    // Default wrap length passed to writeWrap by the multiline helpers.
    private int CHARACTER_PER_LINE = 43;
    // Optional extra label/value pairs for buildTicketBody. The list may be null, and null entries
    // or empty values are skipped.
    ArrayList<UserDefs.SimpleUserDefPrintObject> userDefs;
    // Lets printFeeSchedule leave out the closing bar or spacer even when it printed something.
    protected boolean mPrintSpacerAfterFeeSchedule = true;

    // The context is not kept. All layout state comes from the field initialisers.
    public ZebraTicketBuilder(Context context) {
    }

    public abstract String getTicket(Context act, PrintableTicket ticket);

    // Returns only the accumulated fields, without the ^XA/^XZ wrapper or label length.
    public String getCurrentTicket() {
        return ticketStringBuilder.toString();
    }

    // Lays out an event payment receipt from the static EventTicket fields and the current time.
    // It does not clear earlier content, so call reset first or these fields follow whatever is
    // already in the builder.
    public String getEventTicket(Context act) {
        String printName = ApplicationSettings.getOperatorPrintName(act);

        Date date = new Date();
        // Pattern comes from an operator setting with a fallback. Locale.US keeps month and
        // weekday names in English whatever the device language.
        String formatString = OperatorSetting.getStringOperatorSetting(act, "omm_ticket_date_format", "MM/dd/yy h:mm a EEE");
        SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.US);

        String ticketDate = formatter.format(date);

        printThickLine();
        printNormaltext(printName, 2);
        if (TicketUtils.getPrintHorizontalBars(act)) {
            printThinLine();
        } else {
            printSpacer();
        }

        printNormaltext(EventTicket.eventName, 2);
        printSpacer();
        printNormaltext("PAYMENT #    : " + EventTicket.paymentId, 0);
        printNormaltext("PAYMENT TYPE : " + EventTicket.paymentType, 0);
        printNormaltext("ISSUE DATE   : " + ticketDate, 0);
        printSpacer();
        printBigtext("FEE:" + EventTicket.fee, 2);
        printSpacer();
        printThickLine();

        // ^MNN selects continuous media, ^POI prints inverted, and ^LH0,0 puts the label home at
        // the origin. ^LL is the final row plus 50 dots, so the last field is not cut off.
        return "^XA^MNN^LL" + (currentRow + 50) + "^POI^PW" + PAPER_SIZE + "^LH0,0" + ticketStringBuilder.toString() + "^XZ";
    }

    public void addRows(int pixels) {
        currentRow = currentRow + pixels;
    }

    public void setRow(int rowToSetTo) {
        currentRow = rowToSetTo;
    }

    // Starting at 100 rather than 0 leaves a top margin before the first field.
    public void reset() {
        currentRow = 100;
        addZPLCodes = "";
        ticketStringBuilder.setLength(0);
    }

    // Prints the operator name, then the violation or warning title in a large font, then a thin
    // bar or a spacer depending on the horizontal-bars setting.
    protected void printHeader(Context act, PrintableTicket printTicketObj) {
        String printName = ApplicationSettings.getOperatorPrintName(act);
        if (printTicketObj.printThickLines) printThickLine();
        printSpacer(20);
        printNormaltext(printName, 2);
        String paymentTypeString;

        if (printTicketObj.isViolation) {
            paymentTypeString = printTicketObj.labelViolationTitle;
        } else {
            paymentTypeString = printTicketObj.labelWarningTitle;
        }

        // The title gets its own 25-dot step before and after, instead of using printText spacing.
        currentRow = currentRow + 25;

        // Character width handed to getCenterPos for the 63-dot title font. It is wider than the
        // 10 used for normal text, so longer titles are pushed further left.
        int textWidth = 30;

        int halfTextWidth = getCenterPos(paymentTypeString, textWidth, PAPER_SIZE_MINUS_RIGHT_MARGIN);
        int startPos = halfTextWidth - (PAPER_MARGIN);

        // ^A0N,63,63 selects scalable font 0 in normal orientation, 63 dots high and wide.
        String headerString = "^FO" + startPos + "," + currentRow + "^A0N,63,63^FD" + paymentTypeString + "^FS";
        ticketStringBuilder.append(headerString);

        currentRow = currentRow + 25;

        printSpacer(10);

        if (TicketUtils.getPrintHorizontalBars(act)) {
            printThinLine();
        } else {
            printSpacer();
        }
    }

    // Returns true when it printed anything: pay-online, pay-by-phone or instruction text for
    // violations, or the thick bar. Callers can use this to decide whether more spacing is needed.
    // Warnings only ever get the optional bar.
    protected boolean printFooter(Context act, PrintableTicket printTicketObj, boolean addThickBar) {
        boolean spaceAdded = false;

        if (printTicketObj.isViolation) {

            String payByPhone = ApplicationSettings.getViolationsPhoneNumber(act);
            String payOnline = ApplicationSettings.getViolationsWebUrl(act);

            String payInstructions = ApplicationSettings.getPrintInstructions(act);

            // Each block is printed only when its setting is non-empty. Each block sets
            // spaceAdded, so the return value reflects any content.
            if (payOnline.length() > 0) {
                printNormaltext(printTicketObj.labelPayOnline, 2);
                printNormaltext(payOnline, 2);
                printSpacer();
                spaceAdded = true;
            }

            if (payByPhone.length() > 0) {
                printNormaltext(printTicketObj.labelPayByPhone, 2);
                printNormaltext(ViewUtils.formatPhoneNumber(payByPhone), 2);
                printSpacer();
                spaceAdded = true;
            }

            if (payInstructions.length() > 0) {
                // Centred, with no continuation indent and the default wrap length. printSpacer(1)
                // only moves the row by 1 dot and writes nothing.
                printMultilineText(payInstructions, 2, false);
                printSpacer(1);
                spaceAdded = true;
            }
        }

        // The thick bar always makes the result true, whatever else was printed.
        if (addThickBar) {
            printThickLine();
            return true;
        }

        return spaceAdded;
    }


    // Only the alert field goes into this label. Fields already in ticketStringBuilder are not
    // included, and currentRow is not changed.
    public String getAlertText() {
        int height = currentRow + 75;
        String alertText = "Hi!";
        // The label runs 75 dots past the current row, where the alert is placed, so call reset()
        // before this.
        return "^XA^MNN^LL" + height + "^POI^PW" + PAPER_SIZE + "^LH0,0" + getPrintAlert(alertText) + "^XZ";
    }


    protected void printThinLine() {
        // With SHIFT 0 the line runs from x=0 over 561 dots. With SHIFT 20 it starts at 35 and is
        // 576 - 40 = 536 long, leaving the shift on both sides.
        int startPos = SHIFT == 0 ? 0 : SHIFT + PAPER_MARGIN;
        int len = SHIFT == 0 ? PAPER_SIZE_MINUS_RIGHT_MARGIN : PAPER_SIZE - (SHIFT * 2);
        currentRow = currentRow + 30;
        // ^GB with height 0 and thickness 1 draws a 1-dot horizontal rule, with 30 dots of space
        // above and below.
        String zpl = "^FO" + startPos + "," + currentRow + "^GB" + len + ",0,1^FS";
        ticketStringBuilder.append(zpl);
        currentRow = currentRow + 30;
    }

    protected void setPaperSize(int papersize) {
        // Keeps the derived usable width in step. For example, 832 gives 817.
        PAPER_SIZE = papersize;
        PAPER_SIZE_MINUS_RIGHT_MARGIN = PAPER_SIZE - PAPER_MARGIN;
    }

    protected void setCharacterPerLine(int characterPerLine) {
        CHARACTER_PER_LINE = characterPerLine;
    }

    /**
     * Prints a wide line.
     */
    protected void printThickLine() {
        // getPrintThickLineZPL adds its own 60 dots, so the bar lands 120 dots below the previous
        // row and the cursor ends 150 dots lower.
        currentRow += 60;
        String zpl = getPrintThickLineZPL();
        ticketStringBuilder.append(zpl);
        currentRow = currentRow + 30;
    }

    /**
     * Advances the row and returns the ZPL for a wide line.
     */
    public String getPrintThickLineZPL() {
        // Moves currentRow even when a caller only wants the string, so calling it twice moves the
        // cursor twice.
        currentRow += 60;
        // 20-dot-thick bar from x=0 across the usable width. It ignores SHIFT, unlike
        // printThinLine.
        String zpl = "^FO0," + currentRow + "^GB" + PAPER_SIZE_MINUS_RIGHT_MARGIN + ",0,20^FS";
        // The last ^GB value is the line thickness.
        return zpl;
    }


    /**
     * Prints word-wrapped text below the previous text.
     */
    protected void printMultilineText(String line) {
        // -1 means no line limit.
        printMultilineText(line, -1);
    }

    /**
     * Prints word-wrapped text below the previous text, stopping after lineToStopAt lines
     * when it is positive.
     */
    protected void printMultilineText(String line, int lineToStopAt) {
        // Left-aligned with continuation indent on. The indent width here is PAPER_MARGIN, which
        // is 15 spaces, not the 22-space default.
        printMultilineText(line, 0, true, PAPER_MARGIN, lineToStopAt);
    }

    protected void printMultilineText(String line, int justification, boolean addIndentation) {
        printMultilineText(line, justification, addIndentation, -1);
    }

    protected void printMultilineText(String line, int justification, boolean addIndentation, int lineToStopAt) {
        // Uses the 22-space continuation indent.
        printMultilineText(line, justification, addIndentation, TWENTY_TWO_SPACES, lineToStopAt);
    }

    protected void printMultilineText(String line, int justification, boolean addIndentation, int amountOfIndent, int lineToStopAt) {
        printMultilineText(line, justification, addIndentation, amountOfIndent, lineToStopAt, CHARACTER_PER_LINE);
    }

    //This is the main library for printing multiline text with easy options that many of the other wrapper functions simply call
    protected void printMultilineText(String line, int justification, boolean addIndentation, int amountOfIndent, int lineToStopAt, int characterPerLine) {

        // 15 dots above the first line. Each line then adds 15 dots, plus 10 between lines. Three
        // lines move the cursor 15+25+25+15 = 80 dots.
        currentRow = currentRow + 15;

        StringBuilder indentString = new StringBuilder();
        for (int i = 0; i < amountOfIndent; i++) {
            indentString.append(" ");
        }

        // writeWrap splits the text into lines of at most characterPerLine characters. Indentation
        // is passed along so the wrap can allow for it.
        String lines[] = writeWrap(line, addIndentation, characterPerLine);
        int numberOfLines = lines.length;

        // A positive limit drops the lines beyond it. Zero or negative prints every line.
        if (lineToStopAt > 0 && numberOfLines > lineToStopAt) {
            numberOfLines = lineToStopAt;
        }

        for (int i = 0; i < numberOfLines; i++) {

            int startPos;

            // Lines are trimmed first, so only the added spaces make up the indent. The first line
            // is never indented.
            String textToPrint = lines[i].trim();
            if (addIndentation) {
                if (i != 0) textToPrint = indentString + textToPrint;
            }
            startPos = SHIFT + PAPER_MARGIN;

            // Centring ignores SHIFT. It takes getCenterPos with a 10-dot character width and then
            // moves 35 dots left.
            if (justification == 2) {
                startPos = getCenterPos(textToPrint, 10, PAPER_SIZE_MINUS_RIGHT_MARGIN);
                startPos = startPos - PAPER_CENTER_ADJUST;
            }

            // Font D, 18 dots high and 10 wide, the same as printNormaltext, so wrapped and single
            // lines match.
            String printLineZPL = "^FO" + startPos + "," + currentRow + "^" + "ADN" + ",18,10^FD" + textToPrint + "^FS";
            ticketStringBuilder.append(printLineZPL);

            currentRow = currentRow + 15;

            if (i < numberOfLines - 1) {
                currentRow = currentRow + 10;
            }
        }
    }

    protected void printMultilineTextWithPadding(String line) {
        // This resolves to the four-int overload, so 22 is the line limit, and the continuation
        // indent stays at the 22-space default.
        printMultilineText(line, 0, true, TWENTY_TWO_SPACES);
    }

    protected void printMultilineBigtext(String line, int justification) {
        printMultilineBigtext(line, justification, CHARACTER_PER_LINE);
    }

    protected void printMultilineBigtext(String line, int justification, int characterPerLine) {
        // No continuation indent is used, and there is no leading gap before the first line.
        String lines[] = writeWrap(line, false, characterPerLine);

        for (int i = 0; i < lines.length; i++) {

            String textToPrint = lines[i].trim();

            int lengthOfText = 10;
            String startPos = "";

            startPos = PAPER_MARGIN + "";
            int PAPER_CENTER_ADJUST_LOCAL = 0;
            if (justification == 2) {
                // Centres with a 20-dot character width to match the 36x20 font, and then
                // subtracts the 35-dot adjustment. Left-aligned text stays at PAPER_MARGIN with no
                // SHIFT.
                startPos = getCenterPos(textToPrint, lengthOfText + 10, PAPER_SIZE_MINUS_RIGHT_MARGIN) + "";
                PAPER_CENTER_ADJUST_LOCAL = PAPER_CENTER_ADJUST;
            }

            int startPosInt = Integer.parseInt(startPos);
            startPosInt = startPosInt - PAPER_CENTER_ADJUST_LOCAL;

            String printLineZPL = "^FO" + startPosInt + "," + currentRow + "^" + "ADN" + ",36,20^FD" + textToPrint + "^FS";

            ticketStringBuilder.append(printLineZPL);

            // Line pitch is 40 dots, with 20 after the last line.
            currentRow = currentRow + 20;

            if (i < lines.length - 1) {
                currentRow = currentRow + 20;
            }
        }
    }


    /**
     * Prints the  text. <BR>
     * This is Title label left and the value to the right. These things are designed to target
     * a specific place on the paper every time. <br>
     *
     * @param title            To print on the left
     * @param value            To print on the right
     * @param topBottomSpacing Adds whitespace above the text
     * @param bottomSpacing    Adds whitespace below the text
     * @param colonStart       Where the : should start
     * @param valueStart       The value's starting position
     */
    //This was made for the printer ZPLs and formats in double text size for printer
    protected void printBigText(String title, String value, int topBottomSpacing, int bottomSpacing, int colonStart, int valueStart) {

        // The title is shifted by SHIFT, but colonStart and valueStart are absolute columns.
        // Callers must add SHIFT to them themselves, as buildTicketBody does.
        currentRow = currentRow + topBottomSpacing;
        String titleZPL = "^FO" + (SHIFT + PAPER_MARGIN) + "," + currentRow + "^ADN,36,20^FD" + title + "^FS";
        String colonZPL = "^FO" + colonStart + "," + currentRow + "^ADN,36,20^FD" + ":" + "^FS";
        String valueZPL = "^FO" + valueStart + "," + currentRow + "^ADN,36,20^FD" + value + "^FS";
        ticketStringBuilder.append(titleZPL);
        ticketStringBuilder.append(colonZPL);
        ticketStringBuilder.append(valueZPL);

        currentRow = currentRow + bottomSpacing;
    }

    // Normal text: font 18x10 with 15 dots above and below, 30 dots in all.
    protected void printNormaltext(String text, int justify) {
        int spacer = 15;
        printNormaltext(text, justify, spacer, spacer);
    }

    public void printNormaltext(String text, int justify, int bottomSpacing) {
        int height = 18;
        int width = 10;

        int spacer = 15;
        printText(text, justify, width, height, spacer, bottomSpacing);
    }

    protected void printNormaltext(String text, int justify, int topSpacing, int bottomSpacing) {
        int height = 18;
        int width = 10;

        printText(text, justify, width, height, topSpacing, bottomSpacing);
    }

    // ^FWR makes rotated the default orientation for later fields in the label. currentRow is not
    // moved, so the next field begins at the same row.
    protected void printRotatedtext(String text) {
        int height = 17;
        int width = 11;

        int spacer = 30;

        String printLineZPL = "^FWR^FO30," + (currentRow + spacer) + "^AH," + height + "," + width + "^FD" + text + "^FS";
        ticketStringBuilder.append(printLineZPL);
    }

    // Large text is as tall as big text (36) but narrower (14), with 20 dots above and below.
    protected void printLargetext(String text, int justify) {
        int height = 36;
        int width = 14;
        int spacer = 20;
        printText(text, justify, width, height, spacer, spacer);
    }

    protected void printBigtext(String text, int justify) {
        int spacer = 20;
        printBigtext(text, justify, spacer, spacer);
    }

    protected void printBigtext(String text, int justify, int bottomSpacing) {
        int height = 36;
        int width = 20;

        int spacer = 20;
        printText(text, justify, width, height, spacer, bottomSpacing);
    }

    protected void printBigtext(String text, int justify, int topSpacing, int bottomSpacing) {
        int height = 36;
        int width = 20;
        printText(text, justify, width, height, topSpacing, bottomSpacing);
    }

    // Only Code 128 is handled. Any other type appends nothing and leaves currentRow where it was.
    void printBarCode(int linearBarcodeType, String barcodeData, int height, int topSpacing, int bottomSpacing) {
        int startPos;

        switch (linearBarcodeType) {
            case BARCODE_TYPE_128:
                int barcodeXOffset = 1;
                startPos = SHIFT + PAPER_MARGIN + barcodeXOffset;

                currentRow = currentRow + topSpacing;
                String encodedVal = "^FO" + startPos + "," + currentRow + "^" + "GB";
                // ^BCN prints Code 128 in normal orientation at the given height. The three N
                // flags turn off the human-readable line, placing it above, and the UCC check
                // digit.
                encodedVal += "^BCN," + height + ",N,N,N^FD" + barcodeData + "^FS";
                ticketStringBuilder.append(encodedVal);

                // extra vertical space below the barcode
                int barcodeYOffset = 18;
                // Moves past the bars and 18 extra dots. With height 80 and 10 above and below,
                // the cursor moves 10+80+18+10 = 118.
                currentRow = currentRow + height + barcodeYOffset + bottomSpacing;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the class variables for the text printing functions.
     *
     * @param text          To print
     * @param justification 2 centers the text, 3 aligns it right, anything else aligns it left
     * @param width         Of the text. Allows for smaller and larger text
     * @param height        Of the text. Allows for smaller and larger text
     * @param topSpacing    Offsets the starting point of the text by number of pixels.
     * @param bottomSpacing Offsets the ending point of the text by number of pixels.
     * @return the end position of the text
     */
    protected int printText(String text, int justification, int width, int height, int topSpacing, int bottomSpacing) {
        // Left alignment uses SHIFT. Centring and right alignment compute their own columns and
        // ignore SHIFT.
        int startPos = SHIFT + PAPER_MARGIN;
        if (justification == 2) {
            startPos = getCenterPos(text, width, PAPER_SIZE_MINUS_RIGHT_MARGIN);
            // Centring subtracts PAPER_MARGIN, whereas printMultilineText subtracts
            // PAPER_CENTER_ADJUST, so the same text centres at a different column in the two
            // paths.
            startPos = startPos - PAPER_MARGIN;
        }
        if (justification == 3) {
            startPos = getRightPos(text, width);
        }

        startPos = printTextAtCol(text, width, height, startPos, topSpacing, bottomSpacing);

        return startPos;
    }

    /**
     * Prints the text per the parameters indicated and returns the position directly after the text.
     * If you need to ensure text can be printed together directly underneath one another use this.
     *
     * @param text          to print.
     * @param width         of the text.
     * @param height        of the text
     * @param startPosition the column to print the text at.
     * @param topSpacing    the vertical spacing above the text
     * @param bottomSpacing the vertical spacing below the text
     * @return the position after the text.
     */
    protected int printTextAtCol(String text, int width, int height, int startPosition, int topSpacing, int bottomSpacing) {
        currentRow = currentRow + topSpacing;

        String printLineZPL = getTextZPL(text, startPosition, currentRow, width, height);

        ticketStringBuilder.append(printLineZPL);
        currentRow = currentRow + bottomSpacing;

        // Estimated end column: length × width × 1.15, rounded. "ABC" at width 10 starting at 15
        // gives 15 + round(34.5) = 50, so a following field can start there on the same row.
        return startPosition + (int) Math.round(text.length() * width * 1.15);
    }

    /**
     * Prints the text in bold by printing it several times with a one pixel offset and returns
     * the position directly after the text.
     *
     * @param text          to print.
     * @param width         of the text.
     * @param height        of the text
     * @param startPosition the column to print the text at.
     * @param topSpacing    the vertical spacing above the text
     * @param bottomSpacing the vertical spacing below the text
     * @return the position after the text.
     */
    protected int printBoldTextAtCol(String text, int width, int height, int startPosition, int topSpacing, int bottomSpacing) {
        // Three passes: one row up at x, then the original row at x+1, then the original row at x.
        // The -1 and ++ cancel, so the cursor ends topSpacing + bottomSpacing lower, the same as
        // printTextAtCol.
        currentRow = currentRow + topSpacing - 1;
        printTextAtCol(text, width, height, startPosition, 0, 0);
        currentRow++;
        printTextAtCol(text, width, height, startPosition + 1, 0, 0);
        return printTextAtCol(text, width, height, startPosition, 0, bottomSpacing);
    }

    /**
     * Constructs a printer specific QR Code command for the ZPL interpreter.
     *
     * @param payload string of numbers or text to place within QR code for scanning later.
     */
    protected void printQrCode(String payload) {
        //set the start position so it is centered
        String fiveMWSpoacers = "W W W W W W W W";
        // Centres on the width of a 15-character placeholder at 10 dots per character and then
        // moves 30 dots left. The payload size does not affect the column.
        int startPos = getCenterPos(fiveMWSpoacers, 10, PAPER_SIZE_MINUS_RIGHT_MARGIN);

        //adjust the start pos to center the QR code
        startPos = startPos - 30;

        // ^BQN,2,5 is a QR model 2 code at magnification 5. In the data, "Q" sets the
        // error-correction level and "A" sets automatic input mode.
        String zpl = "^FO" + startPos + "," + currentRow + LF
                + "^BQN,2,5^FD" + "QA," + LF
                + payload + LF
                + "^FS" + LF;
        ticketStringBuilder.append(zpl);
        // A fixed 170-dot advance whatever the payload, so a long payload can produce a taller
        // code that overlaps the next field.
        currentRow += 170;
    }

    // Returns the field without appending it or moving the cursor. getAlertText places it at the
    // current row.
    protected String getPrintAlert(String alertMessage) {
        int startPos = getCenterPos(alertMessage, 10, PAPER_SIZE_MINUS_RIGHT_MARGIN);
        startPos = startPos - PAPER_MARGIN;

        int width = 10;
        int height = 18;

        return getTextZPL(alertMessage, startPos, currentRow, width, height);
    }

    // Moves 30 dots in all. The empty text field between the two halves prints nothing visible.
    protected void printSpacer() {
        currentRow += 15;

        int width = 10;
        int height = 18;
        String zpl = getTextZPL("", 0, currentRow, width, height);
        ticketStringBuilder.append(zpl);
        currentRow += 15;
    }

    // Moves the cursor only and writes no ZPL, unlike the no-argument overload.
    protected void printSpacer(int spacerHeight) {
        currentRow = currentRow + spacerHeight;
    }

    // The currentRow parameter shadows the field. The row is whatever the caller passes, and the
    // cursor is left unchanged.
    protected String getTextZPL(String text, int startPos, int currentRow, int width, int height) {
        String zpl = "^FO" + startPos + "," + currentRow + "^" + "ADN" + "," + height + "," + width + "^FD" + text + "^FS";
        return zpl;
    }


    // Returns only the ^FO position and the ^GFA header, ending in a comma. The hex image data has
    // to follow, and nothing is appended to the builder or the cursor.
    public String printImageASCII(int imageHeight, int xOffset) {

        // Centres an IMAGE_DIMEN-wide image in the usable width, and xOffset then nudges it
        // sideways.
        int centeredPosition = (PAPER_SIZE_MINUS_RIGHT_MARGIN - ImageUtils.IMAGE_DIMEN) / 2;
        centeredPosition += xOffset;

        // Bytes per row is the width in bits rounded up to whole bytes; a 100-dot width needs 13.
        // The total is that times imageHeight.
        int rowBytesCount = (ImageUtils.IMAGE_DIMEN + 7) / 8;
        int totalBytesCount = imageHeight * rowBytesCount;
        //^GFA takes the total byte count twice, followed by the number of bytes per row.

        String zpl;
        zpl = "^FO" + centeredPosition + "," + currentRow + "^GFA" + "," + totalBytesCount + "," + totalBytesCount + "," + rowBytesCount + ",";
        return zpl;
    }

    // Prints the ticket details in a fixed order: number, violation, statute, date, fee, vehicle
    // ids, location, chalk data, user fields, vehicle description, notes, officer. Each optional
    // line appears only when its value is present or its setting allows it.
    protected void buildTicketBody(Context act, PrintableTicket printTicketObj) {
        // printTicketObj.date is treated as milliseconds since the epoch.
        Long ld = Long.valueOf(printTicketObj.date);
        Date date = new Date(ld);

        String formatString = OperatorSetting.getStringOperatorSetting(act, "omm_ticket_date_format", "MM/dd/yy h:mm a EEE");
        SimpleDateFormat formater = new SimpleDateFormat(formatString, Locale.US);

        String printDate = formater.format(date);

        // Ticket number
        String ticketNumber;

        if (printTicketObj.isViolation) {
            // paddedLabel pads each label to a common width, so the ":  " separators line up in a
            // column.
            ticketNumber = printTicketObj.paddedLabel(printTicketObj.labelCitationNumber);
        } else {
            ticketNumber = printTicketObj.paddedLabel(printTicketObj.labelWarningNumber);
        }
        ticketNumber = ticketNumber + ":  " + CustomTicketNumber.get(act, printTicketObj.ticketId);
        // printNormaltext(text, 0, 10) puts 15 dots above and 10 below each detail line.
        printNormaltext(ticketNumber, 0, 10);


        // Violation
        String violationCode = printTicketObj.paddedLabel(printTicketObj.labelViolation);
        violationCode = violationCode + ":  " + printTicketObj.violation;
        printMultilineText(violationCode);

        if (PPStringUtils.isNotEmpty(printTicketObj.statutecode)
                && OperatorSetting.shouldPrintStatuteCode(act)) {
            String statuteCodeTitle = printTicketObj.paddedLabel(printTicketObj.labelStatuteCode);
            statuteCodeTitle = statuteCodeTitle + ":  " + printTicketObj.statutecode;
            printMultilineText(statuteCodeTitle);
        }

        // Issue Date
        String issuedDate = printTicketObj.paddedLabel(printTicketObj.labelIssueDate);
        issuedDate = issuedDate + ":  " + printDate;
        // No bottom spacing here, because printSpacer follows straight away.
        printNormaltext(issuedDate, 0, 10, 0);

        printSpacer();

        String dueText;
        // The asterisked fine label is used only when the admin fee is shown and this is a
        // violation.
        if (printTicketObj.showAdminFee && printTicketObj.isViolation) {
            dueText = printTicketObj.labelFineWithAsteriskNoColon;
        } else {
            dueText = printTicketObj.labelFineNoColon;
        }

        int extraSpace = 0;
        //The longer text moves the :'s and fees over so we fix that here
        if (dueText.length() > 6) {
            extraSpace += 60;
        }

        int labelStart = SHIFT + 155 + extraSpace;
        int labelColon = SHIFT + 195 + extraSpace;

        // labelStart is the colon column and labelColon is the value column, matching
        // printBigText's parameter order.
        printBigText(dueText, printTicketObj.fee, 20, 25, labelStart, labelColon);

        printSpacer();

        String licenseString = printTicketObj.paddedLabel(printTicketObj.labelPlateNumber);
        licenseString = licenseString + ":  " + printTicketObj.license;
        printNormaltext(licenseString, 0, 10);

        // VIN
        if (PPStringUtils.isNotEmpty(printTicketObj.vin)) {
            String vinString = printTicketObj.paddedLabel(printTicketObj.labelVinNumber);
            vinString = vinString + ":  " + printTicketObj.vin;
            printNormaltext(vinString, 0, 10);
        }
        // State
        if (printTicketObj.hasLpn()) {
            String stateString = printTicketObj.paddedLabel(printTicketObj.labelPlateState);
            stateString = stateString + ":  " + printTicketObj.state;
            printNormaltext(stateString, 0, 10);
        }

        // License Plate Type
        boolean printPlateType = OperatorSetting.getIntOperatorSetting(act, "print_plate_type_on_violation", 0) == 1;
        if (printPlateType && printTicketObj.hasLpn() && !printTicketObj.plateTypeName.equals("")) {
            String plateTypeString = printTicketObj.paddedLabel(printTicketObj.labelPlateType);
            plateTypeString = plateTypeString + ":  " + toCamelCase(printTicketObj.plateTypeName);
            printNormaltext(plateTypeString, 0, 10);
        }

        // Zone
        if (printTicketObj.zone != null && printTicketObj.zone.length() > 0
                && OperatorSetting.getBooleanOperatorSetting(act, "print_zone_on_violation", true)) {
            String zoneString = printTicketObj.paddedLabel(printTicketObj.labelZone);
            zoneString = zoneString + ":  " + printTicketObj.zone;
            printMultilineText(zoneString);
        }

        // Space
        if (printTicketObj.isZoneSpaceBased && PPStringUtils.isNotEmpty(printTicketObj.spaceNumber)) {
            String spoaceString = printTicketObj.paddedLabel(printTicketObj.labelSpace);
            spoaceString = spoaceString + ":  " + printTicketObj.spaceNumber;
            printNormaltext(spoaceString, 0, 10);
        }

        if (PPStringUtils.isNotEmpty(printTicketObj.location)) {
            String spaceString = printTicketObj.paddedLabel(printTicketObj.labelLocation);
            spaceString = spaceString + ":  " + printTicketObj.location;
            printNormaltext(spaceString, 0, 10);
        }

        // printSpaces adds a spacer after the location group. The following groups add a spacer
        // only when they printed at least one line.
        if (printTicketObj.printSpaces)
            printSpacer();

        // Time Chalk Match
        boolean chalkTimeMatchPrinted = false;
        if (printTicketObj.chalkingMatchDate != null && printTicketObj.chalkingMatchDate.length() > 0) {
            String chalkString = printTicketObj.paddedLabel(printTicketObj.labelChalkTime);
            chalkString = chalkString + ":  " + printTicketObj.chalkingMatchDate;
            printNormaltext(chalkString, 0, 10);
            chalkTimeMatchPrinted = true;
        }
        if (printTicketObj.chalkingMatchTimeLimit != null && printTicketObj.chalkingMatchTimeLimit.length() > 0) {
            String timeLimitString = printTicketObj.paddedLabel(printTicketObj.labelTimeLimit);
            timeLimitString = timeLimitString + ":  " + printTicketObj.chalkingMatchTimeLimit;
            printNormaltext(timeLimitString, 0, 10);
            chalkTimeMatchPrinted = true;
        }
        if (printTicketObj.chalkingMatchDifference > 0) {
            String differenceString = printTicketObj.paddedLabel(printTicketObj.labelOverLimit);
            differenceString = differenceString + ":  " + ViewUtils.getTimeDifferenceString(printTicketObj.chalkingMatchDifference);
            printNormaltext(differenceString, 0, 10);
            chalkTimeMatchPrinted = true;
        }
        if (chalkTimeMatchPrinted && printTicketObj.printSpaces) {
            printSpacer();
        }

        // User Definable fields
        boolean userDefsPrinted = false;
        if (userDefs != null && !userDefs.isEmpty()) {

            for (int i = 0; i < userDefs.size(); i++) {
                UserDefs.SimpleUserDefPrintObject curr = userDefs.get(i);
                if (curr == null || curr.value == null || curr.value.isEmpty()) {
                    continue;
                }
                // Labels are uppercased with an English locale, so casing does not change with the
                // device language.
                String label = curr.label.toUpperCase(Locale.ENGLISH);
                String paddedLabel = printTicketObj.paddedLabel(label);
                label = paddedLabel + ":  " + curr.value;
                printNormaltext(label, 0, 10);
                userDefsPrinted = true;
            }

        }

        if (userDefsPrinted && printTicketObj.printSpaces) {
            printSpacer();
        }

        // Car make/model/color
        boolean carDetailsPrinted = false;
        if (PPStringUtils.isNotEmpty(printTicketObj.make)
                && printTicketObj.printMake) {
            String makeString = printTicketObj.paddedLabel(printTicketObj.labelVehicleMake);
            makeString = makeString + ":  " + printTicketObj.make;
            printNormaltext(makeString, 0, 10);
            carDetailsPrinted = true;
        }

        if (PPStringUtils.isNotEmpty(printTicketObj.model)
                && printTicketObj.printModel) {
            String modelString = printTicketObj.paddedLabel(printTicketObj.labelVehicleModel);
            modelString = modelString + ":  " + printTicketObj.model;
            printNormaltext(modelString, 0, 10);
            carDetailsPrinted = true;
        }

        if (PPStringUtils.isNotEmpty(printTicketObj.color)) {
            String colorString = printTicketObj.paddedLabel(printTicketObj.labelVehicleColor);
            colorString = colorString + ":  " + printTicketObj.color;
            printNormaltext(colorString, 0, 10);
            carDetailsPrinted = true;
        }

        if (carDetailsPrinted && printTicketObj.printSpaces) {
            printSpacer();
        }

        // Notes
        if (PPStringUtils.isNotEmpty(printTicketObj.notes)) {
            String notesString = printTicketObj.paddedLabel(printTicketObj.labelNotes);
            notesString = notesString + ":  " + printTicketObj.notes;
            printMultilineText(notesString);
        }

        // Officer
        if (PPStringUtils.isNotEmpty(printTicketObj.officer)) {

            String officerString = printTicketObj.paddedLabel(printTicketObj.labelOfficer);
            officerString = officerString + ":  " + printTicketObj.officer;
            printNormaltext(officerString, 0);
        }

        // Some spacing...
        if (printTicketObj.printSpaces) {

            if (TicketUtils.getPrintHorizontalBars(act)) {
                printThinLine();
            } else {
                printSpacer();
                printSpacer();
            }
        } else {
            printSpacer();
        }
    }

    // Zero in either field keeps the current value. Call this before any layout, because centring
    // and wrapping read the width and line length when each field is written.
    void checkForCustomPaperSize(PrintableTicket printTicketObj) {
        if (printTicketObj.paperWidth != 0) {
            setPaperSize(printTicketObj.paperWidth);
        }
        if (printTicketObj.charactersPerLine != 0) {
            setCharacterPerLine(printTicketObj.charactersPerLine);
        }
    }

    protected void printFeeSchedule(Context act, PrintableTicket printTicketObj) {
        boolean spaceAdded = false;
        // The text is split on the literal word NEWLINE. Text without it yields one segment, and
        // then the whole schedule block, including its title, is skipped.
        String[] lineArray = printTicketObj.feescheduletext.split("NEWLINE");
        if (lineArray.length > 1) { //if this still includes 'NEWLINE' then we have a valid text fee schedule.
            // Font size setting 1 prints the title in 36x14 large text. Anything else uses normal
            // text with no top spacing.
            if (printTicketObj.labelFeeScheduleFontSize == 1) {
                printText(printTicketObj.labelFeeSchedule, 2, 14, 36, 5, 20);
            } else {
                int topSpacing = 0;
                int bottomSpacing = 15;
                printNormaltext(printTicketObj.labelFeeSchedule, 2, topSpacing, bottomSpacing);
            }

            printSpacer(10);
            spaceAdded = true;

            int feeScheduleFormat = OperatorSetting.getIntOperatorSetting(act, "fee_schedule_format_opsmanmobile", 1);
            int stringPaddingLength = printTicketObj.maxWhiteLabelLength;
            // Any format other than 1 widens the label column by half, using integer division: 12
            // becomes 18.
            if (feeScheduleFormat != 1) {
                stringPaddingLength += (printTicketObj.maxWhiteLabelLength / 2);
            }

            int lineCount = 0;
            while (lineCount < lineArray.length) {
                // A segment without a colon prints as it is. Only the first colon splits the label
                // from the price.
                String[] splitArray = lineArray[lineCount].split(":", 2);
                if (splitArray.length < 2) {
                    printNormaltext(lineArray[lineCount].trim(), 0);
                    lineCount++;
                    continue;
                }

                String valueString = splitArray[0];
                String priceString = splitArray[1];

                priceString = priceString.trim();

                // Keyword checks run on the padded label. "PAY BY" is tested before "PAY" because
                // it also contains "PAY". The replacement labels are not padded.
                String labelString = PrintableTicket.padRight(valueString, stringPaddingLength);

                if (labelString.contains("THEREAFTER")) {
                    labelString = printTicketObj.labelFeeScheduleThereafter;
                } else if (labelString.contains("PAY BY")) {
                    labelString = printTicketObj.labelFeeSchedulePayBy;
                } else if (labelString.contains("PAY")) {
                    labelString = printTicketObj.labelFeeSchedulePay;
                }

                labelString = labelString + ":  " + priceString;

                printNormaltext(labelString, 0);

                lineCount++;
            }
            printSpacer(10);
        }

        // The admin fee and adjustment note print even when there is no text schedule, and they
        // also trigger the closing spacer.
        if (printTicketObj.showAdminFee && !"".equals(printTicketObj.adminfee)) {
            printMultilineText(printTicketObj.labelAdminFee + printTicketObj.adminfee, 0, false);
            spaceAdded = true;
        }

        if (printTicketObj.adjustmentNote != null && printTicketObj.adjustmentNote.length() > 0) {
            printMultilineText(printTicketObj.adjustmentNote, 2, false);
            spaceAdded = true;
        }

        if (spaceAdded && mPrintSpacerAfterFeeSchedule) {
            if (TicketUtils.getPrintHorizontalBars(act)) {
                printThinLine();
            } else {
                printSpacer();
            }
        }
    }

    // Lets callers create a concrete builder without naming its subclass.
    public abstract static class Factory {
        public abstract ZebraTicketBuilder makeTicketBuilder(Context context);
    }


}

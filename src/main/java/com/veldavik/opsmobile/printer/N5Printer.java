/*
 * Lays out a parking violation or warning receipt and streams it to a thermal printer through the
 * static PrtTextStream, PrtFormatting, PrtGraphics and PrtActionRequest calls. printTicket prints
 * the sections in paper order: header, barcode, body, fee schedule, photo, signature, QR code and
 * footer. sendToPrinter then form-feeds, marks end of job and flushes. Text goes through the write
 * overloads, which swap spaces for non-breaking spaces, add leading padding and fill continuation
 * lines with an indent sized from maxWhiteLabelLength. On black-mark stock a static seek listener
 * keeps seeking forward until a mark is reported, then feeds and flushes again. setFontRegular
 * must run before writeCenter, because it sets the row width that centering reads.
 */
package com.veldavik.opsmobile.printer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.rensalix.n5library.printer.Fonts;
import com.rensalix.n5library.printer.ImageAlignment;
import com.rensalix.n5library.printer.ImageScale;
import com.rensalix.n5library.printer.PrtActionRequest;
import com.rensalix.n5library.printer.PrtContrastLevel;
import com.rensalix.n5library.printer.PrtFormatting;
import com.rensalix.n5library.printer.PrtGraphics;
import com.rensalix.n5library.printer.PrtSeekListener;
import com.rensalix.n5library.printer.PrtSeekRequest;
import com.rensalix.n5library.printer.PrtTextStream;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.glxn.qrgen.android.QRCode;

public class N5Printer extends CommonPrinter {
    public static final String TAG = "N5Print";
    /**
     * Static, so every instance shares it; it is created once by the first constructor, with that
     * constructor's context. printTicket and findBlackMark call it without a null check.
     */
    public static PrtSeekListener prtSeekListener;
    private Context mContext = null;

    /**
     * Row width read by writeCenter; it stays 0, so nothing is centered, until setFontRegular sets
     * it to 50.
     */
    private int currentCharsPerRow = 0;

    /**
     * Half the signature bitmap height, set in printSignatureText and used for both the forward
     * and the reverse feed.
     */
    private int signatureSeekHeight = 0;

    private Bitmap signatureImage = null;
    /**
     * Width of the continuation indent that write adds when it breaks long text; printTicket
     * copies it from the ticket before anything is written.
     */
    private int maxWhiteLabelLength = Integer.MAX_VALUE;

    public N5Printer(Handler handler, Context context) {
        super(handler);
        this.PrinterTypeName = "N5Print";

        this.mContext = context;

        // Registers nothing after the first instance, because the listener field is static and
        // already set.
        initPrintSeekListener(this.mContext);
    }

    @Override
    public synchronized void connect() {
        // No link is opened; the state becomes connected at once, and the handler gets message
        // code 4 carrying the device name and printer type before the connected event fires.
        setState(STATE_CONNECTED);

        Bundle bundle = new Bundle();
        bundle.putString("device_name", TAG);
        bundle.putString("printer_type", TAG);
        Message msg = mHandler.obtainMessage(4);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        printerEvent(PrinterEvent.DEVICE_CONNECTED, bundle);
    }

    public void printTicket(Context context, PrintableTicket ticket) {
        PLog.i(TAG, "Printing N5Print Ticket");

        // Null when the operator setting is absent; the QR section below prints only when this is
        // non-empty.
        String qrcode_url = OperatorSetting.getStringOperatorSetting(context, "omm_rmcpay_qrcode_url", null);

        // Must be set before the first wrapped write, because write sizes its continuation indent
        // from this field.
        maxWhiteLabelLength = ticket.maxWhiteLabelLength;

        PrtFormatting.setLineSpacing(1);

        //Add header space if needed.
        if (TicketUtils.getHeaderSpace(context) > 0) {
            writeNewLine(TicketUtils.getHeaderSpace(context));
        }

        // Contrast and font are set before any text; the font call also sets the 50-column width
        // that writeCenter depends on.
        setContrast(9);
        setFontRegular();


        // Only receipt type 0 gets the operator name, the double-size title and the first rule;
        // other types start directly with the barcode.
        if (ticket.receiptType == 0) {
            writeCenter(ApplicationSettings.getOperatorPrintName(context));
            writeNewLine(1);

            PrtFormatting.setDoubleSize(true);
            // Title uses 8 leading non-breaking spaces and no wrapping, and double size is
            // switched off right after so the barcode section starts at normal size.
            write(context.getString((ticket.isViolation ? R.string.print_violation_title : R.string.print_warning_title)), false, 8, false);
            PrtFormatting.setDoubleSize(false);

            drawHorizontalLine();
        }

        // Each section call appends to the same stream, so the call order here is the order on
        // paper.
        printBarCode(ticket);

        //write next section of print document.
        printBody(context, ticket);

        printFeeSchedule(ticket);

        printImageSection(ticket);

        printSignature(ticket);

        if (PPStringUtils.isNotEmpty(qrcode_url)) {
            drawHorizontalLine();

            //then show qrcode.
            String violationUrl = TicketUtils.makeCitationUrl(qrcode_url, ticket.ticketId, ApplicationSettings.getOperatorId(context));

            PLog.d(TAG, "violationUrl : " + violationUrl);

            printQrCode(violationUrl);
        }

        // The footer reads violationsWebUrl.length() and printInstructions.length() directly, so
        // both settings must return non-null strings.
        if (ticket.receiptType == 0) {
            String violationsWebUrl = ApplicationSettings.getViolationsWebUrl(context);
            if (violationsWebUrl.length() > 0) {
                writeCenter(ticket.labelPayOnline);
                writeNewLine(1);
                writeCenter(violationsWebUrl);
            }

            String printInstructions = ApplicationSettings.getPrintInstructions(context);
            if (printInstructions.length() > 0) {
                writeNewLine(2);
                writeWrappedAndCentered(printInstructions);
            }
        }

        // The job is flushed before the black-mark seek starts, so the ticket is already out when
        // the listener begins feeding.
        sendToPrinter();

        // For black-mark stock the listener is started and a 208-step forward seek is issued;
        // onReceive repeats the seek until a mark is reported.
        if (TicketUtils.isBlackMarkTicket(context)) {
            prtSeekListener.startListening();
            PrtSeekRequest.forwardSeek(208);
        }

    }

    /**
     * Starts listening and seeks forward to the next black mark.
     */
    public void findBlackMark() {
        // Same seek sequence as the end of printTicket, without printing anything first.
        prtSeekListener.startListening();
        PrtSeekRequest.forwardSeek(208);
    }

    private void sendToPrinter() {
        try {
            // Form feed, end-of-job mark, then flush; an IOException is only logged, so callers
            // cannot tell that the send failed.
            PrtTextStream.formfeed();
            PrtActionRequest.markEOJ();
            PrtTextStream.flush();
        } catch (IOException e) {
            PLog.e(TAG, "Print failed during send", e);
        }
    }

    private void printBarCode(PrintableTicket ticket) {
        // getBarCode returns null when encoding fails; printImageLeft then logs and prints
        // nothing, but the blank line is still written.
        if (ticket.barcode) {
            this.printImageLeft(getBarCode(ticket.ticketId));
            writeNewLine(1);
        }
    }

    private void printQrCode(String url) {
        // Renders a 250 by 250 QR bitmap; printImageCenter throws on null instead of skipping.
        this.printImageCenter(QRCode.from(url).withSize(250, 250).bitmap());
    }

    private void printSignature(PrintableTicket ticket) {
        // Both the signature and the print flag are static on PrintableTicket, not fields of the
        // ticket passed in.
        boolean printSignature = (PrintableTicket.signature != null && PrintableTicket.printSignature);

        if (printSignature) {
            this.printSignatureFile(ticket);
        }
    }

    private void printImageSection(PrintableTicket ticket) {
        // The section needs an image file plus at least one of the two flags; the
        // online-availability text prints before the image when both are set.
        if (ticket.hasImageFile() && (ticket.printZPLImage || ticket.printImageAvailableOnline)) {
            if (ticket.printImageAvailableOnline) {
                String imageAvailableString = TicketUtils.getImageSectionString(mContext, ticket.imageCount);
                writeCenter(imageAvailableString);
                writeNewLine(2);
            }

            if (ticket.printZPLImage) {
                this.printImage(ticket);
                writeNewLine(1);
            }
        }
    }

    private void printBody(Context context, PrintableTicket ticket) {
        boolean secondSection;

        // ticket.date holds epoch milliseconds as text; a non-numeric value throws
        // NumberFormatException out of printBody.
        Long epoch = Long.valueOf(ticket.date).longValue();
        Date date = new Date(epoch);
        // Locale.US keeps the AM/PM marker and weekday names in English whatever the device locale
        // is.
        String ticketDate = new SimpleDateFormat(OperatorSetting.getStringOperatorSetting(context, "omm_ticket_date_format", "MM/dd/yy h:mm a EEE"), Locale.US).format(date);

        // Double size stays on through the ticket number, fee, plate and violation lines; each
        // violation branch below turns it off.
        PrtFormatting.setDoubleSize(true);

        if (ticket.isViolation) {
            // Large lines use one leading space and no line breaking, unlike the normal-size
            // write, which wraps.
            write(ticket.paddedLargeLabel(ticket.labelCitationNumber) + ": " + CustomTicketNumber.get(context, ticket.ticketId), true, 1, false);
        } else {
            write(ticket.paddedLargeLabel(ticket.labelWarningNumber) + ": " + CustomTicketNumber.get(context, ticket.ticketId), true, 1, false);

        }

        writeNewLine(1);

        if (ticket.isViolation) {
            // The asterisk label goes with the admin fee note that printFeeSchedule adds when
            // showAdminFee is set.
            String feeLabel = ticket.paddedLargeLabel(ticket.showAdminFee ? ticket.labelFineWithAsteriskNoColon : ticket.labelFineNoColon);

            write(feeLabel + ": " + ticket.fee, true, 1, false);
            writeNewLine(1);
        }

        //print license
        String license = ticket.paddedLargeLabel(ticket.labelPlateNumber) + ": " + ticket.license;
        write(license, true, 1, false);
        writeNewLine(1);

        //print violation
        if (ticket.largePrintViolationType) {
            write(ticket.paddedLargeLabel(ticket.labelViolation) + ": " + ticket.getViolationTypeNumberForLargePrint(), true, 1, false);

            // Each extra violation line is printed at double size on its own line with three
            // leading spaces.
            List<String> lines = ticket.getLinesForLargeViolationTypeNzPrinter();

            for (String line : lines) {
                writeNewLine(1);
                write(line, true, 3, false);
            }

            PrtFormatting.setDoubleSize(false);
            writeNewLine(1);
        } else {
            PrtFormatting.setDoubleSize(false);
            write(ticket.paddedLabel(ticket.labelViolation) + ": " + ticket.violation);
            writeNewLine(1);
        }

        write(ticket.paddedLabel(ticket.labelIssueDate) + ": " + ticketDate);
        writeNewLine(1);


        // printSpaces inserts one blank line after each group of fields.
        if (ticket.printSpaces) {
            writeNewLine(1);
        }

        //print vin if enabled and we have a vin number
        if (ticket.printVIN && PPStringUtils.isNotEmpty(ticket.vin)) {
            write(ticket.paddedLabel(ticket.labelVinNumber) + ": " + ticket.vin);
            writeNewLine(1);
        }

        //print state
        write(ticket.paddedLabel(ticket.labelPlateState) + ": " + ticket.state);
        writeNewLine(1);

        //print plate type if enabled.
        boolean printPlateType = OperatorSetting.getIntOperatorSetting(context, "print_plate_type_on_violation", 0) == 1;
        if (printPlateType && (ticket.plateTypeName != null && !ticket.plateTypeName.equals(""))) {
            write(ticket.paddedLabel(ticket.labelPlateType) + ": " + toCamelCase(ticket.plateTypeName));
            writeNewLine(1);
        }

        //print zone if enabled
        boolean printZone = OperatorSetting.getBooleanOperatorSetting(context, "print_zone_on_violation", true);
        if (ticket.zone != null && ticket.zone.length() > 0 && printZone) {
            write(ticket.paddedLabel(ticket.labelZone) + ": " + ticket.zone);
            writeNewLine(1);
        }

        // secondSection is reset before each group and set by any printed field, so the blank
        // separator only follows groups that printed something.
        secondSection = false;

        //skip the space line when spaceNumber is empty
        if (ticket.printSpaceNumber && ticket.isZoneSpaceBased && PPStringUtils.isNotEmpty(ticket.spaceNumber)) {
            write(ticket.paddedLabel(ticket.labelSpace) + ": " + ticket.spaceNumber);
            writeNewLine(1);
            secondSection = true;
        }
        if (PPStringUtils.isNotEmpty(ticket.make) && ticket.printMake) {
            write(ticket.paddedLabel(ticket.labelVehicleMake) + ": " + ticket.make);
            writeNewLine(1);
            secondSection = true;
        }
        if (PPStringUtils.isNotEmpty(ticket.model) && ticket.printModel) {
            write(ticket.paddedLabel(ticket.labelVehicleModel) + ": " + ticket.model);
            writeNewLine(1);
            secondSection = true;
        }

        if (PPStringUtils.isNotEmpty(ticket.color)) {
            write(ticket.paddedLabel(ticket.labelVehicleColor) + ": " + ticket.color);
            writeNewLine(1);
            secondSection = true;
        }

        if (secondSection && ticket.printSpaces) {
            writeNewLine(1);
        }

        secondSection = false;

        if (ticket.chalkingMatchDate != null && ticket.chalkingMatchDate.length() > 0) {
            write(ticket.paddedLabel(ticket.labelChalkTime) + ": " + ticket.chalkingMatchDate);
            writeNewLine(1);
            secondSection = true;
        }

        if (ticket.chalkingMatchTimeLimit != null && ticket.chalkingMatchTimeLimit.length() > 0) {
            write(ticket.paddedLabel(ticket.labelTimeLimit) + ": " + ticket.chalkingMatchTimeLimit);
            writeNewLine(1);
            secondSection = true;
        }

        if (ticket.chalkingMatchDifference > 0) {
            write(ticket.paddedLabel(ticket.labelOverLimit) + ": " + ViewUtils.getTimeDifferenceString(ticket.chalkingMatchDifference));
            writeNewLine(1);
            secondSection = true;
        }

        if (secondSection && ticket.printSpaces) {
            writeNewLine(1);
        }

        // Labels are upper-cased with Locale.ENGLISH, and entries with an empty value are skipped;
        // value is read without a null check.
        ArrayList<UserDefs.SimpleUserDefPrintObject> userDefPrintObjects = UserDefs.getFormattedUserDefs(context, ticket);

        secondSection = false;
        if (userDefPrintObjects != null && !userDefPrintObjects.isEmpty()) {
            for (int i = 0; i < userDefPrintObjects.size(); i++) {
                UserDefs.SimpleUserDefPrintObject currentObj = userDefPrintObjects.get(i);
                if (!currentObj.value.isEmpty()) {
                    write(ticket.paddedLabel(currentObj.label.toUpperCase(Locale.ENGLISH)) + ": " + currentObj.value);
                    writeNewLine(1);
                    secondSection = true;
                }
            }
        }

        if (secondSection && ticket.printSpaces) {
            writeNewLine(1);
        }

        if (ticket.printNotes && !TextUtils.isEmpty(ticket.notes)) {
            // The default of -1 means no limit, because write treats any limit of zero or less as
            // unlimited.
            int printNoteMaxLines = OperatorSetting.getIntOperatorSetting(context, "omm_print_notes_lines_max", -1);

            write(ticket.paddedLabel(ticket.labelNotes) + ": " + ticket.notes, printNoteMaxLines);
            writeNewLine(1);
        }

        if (ticket.printOfficer && PPStringUtils.isNotEmpty(ticket.officer)) {
            write(ticket.paddedLabel(ticket.labelOfficer) + ": " + ticket.officer);
            writeNewLine(1);
        }

        drawHorizontalLine();

        // Warnings get the extra text in double size, one line per newline-separated part.
        if (!ticket.isViolation) {


            //print warning extra label, allow new lines
            PrtFormatting.setDoubleSize(true);

            String[] warningSplit;

            if (ticket.labelWarningExtra != null) {
                // In Java, splitting an empty string gives one empty element, so an empty label
                // still prints one blank double-size line.
                warningSplit = ticket.labelWarningExtra.split("\n");
            } else {
                warningSplit = new String[]{};
            }

            for (int i1 = 0; i1 < warningSplit.length; i1++) {
                write(warningSplit[i1], false, 2, false);
                writeNewLine(1);
            }

            PrtFormatting.setDoubleSize(false);

            //print warning extra minor
            if (ticket.labelWarningExtraMinor != null && !ticket.labelWarningExtraMinor.isEmpty()) {
                writeNewLine(1);

                if (ticket.labelWarningExtraMinor != null) {
                    warningSplit = ticket.labelWarningExtraMinor.split("\n");
                } else {
                    warningSplit = new String[]{};
                }

                for (String aWarningSplit : warningSplit) {
                    write(aWarningSplit, false, 2, false);
                    writeNewLine(1);
                }
            }

            // warningSplit holds the minor lines if the minor label was set, otherwise the major
            // ones; any element, even an empty string, draws the closing rule.
            if (warningSplit.length >= 1 || (ticket.labelWarningExtraMinor != null && !ticket.labelWarningExtraMinor.isEmpty())) {
                drawHorizontalLine();
            }
        }
    }

    private void printFeeSchedule(PrintableTicket ticket) {
        // Tracks whether the schedule, admin fee or adjustment note printed, so one closing rule
        // follows only a non-empty block.
        boolean portionFinished = false;

        if (ticket.isViolation && ticket.printFeeScheduleOnTicket) {
            // Rows are separated by the literal token "NEWLINE". The schedule block prints only
            // when there are at least two rows. A row without a colon prints as it is. Only the
            // first colon splits label from value. Example: "Day 1: $25" prints label "Day 1"
            // padded to 17, then "$25".
            String[] feeSchedulePart = ticket.feescheduletext.split("NEWLINE");
            if (feeSchedulePart.length > 1) {
                writeCenter(ticket.labelFeeSchedule);
                writeNewLine(2);

                for (int i2 = 0; i2 < feeSchedulePart.length; i2++) {
                    String[] row = feeSchedulePart[i2].split(":", 2);

                    String feeLabel = row[0];
                    if (row.length > 1)
                        write(PrintableTicket.padRight(feeLabel, 17) + ": " + row[1].trim());
                    else
                        write(feeLabel.trim());
                    writeNewLine(1);
                }
                portionFinished = true;
            }

            //adminfee
            if (ticket.showAdminFee && !"".equals(ticket.adminfee)) {
                writeNewLine(1);
                write(mContext.getString(R.string.fine_includes_admin_fee) + ticket.adminfee);
                writeNewLine(1);
                portionFinished = true;
            }

            //adjustment note
            if (ticket.adjustmentNote != null && ticket.adjustmentNote.length() > 0) {
                writeNewLine(1);
                write(ticket.adjustmentNote);
                writeNewLine(1);
                portionFinished = true;
            }

            if (portionFinished) {
                drawHorizontalLine();
            }
        }

    }


    /**
     * CODE_128 bitmap of 290 by 40 pixels; on WriterException the trace is printed and null is
     * returned.
     */
    private static Bitmap getBarCode(String ticketNumber) {
        try {
            return ImageUtils.encodeAsBitmap(ticketNumber, BarcodeFormat.CODE_128, 290, 40);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initPrintSeekListener(Context context) {
        //Only create the prtSeekListener if it hasn't been created
        if (prtSeekListener != null) {
            return;
        }

        // Each broadcast reports whether a mark was found. If found, the optional post-mark space
        // is fed, the job is flushed again and listening stops; otherwise another 208-step seek is
        // sent, and this repeats until a mark is reported.
        prtSeekListener = new PrtSeekListener(context) {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isLabel = getResult(intent);

                if (isLabel) {
                    int postSpace = TicketUtils.getPostBMSpace(context);
                    if (postSpace > 0) {
                        PrtActionRequest.forwardFeed(postSpace);
                    }

                    //send to printer
                    sendToPrinter();
                    stopListening();
                } else
                    PrtSeekRequest.forwardSeek(208);
            }
        };
    }

    /**
     * Feeds forward past half the image height, writes the label, then reverses so the image
     * printed next overlaps the label area. Example: a height of 200 gives a seek of 100, a
     * forward feed of 105 and a reverse feed of 100 + 25 + 5 = 130.
     */
    private void printSignatureText(PrintableTicket ticket, int signatureImageHeight) {
        signatureSeekHeight = (signatureImageHeight / 2);
        PrtActionRequest.forwardFeed(signatureSeekHeight + 5);

        write(ticket.labelSignature);

        int backFeed = (signatureSeekHeight + (signatureSeekHeight / 4) + 5);
        PrtActionRequest.reverseFeed(backFeed);
    }

    private void printSignatureFile(PrintableTicket mTicket) {
        // The path is static on PrintableTicket; a missing file or an undecodable bitmap is logged
        // and nothing is printed, not even the label.
        final String tempFilePath = PrintableTicket.signatureFilePath;

        File imageFile = new File(tempFilePath);

        if (!imageFile.exists()) {
            PLog.e(TAG, new RuntimeException("Signature image file couldn't be found!"));
            return;
        }

        signatureImage = BitmapFactory.decodeFile(tempFilePath);

        if (signatureImage == null) {
            PLog.e(TAG, new RuntimeException("Bitmap could not be created from file!"));
            return;
        }

        int signatureImageHeight = signatureImage.getHeight();

        printSignatureText(mTicket, signatureImageHeight);

        // Right alignment leaves the left side free for the signature label printed just before.
        PrtGraphics.printImage(signatureImage, ImageScale.SCALE_ONE_TO_ONE, ImageAlignment.IMAGE_RIGHT);

    }

    private void printImage(PrintableTicket mTicket) {
        final String tempFilePath = mTicket.imageFilePath;

        File imageFile = new File(tempFilePath);

        // Checks run in order (attached, on disk, decodable), and each failure logs and returns
        // without printing.
        if (!mTicket.hasImageFile()) {
            PLog.e(TAG, new RuntimeException("Ticket does not have an image attached!"));
            return;
        }

        if (!imageFile.exists()) {
            PLog.e(TAG, new RuntimeException("Ticket image file couldn't be found!"));
            return;
        }

        Bitmap ticketImage = BitmapFactory.decodeFile(tempFilePath);

        if (ticketImage == null) {
            PLog.e(TAG, new RuntimeException("Bitmap could not be created from file!"));
            return;
        }

        PrtGraphics.printImage(ticketImage, ImageScale.SCALE_ONE_TO_ONE, ImageAlignment.IMAGE_CENTER);

    }

    private void printImageLeft(Bitmap bitmap) {
        // Null is logged and skipped here, while printImageCenter throws NullPointerException for
        // the same input.
        if (bitmap == null) {
            PLog.e(TAG, new RuntimeException("Print image was passed a null bitmap!"));
            return;
        }

        PrtGraphics.printImage(bitmap, ImageScale.SCALE_ONE_TO_ONE, ImageAlignment.IMAGE_LEFT);
    }

    private void printImageCenter(Bitmap bitmap) {
        Objects.requireNonNull(bitmap);

        PrtGraphics.printImage(bitmap, ImageScale.SCALE_ONE_TO_ONE, ImageAlignment.IMAGE_CENTER);
    }

    @Override
    public void stopWithEvent(boolean sendEvent) {
        if (sendEvent) {
            printerEvent(PrinterEvent.DEVICE_DISCONNECTED, null);
        }

        setState(STATE_NONE);
    }

    private void drawHorizontalLine() {
        writeNewLine(1);
        // Solid rule 3 units thick, with a newline on each side so it never shares a row with
        // text.
        PrtGraphics.printBlackLine(3);
        writeNewLine(1);
    }

    private void setFontRegular() {
        // Centering uses 50 columns, while wrapping and word-wrap centering use 47.
        currentCharsPerRow = 50;
        PrtFormatting.setFont(Fonts.SAN_SERIF_16_9_CPI);
    }

    private void writeNewLine(int amount) {
        try {
            PrtTextStream.newlines(amount);
        } catch (IOException ex) {
            PLog.e("N5Log", "Print failed writing new line", ex);
        }
    }

    /**
     * Defaults for labelled fields: spaces turned non-breaking, 2 leading spaces, wrapping on,
     * with a caller-supplied line limit.
     */
    private void write(String text, int limitLines) {
        write(text, true, 2, true, limitLines);
    }

    private void write(String text) {
        write(text, true, 2, true, -1);
    }

    private void write(String text, boolean addPadding, int padLength, boolean linebreak) {
        write(text, addPadding, padLength, linebreak, -1);
    }

    /**
     * Builds the whole string in memory and sends it in one write call; an IOException is logged
     * and the text is lost.
     */
    private void write(String text, boolean addPadding, int padLength, boolean linebreak, int limitLines) {
        try {
            // Zero or negative means unlimited, which is how callers pass -1.
            if (limitLines <= 0) {
                limitLines = Integer.MAX_VALUE;
            }

            // Embedded CR and LF become spaces, so the wrapping count below sees a single run of
            // text.
            String formattedText = text.replace("\n", " ").replace("\r", " ");
            // Char 160 is the Unicode non-breaking space, used for both the padding and the
            // indents.
            String singleSpace = Character.toString((char) 160);

            //replace spaces with non-breaking spaces
            if (addPadding) {
                String tempText = "";
                for (int i = 0; i < formattedText.length(); i++) {
                    char tempChar = formattedText.charAt(i);
                    tempText += tempChar == ' ' ? singleSpace : tempChar;
                }
                formattedText = tempText;
            }

            //add "spaces" at the beginning
            if (padLength > 0) {
                // Padding is prepended, so it counts toward the 47-character break positions.
                for (int i = 0; i < padLength; i++) {
                    formattedText = singleSpace + formattedText;
                }
            }

            //breakup text
            if (linebreak && formattedText.length() > 47) {
                int linesSoFar = 1;
                int charsInLine = 0;
                String outputString = "";
                for (int i = 0; i < formattedText.length(); i++) {
                    charsInLine = charsInLine + 1;
                    outputString += formattedText.charAt(i);

                    if (i != 0 && (charsInLine % 47) == 0) {
                        //add new line spaces.
                        linesSoFar = linesSoFar + 1;

                        // Once the count passes the limit, the remaining text is dropped. Example:
                        // with a limit of 2, the second 47-character boundary makes linesSoFar 3
                        // and stops the loop.
                        if (linesSoFar > limitLines) {
                            break;
                        }

                        // While the field is still Integer.MAX_VALUE, adding 4 wraps to a negative
                        // bound, so no indent is added.
                        for (int j = 0; j <= this.maxWhiteLabelLength + 4; j++) {
                            outputString = outputString + singleSpace;
                            charsInLine = charsInLine + 1;
                        }
                        // Takes back one count so the loop's next increment lands the column on
                        // the indent plus the next character.
                        charsInLine = charsInLine - 1;
                    }
                }
                formattedText = outputString;
            }

            PrtTextStream.write(formattedText);
        } catch (IOException ex) {
            PLog.e(TAG, "Print write failed", ex);
        }
    }

    /**
     * Takes a string that can have newline characters, word wraps and centers it to 47 chars
     *
     * @param input A regular string
     */
    private void writeWrappedAndCentered(String input) {
        try {
            // Each input line is word-wrapped separately; an empty line yields a single empty
            // word, so only a blank line is written for it.
            String[] lines = input.split("\\r?\\n");

            for (String line : lines) {
                String[] words = line.split(" ");
                StringBuilder partialLine = new StringBuilder();

                for (int i = 0; i < words.length; ++i) {
                    String word = words[i].trim();
                    boolean isLastWord = i == words.length - 1;

                    // If we overflow the line when adding this word, save the line and clear it
                    if (partialLine.length() + word.length() + 1 > 47) {
                        // padAndWriteText empties the builder, which is what resets partialLine
                        // for the next word.
                        padAndWriteText(partialLine, 47);
                        writeNewLine(1);
                    }

                    partialLine.append(word).append(" ");

                    if (isLastWord) {
                        // Flush whatever is left after the last word
                        if (!partialLine.toString().trim().isEmpty()) {
                            padAndWriteText(partialLine, 47);
                        }
                        partialLine.setLength(0);
                    }
                }

                writeNewLine(1);
            }
        } catch (Exception ex) {
            PLog.e(TAG, "writeWrappedAndCentered failed", ex);
        }
    }

    private void padAndWriteText(StringBuilder builder, int lineWidth) {
        // Example: a 27-character builder gets (47 - 27) / 2 = 10 ordinary spaces. A builder
        // longer than 47 gives a negative count and is printed without padding.
        int spacesHalfWidth = (lineWidth - builder.length()) / 2;
        if (spacesHalfWidth > 0) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < spacesHalfWidth; i++) {
                b.append(" ");
            }
            String temp = b.toString() + builder.toString();
            builder.setLength(0);
            builder.append(temp);
        }

        try {
            PrtTextStream.write(builder.toString());
        } catch (IOException e) {
            PLog.e(TAG, "padAndWriteText write failed", e);
        }
        // Clearing the caller's builder here is what resets partialLine in
        // writeWrappedAndCentered.
        builder.setLength(0);
    }

    private void writeCenter(String text) {
        int strlength = text.length();
        int chartHalfWidth = currentCharsPerRow;
        // Example: 20 characters in a 50-column row gives 15 leading spaces; text of 50 or more
        // gets none. A currentCharsPerRow of 0 always gives no lead.
        int output = (chartHalfWidth - strlength) / 2;

        for (int i = 0; i < output; i++) {
            // Each pad goes through write with padding on, so it arrives as a non-breaking space.
            write(" ", true, 0, false);
        }

        write(text, true, 0, false);
    }

    public void reset() {
        PrtActionRequest.resetPrinter();
    }

    private void setContrast(int level) {
        // The integer level is mapped through PrtContrastLevel.fromInt before it is sent to the
        // printer.
        PrtContrastLevel contrastLevel = PrtContrastLevel.fromInt(level);

        PrtActionRequest.setPrintContrast(contrastLevel);
    }

    @Override
    public String getPrinterTypeEnum() {
        return "N5Print";
    }
}

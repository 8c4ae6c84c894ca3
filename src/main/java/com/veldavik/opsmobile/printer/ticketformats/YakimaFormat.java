/*
 * Prints a Yakima ticket and stretches it to a set length before it is sent. After the blank
 * header lines and an optional barcode or QR code, the body, an optional fee schedule and the
 * footer are drawn through LPCode. The inherited row is then compared with pt.receiptLength, and
 * filler lines are drawn until the receipt reaches that length. Next the bitmap is written, doc is
 * cleared, and the paper advances through queue marks and feed lines to the perforation.
 * User-defined fields are split by their sort value: those with sort "4" go in the footer and all
 * others go in the body.
 */
package com.veldavik.opsmobile.printer.ticketformats;

import android.content.Context;
import android.os.Handler;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.printer.LPCode;
import com.veldavik.opsmobile.printer.LPPrinter;
import com.veldavik.opsmobile.printer.UserDefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class YakimaFormat extends LPPrinter {
  public static final String TAG = "YakimaFormat";

	public YakimaFormat(Handler mHandler) {
		super(mHandler);
	}

	@Override
	public void printTicket(Context activityContext, PrintableTicket pt) {
        PLog.i(TAG, "Printing YakimaFormat Ticket");
		LPCode.initLPCode();

        pt.setMaximumWhiteLabelLength(14);

        // These blank lines are written to doc before the LPCode drawing begins.
        PLog.i(TAG, "Printing " + pt.headerLength + " new lines for header spacing");
		for (int loop = 0; loop < pt.headerLength; loop++) {
			doc.writeText("");
		}

        PLog.i(TAG, "We will  " + (pt.barcode ? "" : "not " ) + "print a barcode");
		if(pt.barcode) {
            // A barCodeType of 0 selects a linear barcode and any other value selects a QR code.
            if(pt.barCodeType == 0) {
                LPCode.printBarcode(CustomTicketNumber.get(activityContext, pt.ticketId));
            } else {
                LPCode.printQRCode(CustomTicketNumber.get(activityContext, pt.ticketId));
            }
			LPCode.printSpacer(20);
		}

		printBody(activityContext, pt);

        if(pt.isViolation && pt.printFeeScheduleOnTicket) {
            PLog.i(TAG, "Printing Fee Schedule");
            printFeeShedule(pt);
        }

        // The footer is always printed with showWarning set to true. This override ignores the
        // flag.
        printFooter(activityContext, pt, true);

        PLog.i(TAG,"PrintableTicket.receiptLength = " + pt.receiptLength + " | row = " + row);
        // Example: a receiptLength of 900 with row at 860 leaves 40 to fill. A negative or zero
        // value skips all padding.
        int remainingHeight = pt.receiptLength - row;

        String space = ".";
        if(remainingHeight > 0){
            int allowedChange;
            if (pt.debugMode) {
                allowedChange = 15;
            } else {
                allowedChange = 8;
            }

            // The division is done on ints, so it already truncates. With 40 remaining and a step
            // of 8 this gives 5 filler lines; in debug mode, with a step of 15, it gives 2.
            int spacesToWrite = (int) Math.floor(remainingHeight / allowedChange);
            PLog.i(TAG,"We will now write " + spacesToWrite + " spaces");
            for(int spaceCounter = 1; spaceCounter <= spacesToWrite; spaceCounter++){

                if(pt.debugMode){
                    // In debug mode the filler text shows the expected row and the line counter
                    // instead of ".", so the padding can be seen on paper.
                    space = "row = " + (row + allowedChange) + " | space number = " + (spaceCounter);
                }
                LPCode.printCustomHeightText(space, allowedChange);
            }

            // The remainder is recomputed from row after the loop. If the receipt is still short,
            // one more filler line of the same height covers it.
            int remainingPixels = pt.receiptLength -row;
            if(remainingPixels > 0){
                PLog.i(TAG,"We still need to take care of the " + remainingPixels + " height remaining");

                if(pt.debugMode){
                    space = "row = " + (row + allowedChange) + " | space number = " + (spacesToWrite + 1);
                }

                LPCode.printCustomHeightText(space, allowedChange);
            }
        }
        // The final write sends only what doc gains after this clear, namely the queue-mark
        // advances and the feed lines.
        writeBitmapToPrinter(false);
        doc.clear();


        // The paper advances to queue mark 0 once for each count in advanceToQueueCount, and not
        // at all when that count is zero.
        for(int blackMarkCounter = 1; blackMarkCounter <= pt.advanceToQueueCount; blackMarkCounter++){
            PLog.i(TAG,"Advancing to the black mark (on top) - " + blackMarkCounter);
            doc.advanceToQueueMark(0);
        }

        PLog.i(TAG,"Advancing " + pt.feedAfterLastQueueMark + " lines after the black mark to get to the perforation");
        // After the last mark, feedAfterLastQueueMark blank lines move the paper to the
        // perforation.
        for (int loop = 0; loop < pt.feedAfterLastQueueMark; loop++) {
            doc.writeText("");
        }

        write(doc.getDocumentData());
    }

    @Override
    public void printBody(Context activityContext, PrintableTicket pt) {
        Long unix = Long.valueOf(pt.date).longValue();
        Date d = new Date(unix);
        // pt.date must be numeric epoch milliseconds, and the formatter uses the device time zone.
        String finaldate = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US).format(d);
        LPCode.printNormaltext(pt.paddedLabel("INFRACTION #") + ":  " + CustomTicketNumber.get(activityContext, pt.ticketId), 0, 10);
        LPCode.printMultilineText(pt.paddedLabel(pt.labelViolation) + ":  " + pt.violation);
		LPCode.printNormaltext(pt.paddedLabel("LAW") + ":  " + pt.statutecode, 0, 10, 0);
        LPCode.printNormaltext(pt.paddedLabel("COMMITTED ON")  + ":  " + finaldate, 0, 10, 0);
        LPCode.printSpacer();
        // Both fee labels are exactly 9 characters long, "FINE *  :" and "FINE    :", so the
        // amount starts in the same column with or without the asterisk.
        String fullFeeText = (pt.showAdminFee && pt.isViolation) ? "FINE *  :" + pt.fee : "FINE    :" + pt.fee;
        LPCode.printBigtext(fullFeeText, 0,20, 25);
        LPCode.printSpacer();
        LPCode.printNormaltext(pt.paddedLabel(pt.labelPlateNumber) + ":  " + pt.license, 0, 10);
        if(PPStringUtils.isNotEmpty(pt.vin)) {
            LPCode.printNormaltext(pt.paddedLabel(pt.labelVinNumber) + ":  " + pt.vin, 0, 10);
        }
        LPCode.printNormaltext(pt.paddedLabel(pt.labelPlateState) + ":  " + pt.state, 0, 10);
        if (pt.zone != null && pt.zone.length() > 0) {
            LPCode.printMultilineText(pt.paddedLabel(pt.labelZone) + ":  " + pt.zone);
        }
        if(pt.isZoneSpaceBased && PPStringUtils.isNotEmpty(pt.spaceNumber)) {
            LPCode.printNormaltext(pt.paddedLabel(pt.labelSpace) + ":  " + pt.spaceNumber, 0, 10);
        }
        if(PPStringUtils.isNotEmpty(pt.location)) {
            LPCode.printNormaltext(pt.paddedLabel(pt.labelLocation) + ":  " + pt.location, 0, 10);
        }
        LPCode.printSpacer();

        if(PPStringUtils.isNotEmpty(pt.make)) {
          LPCode.printNormaltext(pt.paddedLabel(pt.labelVehicleMake) + ":  " + pt.make, 0, 10);
        }
        if(PPStringUtils.isNotEmpty(pt.model)) {
          LPCode.printNormaltext(pt.paddedLabel(pt.labelVehicleModel) + ":  " + pt.model, 0, 10);
        }
        if(PPStringUtils.isNotEmpty(pt.color)) {
          LPCode.printNormaltext(pt.paddedLabel(pt.labelVehicleColor) + ":  " + pt.color, 0, 10);
        }

        // Entries with an empty value are skipped, and sort "4" is left for printFooter. Labels
        // are upper-cased with Locale.ENGLISH, so the device locale cannot alter letters such as
        // i.
        ArrayList<UserDefs.SimpleUserDefPrintObject> list = UserDefs.getFormattedUserDefs(activityContext, pt);
        if (!list.isEmpty()) {
            for(int loop = 0; loop < list.size(); loop++) {
                UserDefs.SimpleUserDefPrintObject udo = list.get(loop);
                if(!udo.value.isEmpty() && !udo.sort.equals( "4")) {
                    LPCode.printNormaltext(pt.paddedLabel((udo.label).toUpperCase(Locale.ENGLISH)) + ":  " +  udo.value, 0, 10);
                }
            }
        }
        LPCode.printSpacer();
        if(PPStringUtils.isNotEmpty(pt.notes)) {
          LPCode.printMultilineText(pt.paddedLabel(pt.labelNotes) + ":  " + pt.notes);
        }

        LPCode.printSpacer();
        LPCode.printThinLine();
        LPCode.printSpacer();
    }

    @Override
    public void printFooter(Context activityContext, PrintableTicket pt, boolean showWarning) {
        String savedInstructions = ApplicationSettings.getPrintInstructions(activityContext);
        // Saved print instructions lead the footer only when non-empty. getPrintInstructions must
        // not return null, because length() is called on its result.
        if (savedInstructions.length() > 0) {
            LPCode.printMultilineText(savedInstructions, 2, false);
            LPCode.printSpacer();
        }
        if(PPStringUtils.isNotEmpty(pt.officer)) {
            LPCode.printNormaltext(pt.paddedLabel(pt.labelOfficer) + ":  " + pt.officer, 0);
        }
        Long unix = Long.valueOf(pt.date).longValue();
        Date d = new Date(unix);
        String finaldate = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US).format(d);
        // The issue date is printed here from the same pt.date, after the officer line.
        LPCode.printNormaltext(pt.paddedLabel(pt.labelIssueDate) + ":  " + finaldate, 0, 10, 0);

        ArrayList<UserDefs.SimpleUserDefPrintObject> list = UserDefs.getFormattedUserDefs(activityContext, pt);
        if (!list.isEmpty()) {
            for(int loop = 0; loop < list.size(); loop++) {
                UserDefs.SimpleUserDefPrintObject udo = list.get(loop);
                // This loop picks up only the sort "4" entries that printBody left out, so each
                // user-defined field prints once.
                if(!udo.value.isEmpty() && udo.sort.equals( "4")) {
                    LPCode.printNormaltext(pt.paddedLabel((udo.label).toUpperCase(Locale.ENGLISH)) + ":  " + udo.value, 0, 10);
                }
            }
        }

        LPCode.printSpacerCommand(30);
    }
}

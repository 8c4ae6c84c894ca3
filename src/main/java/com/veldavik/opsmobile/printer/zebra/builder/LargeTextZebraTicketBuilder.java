/*
 * Builds one ZPL label string for a ticket whose headline fields (ticket number, fine, plate) are
 * printed in enlarged text. getTicket keeps setup commands such as media mode and label length in
 * addZPLCodes. The inherited print helpers append field content to ticketStringBuilder and advance
 * currentRow. buildTicketBody fills in the ticket fields in a fixed top-to-bottom order, and
 * getTicket then adds the footer, optional message, QR code and signature. The label length is
 * fixed last, because it depends on the final currentRow, and the result is wrapped between ^XA
 * and the print width and charset commands.
 */
package com.veldavik.opsmobile.printer.zebra.builder;

import android.content.Context;

import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.printer.CaleCode;
import com.veldavik.opsmobile.printer.UserDefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Ticket builder that prints the citation number, fine and plate in large type, and the remaining
 * fields in normal type.
 */
public class LargeTextZebraTicketBuilder extends CommonZebraTicketBuilder {
	private static final String LOG_TAG = "OMM:" + "LargeTextZebraTicketBuilder";

	public LargeTextZebraTicketBuilder(Context context) {
		super(context);
	}

	@Override
	public String getTicket(Context context, PrintableTicket ticket) {
		reset();
		PLog.i(LOG_TAG, "Printing ZPL Ticket with barcode");
		boolean printQRCode = false;
		// A QR code is printed only when this operator setting holds a non-empty URL; with no
		// setting the null default leaves printQRCode false.
		String qrCodeUrl = OperatorSetting.getStringOperatorSetting(context, "omm_rmcpay_qrcode_url", null);

		if (PPStringUtils.isNotEmpty(qrCodeUrl))  {
			printQRCode = true;
		}

		addZPLCodes = "";

		// Kept in a field because buildTicketBody reads userDefs later, so it must be set before
		// the body is built.
		userDefs = UserDefs.getFormattedUserDefs(context, ticket);

		checkForCustomPaperSize(ticket);

		// Receipt type 0 is the default receipt, which always gets a header; other types get one
		// only when printHeader is set.
		if ((ticket.receiptType == 0) || ticket.printHeader) {
			printHeader(context, ticket);
		}
		boolean isDefaultReceipt = ticket.receiptType == 0;
		// Blank paper uses ZPL continuous media (^MNN). Black-mark stock uses mark sensing (^MNM),
		// with the configured post-mark offset added only when it lies in -80..283; for example,
		// 300 falls outside that range, so plain ^MNM is sent.
		boolean isBlankPaper = isDefaultReceipt || !ticket.blackMarkSensing;
		if (isBlankPaper) {
			addZPLCodes += "^MNN";
		} else {
			int offset = TicketUtils.getPostBMSpace(context);
			if (offset >= -80 && offset <= 283) {
				addZPLCodes += "^MNM," + offset;
			} else {
				addZPLCodes += "^MNM";
			}
		}
		if (ticket.headerLength != 0) {
			// headerLength is scaled by 4.15 and truncated to whole dots, so 10 gives a spacer of
			// 41.
			printSpacer((int) ((ticket.headerLength * 4.15)));
		}

        String ticketId;

        if (ticket.barcode) {
			String sTicket = ticket.ticketId;

			// A non-empty ticketNumber takes precedence over ticketId; either one is formatted
			// through CustomTicketNumber before it is encoded.
			ticketId = CustomTicketNumber.get(context, (ticket.ticketNumber != null && PPStringUtils.isNotEmpty(ticket.ticketNumber)? ticket.ticketNumber: sTicket));

			printBarCode(128, ticketId, 40, 1, 1);
	    }

		buildTicketBody(context, ticket);

		if (ticket.isViolation && ticket.printFeeScheduleOnTicket) {
			printFeeSchedule(context, ticket);
		}

		// The footer result is kept because the image section below adds a separator only when a
		// footer was actually printed.
		boolean footerPrinted = (ticket.receiptType == 0) || ticket.printFooter ?
				printFooter(context, ticket, false) : false;

		String message = OperatorSetting.getStringOperatorSetting(context, "omm_ticketing_covid_message", null);

		boolean printCovidMessage = message != null && !message.trim().isEmpty();

		// A configured message replaces the image section. Clearing printZPLImage on the ticket
		// object also makes printImage false below, so no image height is reserved.
		if (printCovidMessage) {
			ticket.printZPLImage = false;
			printSpacer();
			printMultilineText(message, 0, false);
		}



		// Only the image caption and spacing are emitted here; the image's height is accounted for
		// later in printLength. When a QR code follows, smaller spacers keep the two sections
		// close.
		if (!printCovidMessage && ((ticket.image != null) && (ticket.printZPLImage || ticket.printImageAvailableOnline))) {
			if (footerPrinted) {
				if (TicketUtils.getPrintHorizontalBars(context))
					printThinLine();
				else {
					if(PPStringUtils.isNotEmpty(qrCodeUrl)){
						printSpacer(5);
					}else{
						printSpacer();
					}
				}
			}

			if (ticket.printImageAvailableOnline) {
				String appendType = TicketUtils.getImageSectionString(context, ticket.imageCount);
				printNormaltext(appendType, 2);
			}

			if(printQRCode){
				printSpacer(5);
			}else{
				printSpacer(20);
			}


		}

		if (printQRCode) {
			String violationUrl = TicketUtils.makeCitationUrl(qrCodeUrl, ticket.ticketId, ApplicationSettings.getOperatorId(context));
			PLog.d(LOG_TAG, "violationUrl : "+violationUrl);
			printQrCode(violationUrl);
		}

		// Recomputed after the covid check so that a printed message also removes the image
		// allowance from the label length.
		boolean printImage = ticket.image != null && ticket.printZPLImage && !printCovidMessage;

		boolean printSignature = (PrintableTicket.signature != null) && PrintableTicket.printSignature;

		// With an image, the signature label is pushed below the image area and then currentRow is
		// moved back by the same amount. As a result, later rows and the length calculation do not
		// count that gap twice.
		if (printSignature) {
			if (printImage)
				printSpacer(ImageUtils.IMAGE_DIMEN + 80);
			printNormaltext(ticket.labelSignature, 2);
			if (printImage)
				currentRow -= (ImageUtils.IMAGE_DIMEN + 80);

			printSpacer(20);

		}

		// Margin past the last row: 50, plus the image size and signature height when printed,
		// plus 80 on blank paper, plus 100. For example, blank paper with no image or signature
		// gives 230, so a currentRow of 900 yields ^LL1130.
		int printLength = 50 + (printImage ? ImageUtils.IMAGE_DIMEN : 0)
				+ (printSignature ? PrintableTicket.signatureHeight : 0) + (isBlankPaper ? 80 : 0);

		printLength += 100;

		// A fixed receiptLength overrides the computed length and is multiplied by 8 dots as a
		// whole number, so 100 becomes 800.
		if (ticket.receiptLength != 0) {
			int extralength = (int) (ticket.receiptLength * 8.0);
			addZPLCodes += "^LL" + extralength;
		} else {
			addZPLCodes += "^LL" + (currentRow + printLength);
		}

		PLog.i(getClass().getSimpleName(), "addZPLCodes = " + addZPLCodes);
		// ^PW uses PAPER_SIZE, which checkForCustomPaperSize may have changed for this ticket.
		return ("^XA" + addZPLCodes + "^POI^PW" + PAPER_SIZE + "^LH0,0^CI28" + ticketStringBuilder.toString());
	}

	@Override
	protected void buildTicketBody(Context context, PrintableTicket ticket) {
		// ticket.date must hold epoch milliseconds as digits; any other text throws
		// NumberFormatException out of this method.
		long lDate = Long.parseLong(ticket.date);
		Date d = new Date(lDate);

		String dateFormat = OperatorSetting.getStringOperatorSetting(context,
				"omm_ticket_date_format",
				"MM/dd/yy h:mm a EEE");

		// Locale.US keeps month and weekday names in English, whatever the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);

		String sdate = sdf.format(d);

		String crieName;

		if (ticket.isViolation) {
			crieName = PrintableTicket.padRight(ticket.labelCitationNumber, 10);
		} else {
			crieName = PrintableTicket.padRight(ticket.labelWarningNumber, 10);
		}
		String ctnShort = CustomTicketNumber.get(context, ticket.ticketId);

		boolean bigCitation = false;

		if (ticket.hasCustomTicketNumber()) {
			ctnShort = CustomTicketNumber.get(context, ticket.ticketNumber);
		}

		// If any headline label plus its value exceeds 20 characters, all three headline lines
		// switch from printBigtext to the smaller-spaced printLargetext, so they stay uniform. For
		// example, a 12-character number with a 10-character label totals 22 and selects large
		// text. The citation label is measured even for warnings.
		if (ctnShort.length() + ticket.labelCitationNumber.length() > 20)
			bigCitation = true;
		else if (ticket.fee.length() + ticket.labelFineWithAsteriskNoColon.length() > 20)
			bigCitation = true;
		else if (ticket.license.length() + ticket.labelPlateNumber.length() > 20)
			bigCitation = true;


		// The two branches differ only in which number is shown, matching the ctnShort choice
		// above.
		if (!ticket.hasCustomTicketNumber()) {
			if (!bigCitation)
				printBigtext(crieName + ": " + CustomTicketNumber.get(context, ticket.ticketId), 0, 20, 25);
			else
				printLargetext(crieName + ": " + CustomTicketNumber.get(context, ticket.ticketId), 0);
		} else {
			if (!bigCitation)
				printBigtext(crieName + ": " + CustomTicketNumber.get(context, ticket.ticketNumber), 0, 20, 25);
			else
				printLargetext(crieName + ": " + CustomTicketNumber.get(context, ticket.ticketNumber), 0);
		}

		// When set, the violation is printed big here and the normal-size violation line further
		// down is skipped.
		if (ticket.largePrintViolationType) {
			printBigtext(PrintableTicket.padRight(ticket.labelViolation, 10) + ": ", 0, 25, 40);
			printMultilineBigtext(ticket.violation, 0, 23);
		}

		if (ticket.isViolation) {

			String ticketfee;
			if (ticket.showAdminFee && ticket.isViolation) {
				ticketfee = (PrintableTicket.padRight(ticket.labelFineWithAsteriskNoColon, 10));
			} else {
				ticketfee = (PrintableTicket.padRight(ticket.labelFineNoColon, 10)) ;
			}

			if (!bigCitation)
				printBigtext(ticketfee + ": " + ticket.fee, 0, 20, 25);
			else
				printLargetext(ticketfee + ": " + ticket.fee, 0);

		}
		if (ticket.hasLpn()) {
			if (!bigCitation)
				printBigtext(PrintableTicket.padRight(ticket.labelPlateNumber, 10) + ": " + ticket.license, 0, 25, 25);
			else
				printLargetext(PrintableTicket.padRight(ticket.labelPlateNumber, 10) + ": " + ticket.license, 0);
		}

		printSpacer();

		String labelSpace = "";

		// Runs only when the violation was not already printed in large type above.
		if (!ticket.largePrintViolationType) {
			printMultilineText(ticket.paddedLabel(ticket.labelViolation) +
								labelSpace + ": " + ticket.violation);
		}



		if (PPStringUtils.isNotEmpty(ticket.statutecode) && OperatorSetting.shouldPrintStatuteCode(context)) {
			printNormaltext(ticket.paddedLabel(ticket.labelStatuteCode) +
					labelSpace + ": " + ticket.statutecode, 0, 15);
		}

		// With printSpaces, the trailing gap argument is 0 because a full spacer line follows
		// instead.
		printNormaltext(ticket.paddedLabel(ticket.labelIssueDate) +
				labelSpace + ": " + sdate, 0, 10, (ticket.printSpaces ? 0 : 10));

		if(ticket.printSpaces)
			printSpacer();


		if (ticket.printVIN && PPStringUtils.isNotEmpty(ticket.vin)) {
			printNormaltext(ticket.paddedLabel(ticket.labelVinNumber) +
					labelSpace + ": " + ticket.vin, 0, 10);
		}

		if (ticket.hasLpn()) {
			printNormaltext(ticket.paddedLabel(ticket.labelPlateState) +
							labelSpace + ": " + ticket.state
					, 0, 10);
		}

		// Plate type is printed only when this integer setting is exactly 1; it defaults to 0,
		// which means off.
		boolean printPlateType = OperatorSetting.
				getIntOperatorSetting(context, "print_plate_type_on_violation", 0) == 1;

		if (printPlateType && ticket.hasLpn() && ticket.plateTypeName != null && !ticket.plateTypeName.equals("")) {
			printNormaltext(ticket.paddedLabel(ticket.labelPlateType) +
							labelSpace + ": " +
							toCamelCase(ticket.plateTypeName)
					, 0, 10);
		}

		if (ticket.zone != null && ticket.zone.length() > 0 && OperatorSetting.
				getBooleanOperatorSetting(context, "print_zone_on_violation", true)) {
			printMultilineText(ticket.paddedLabel(ticket.labelZone) +
					labelSpace + ": " + ticket.zone);
		}

		if (ticket.printSpaceNumber && ticket.isZoneSpaceBased && PPStringUtils.isNotEmpty(ticket.spaceNumber)) {
			printNormaltext(ticket.paddedLabel(ticket.labelSpace) +
					labelSpace + ": " + ticket.spaceNumber, 0, 10);
		}

		// printVehicleInfo records whether any vehicle line was printed, so the group spacer is
		// added only after a non-empty group. The chalk and user-defined groups below use the same
		// pattern.
		boolean printVehicleInfo = false;
		if (PPStringUtils.isNotEmpty(ticket.make) && ticket.printMake) {
			printNormaltext(ticket.paddedLabel(ticket.labelVehicleMake) +
					labelSpace + ": " + ticket.make, 0, 10);
			printVehicleInfo = true;
		}
		if (PPStringUtils.isNotEmpty(ticket.model) && ticket.printModel) {
			printNormaltext(ticket.paddedLabel(ticket.labelVehicleModel) +
					labelSpace + ": " + ticket.model, 0, 10);
			printVehicleInfo = true;
		}
		if (PPStringUtils.isNotEmpty(ticket.color)) {
			printNormaltext(ticket.paddedLabel(ticket.labelVehicleColor) +
					labelSpace + ": " + ticket.color, 0, 10);
			printVehicleInfo = true;
		}

		if (printVehicleInfo && ticket.printSpaces)
			printSpacer();

		boolean ppCheBlank = false;

		if (PPStringUtils.isNotEmpty(ticket.chalkingMatchDate)) {
			printNormaltext(ticket.paddedLabel(ticket.labelChalkTime) +
					labelSpace + ": " + ticket.chalkingMatchDate, 0, 10);
			ppCheBlank = true;
		}

		// Only one of time limit or first-marked time is printed; a non-empty time limit hides the
		// first-marked time.
		if (PPStringUtils.isNotEmpty(ticket.chalkingMatchTimeLimit)) {
			printNormaltext(ticket.paddedLabel(ticket.labelTimeLimit) +
					labelSpace + ": " + ticket.chalkingMatchTimeLimit, 0, 10);
			ppCheBlank = true;
		} else {
			if (PPStringUtils.isNotEmpty(ticket.chalkingFirstMarked)) {
				printNormaltext(ticket.paddedLabel(ticket.labelFirstMarkTime) +
						labelSpace + ": " + ticket.chalkingFirstMarked, 0, 10);
				ppCheBlank = true;
			}
		}

		// Over-limit is printed only for a positive difference; zero or negative values leave it
		// out.
		if (ticket.chalkingMatchDifference > 0) {
			printNormaltext(ticket.paddedLabel(ticket.labelOverLimit) +
					labelSpace + ": " + ViewUtils.getTimeDifferenceString(ticket.chalkingMatchDifference), 0, 10);
			ppCheBlank = true;
		}
		if (ppCheBlank && ticket.printSpaces)
			printSpacer();

		boolean userDefBlank = false;
		if (userDefs != null && !userDefs.isEmpty()) {
			for (int i = 0; i < userDefs.size(); i++) {
				UserDefs.SimpleUserDefPrintObject moo = userDefs.get(i);
				if (moo.value != null && !moo.value.isEmpty()) {
					// Labels are upper-cased with Locale.ENGLISH so that the device locale's case
					// rules cannot alter the letters.
					printNormaltext(ticket.paddedLabel(
								moo.label.toUpperCase(Locale.ENGLISH))
								+ labelSpace + ": " + moo.value, 0, 10);
					userDefBlank = true;
				}
			}
		}

		if (userDefBlank && ticket.printSpaces)
			printSpacer();

		if (ticket.printNotes && PPStringUtils.isNotEmpty(ticket.notes)) {
			int maxNoteLines = OperatorSetting.getIntOperatorSetting(context, "omm_print_notes_lines_max", -1);
			printMultilineText(ticket.paddedLabel(ticket.labelNotes) + labelSpace + ": " + ticket.notes, maxNoteLines);
		}

		if (ticket.printOfficer && PPStringUtils.isNotEmpty(ticket.officer)) {
			printNormaltext(ticket.paddedLabel(ticket.labelOfficer) + labelSpace + ": " + ticket.officer, 0);
		}

		// The pay-station code combines the current hour, minute and day of year with ticketNumber
		// parsed as a long. A null or non-numeric ticketNumber throws before anything is printed,
		// so the exception is logged and the whole block, including the fee text, is left out.
		if(ticket.violationCaleDiscountEligible) {
			try {
				Calendar now = new GregorianCalendar();
				CaleCode caleCode = new CaleCode();
				caleCode.setHour(now.get(Calendar.HOUR_OF_DAY));
				caleCode.setMinute(now.get(Calendar.MINUTE));
				caleCode.setDayOfYear(now.get(Calendar.DAY_OF_YEAR));

				long ticketId = Long.parseLong(ticket.ticketNumber);
				caleCode.setId(ticketId);
				String caleCodeString = CaleCode.CaleCodeEncode(caleCode);

				printMultilineText("\n\n$15.00 if paid same day at Pay Station *\n$20.00 if paid next day at City Court\n$25.00 if paid after that\n* $15 payments can be made using any paystation.\nTo get started choose button below Pay Violation icon on paystation, then enter code listed below:\n", 0, false);
				printLargetext("PAYSTATION CODE: " + caleCodeString, 0);
			} catch (Exception e) {
				PLog.e(LOG_TAG, e.getMessage(), e);
			}
		}

		if(TicketUtils.getPrintHorizontalBars(context)) {
			printThinLine();
		} else {
			printSpacer();
			printSpacer();
		}

		//Add Warning Message on LargeTextZebra
		if (!ticket.isViolation) {
			// Warnings get their extra text in big type; the minor text and its spacer are added
			// only when it is non-empty.
			printMultilineBigtext(ticket.labelWarningExtra, 2);

			if(!ticket.labelWarningExtraMinor.isEmpty()){
				printSpacer();
				printMultilineText(ticket.labelWarningExtraMinor, 2, false);
			}
			if (TicketUtils.getPrintHorizontalBars(context)) {
				printThinLine();
			} else {
				printSpacer();

			}
		}

	}

	/**
	 * Factory that hands out this builder wherever a ZebraTicketBuilder.Factory is expected.
	 */
	public static class LargeTextZebraTicketBuilderFactory extends ZebraTicketBuilder.Factory {
		@Override
		public ZebraTicketBuilder makeTicketBuilder(Context context) {
			return(new LargeTextZebraTicketBuilder(context));
		}
	}

}

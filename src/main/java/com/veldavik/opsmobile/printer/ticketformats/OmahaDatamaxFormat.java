/*
 * Builds the body section of an Omaha ticket and takes the rest of the print sequence from
 * LPDetailedPreprint unchanged. The citation number, fine and plate come first in big text, then
 * the violation and issue date. Next come plate and location details, the vehicle details, notes
 * and officer, and finally a thin rule. Optional fields print only when non-empty, so the length
 * of the ticket varies with the data present.
 */
package com.veldavik.opsmobile.printer.ticketformats;

import android.content.Context;
import android.os.Handler;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.printer.LPCode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OmahaDatamaxFormat extends LPDetailedPreprint {
  public static final String TAG = "OmahaDatamaxFormat";

	public OmahaDatamaxFormat(Handler mHandler) {
		super(mHandler);
	}

    @Override
    public void printBody(Context activityContext, PrintableTicket pt) {
        // pt.date must hold epoch milliseconds as a numeric string, or Long.valueOf throws
        // NumberFormatException. The formatter uses the device time zone; with a date of "0" at
        // UTC the result is "01/01/70 12:00 AM Thu".
        Long unix = Long.valueOf(pt.date).longValue();
        Date d = new Date(unix);
        String finaldate = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US).format(d);
        // The big-text labels are padded to 10 characters with padRight, so their colons line up.
        // The other rows use paddedLabel instead.
        LPCode.printBigtext(pt.padRight(pt.labelCitationNumber, 10) + ": " + CustomTicketNumber.get(activityContext, pt.ticketId), 0,20, 25);
        // The fine label takes its asterisk variant only when the admin fee is shown and the
        // ticket is a violation.
        LPCode.printBigtext(pt.padRight((pt.showAdminFee && pt.isViolation) ? pt.labelFineWithAsteriskNoColon : pt.labelFineNoColon, 10) + ": " + pt.fee, 0,20, 25);
        LPCode.printBigtext(pt.padRight(pt.labelPlateNumber, 10) + ": " + pt.license, 0,20, 25);
        LPCode.printSpacer();
        LPCode.printMultilineText(pt.paddedLabel(pt.labelViolation) + ":  " + pt.violation);
		LPCode.printNormaltext(pt.paddedLabel(pt.labelIssueDate) + ":  " + finaldate, 0 , 10, 0);
        LPCode.printSpacer();
        if(PPStringUtils.isNotEmpty(pt.vin)) {
            LPCode.printNormaltext(pt.paddedLabel(pt.labelVinNumber) + ":  " + pt.vin, 0, 10);
        }
        LPCode.printNormaltext(pt.paddedLabel(pt.labelPlateState) + ":  " + pt.state, 0, 10);
        // Zone is tested for null and length directly, while the other optional fields go through
        // PPStringUtils.isNotEmpty.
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
        // This flag records whether make, model or colour printed. The spacer after that group
        // appears only if at least one did, so no empty gap is left.
        boolean vehicleDetailsPrinted = false;
        if(PPStringUtils.isNotEmpty(pt.make)) {
          LPCode.printNormaltext(pt.paddedLabel(pt.labelVehicleMake) + ":  " + pt.make, 0, 10);
          vehicleDetailsPrinted = true;
        }
        if(PPStringUtils.isNotEmpty(pt.model)) {
          LPCode.printNormaltext(pt.paddedLabel(pt.labelVehicleModel) + ":  " + pt.model, 0, 10);
          vehicleDetailsPrinted = true;
        }
        if(PPStringUtils.isNotEmpty(pt.color)) {
          LPCode.printNormaltext(pt.paddedLabel(pt.labelVehicleColor) + ":  " + pt.color, 0, 10);
          vehicleDetailsPrinted = true;
        }
        if(vehicleDetailsPrinted)
        {
          LPCode.printSpacer();
        }
        if(PPStringUtils.isNotEmpty(pt.notes)) {
          LPCode.printMultilineText(pt.paddedLabel(pt.labelNotes) + ":  " + pt.notes);
        }
        if(PPStringUtils.isNotEmpty(pt.officer)) {
            LPCode.printNormaltext(pt.paddedLabel(pt.labelOfficer) + ":  " + pt.officer, 0);
        }
        LPCode.printSpacer();
        LPCode.printThinLine();
        // The warning texts print only on non-violation tickets. labelWarningExtraMinor must be
        // non-null, because isEmpty is called on it directly.
        if(!pt.isViolation) {
            LPCode.printMultilineBigtext(pt.labelWarningExtra, 2, false);
            if (!pt.labelWarningExtraMinor.isEmpty()) {
                LPCode.printNormaltext(pt.labelWarningExtraMinor, 2);
            }
        }
        LPCode.printSpacer();
    }
}

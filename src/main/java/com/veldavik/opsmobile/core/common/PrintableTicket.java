package com.veldavik.opsmobile.core.common;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.printer.BluetoothPrinter;
import com.veldavik.opsmobile.printer.CommonPrinter;
import com.veldavik.opsmobile.printer.DPLPrinter2;
import com.veldavik.opsmobile.printer.EZPrinter;
import com.veldavik.opsmobile.printer.LPPrinter;
import com.veldavik.opsmobile.printer.N5Printer;
import com.veldavik.opsmobile.printer.Printer;
import com.veldavik.opsmobile.printer.zebra.ZPLPrinter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintableTicket {
	public static final String TAG = "PrintableTicket";

	public final static int PAPER_WIDTH = 3;

	/** The actual high-res image */
	public byte[] image   = null;

	public int imageCount = 0; 
	
	/** Path of image */
	public String imageFilePath = "";

	/** State of the license plate */
	public String state      = "";
	
	/** State abbreviation of the license plate */
	public String stateAbbr      = "";

	/** Zone name */
	public String zone    	 = "";
	
	/** Location (GIS address) of the violation */
	public String location    	 = "";

	public String officer    	 = "";

	public String officerCode	= "";

	/** Meter or spot number entered by the user */
	public String spaceNumber = "";

	/** Vehicle make (string) */
	public String make   = "";

	public String ticketId      = "";
    
	public String model  = "";

	public String color  = "";

	public String notes  = "";

	public String internal_notes  = "";

	public String fee    = "";
	public String feeincents    = "";
	public String feescheduletext     = "";
	public String adminfee    = "";
	public String plateTypeName  = "";
	public boolean showAdminFee = false;
	public String userDef1  = "";
	public String userDef2  = "";
	public String userDef3  = "";
	public String userDef4  = "";
	public String userDef5  = "";
	public String userDef6;
	public String userDef7;
	public String userDef8;
	public String userDef9;
	public String userDef10;
    public String officer_id = "";
    public String ticketNumber;
    public String dueInDays;
    
    /** License plate (string, numbers+letters) */
	public String license = "";

	public String date;
	public String violation = "";
	public String statutecode = "";

	public String vin;

	public String chalkingMatchDate = "";
	public String chalkingMatchTimeLimit = "";
	public String chalkingFirstMarked = "";
	public int chalkingMatchDifference = 0;

    /** Flag to indicate type of ticket - is it a ticket or warning */
    public boolean isViolation;

	/** Print the footer on the ticket */
	public boolean printFooter = false;

	/** Black mark sensing on the receipt paper */
	public boolean blackMarkSensing = false;

	/** Print the vehicle make on the ticket */
	public boolean printMake = true;

	/** Print the vehicle model on the ticket */
	public boolean printModel = true;

	/** Print a barcode containing the ticket number */
	public boolean barcode = false;

	/** Length of receipt header */
	public int headerLength = 0;

	/** Length of receipt footer */
	public int footerLength = 0;

	public boolean isZoneSpaceBased;

	public boolean markOnBack = false;
    
    /** Print the header on the receipt */
    public boolean printHeader = false;

	/** Total length of the receipt */
	public int receiptLength = 0;
	/** Receipt type printing setting **/
	public final static int DEFAULT = 0;
	public final static int FIXED_HEADER_FOOTER = 1;
	public final static int TEMPLATE = 2;
	public int receiptType = 0;
    
    public int paperWidth = 0;
	public int charactersPerLine = 0;
	public int advanceToQueueCount = 1;
	public int feedAfterLastQueueMark = 0;
	public boolean debugMode = false;
    public String tearOffAdjustment = "";
    /** Print image available online on the receipt */
    public boolean printImageAvailableOnline = true;

	/** Print the image on Zebra printers using ZPL */
	public boolean printZPLImage = false;

	/** Print spaces on the receipt */
	public boolean printSpaces = true;

	/** Print the violation type in larger font */
	public boolean largePrintViolationType = false;

	/** Print the VIN number when it's available */
	public boolean printVIN = true;

	/** Print the spacenumber if in space mode */
	public boolean printSpaceNumber = true;

	/** Print the officer text if there is any officer */
	public boolean printOfficer = true;

	/** Print the notes if there are any */
	public boolean printNotes = true;

	public boolean printImageOnTicket = false;

	public boolean printFeeScheduleOnTicket = false;
	
	public String adjustmentNote = null;
	
	/** Append the feeScheduleItem List at the time of receipt printing */
	public List<FeeScheduleItem> feeSchedueleItems = null;

	public boolean printThickLines = true;
	
	public boolean violationCaleDiscountEligible = false;

	/** Barcode formats - both 1D and QR are included for convenience, but only one is printed */
	public final static int BARCODE_TYPE_1D = 0;
	public final static int BARCODE_TYPE_QR = 1;
	public int barCodeType = 0;
	
	/** line separator to be used while printing **/ 
	public final static String NL = "\r\n";
	
	public final static float FONT_SIZE_12_7 = 12.7f;
	public static String signatureFilePath = null;
	public static byte[] signature = null; //drawn signature image
	public static int signatureHeight = 0; //drawn signature height
	public static boolean printSignature = false;
	public static final float FONT_SIZE_13_5 = 13.5f;

	public static final int MAX_LABEL_CHARACTERS = 17;


	//White Label Fields

	/** holds title of ticket on printed ticket. Probably "PARKING CITATION" **/
	public String labelViolationTitle = "";

	/** holds title of warning on the printed ticket. Probably "PARKING WARNING" **/
	public String labelWarningTitle = "";

	/** holds label for violation number. Probably "Citation Number: " **/
	public String labelCitationNumber = "";

	/** holds label for warning number. Probably "Warning Number: " **/
	public String labelWarningNumber = "";

	/** holds label for violation type. Probably "Violation: " **/
	public String labelViolation = "";

	/** holds label for issue date. Probably "Issue Date: " **/
	public String labelIssueDate = "";

	/** holds label for plate number. Probably "Plate Number: " **/
	public String labelPlateNumber = "";

	/** holds label for vin number. Probably "VIN: " **/
	public String labelVinNumber = "";

	/** holds label for plate state of origin. Probably "Plate: ". At certain locations
	 * it is sometimes used to report the jurisdiction
	 */
	public String labelPlateState = "";

	/** holds label for plate type. Probably "Plate Type: ". Eg. CRD, DAT, DLR, FOR */
	public String labelPlateType = "";
	
	/** holds label for Statute code */
	public String labelStatuteCode;

	/** holds label for space. Probably "Zone: " if in zone modem sometimes "Space: " if in space mode**/
	public String labelZone = "";

	/** holds label for space. Probably "Space: " if in space mode **/
	public String labelSpace = "";

	/** holds label for location. Probably "Location: ". The GISAddress of violation maybe empty**/
	public String labelLocation = "";

	/** holds label for vehicle make. Probably "Vehicle Make: " **/
	public String labelVehicleMake = "";

	/** holds label for vehicle model. Probably "Vehicle Model: " **/
	public String labelVehicleModel = "";

	/** holds label for vehicle color Probably "Vehicle Color: " **/
	public String labelVehicleColor = "";

	/** holds label for notes. Probably "Notes: ". Notes let a label know about others parking laws such as handicap space **/
	public String labelNotes = "";

	/** holds label for officer. Probably "Officer: " **/
	public String labelOfficer = "";

	public String userDef1Label = "";
	public String userDef2Label = "";
	public String userDef3Label = "";
	public String userDef4Label = "";
	public String userDef5Label = "";
	public String userDef6Label = "";
	public String userDef7Label = "";
	public String userDef8Label = "";
	public String userDef9Label = "";
	public String userDef10Label = "";

	/** holds label for fine. Probably "Fine*: ". This label is normally customer specific **/
	public String labelFineWithAsterisk = "";

	/** holds label for fine. Probably "Fine*". This label is normally customer specific **/
	public String labelFineWithAsteriskNoColon = "";

	/** holds label for fine. Probably "Fine: ". This label is normally customer specific **/
	public String labelFine = "";

	/** holds label for fine. Probably "Fine". This label is normally customer specific **/
	public String labelFineNoColon = "";

	/** holds label for "Pay online: ". This allows the client to let them know where to pay online **/
	public String labelPayOnline = "";

	/** holds label for "Pay by phone: ". This allows the client to let them know how to pay by a phone call **/
	public String labelPayByPhone = "";

	/** holds label for "Chalking Seconds" "Chalking Mins" "Chalking Hours". This allows the client to specify Time chalked **/
	public String labelChalkTime = "";

	/** holds label for "Time Limit" **/
	public String labelTimeLimit = "";

	public String labelFirstMarkTime = "";
	
	/** holds label for "Over the Time Limit for" **/
	public String labelOverLimit = "";

	public int maxWhiteLabelLength;

	// Ticket fee schedule fields
	public String labelFeeSchedule = null;
	public String labelFeeScheduleThereafter = null;
	public String labelFeeSchedulePay = null;
	public String labelFeeSchedulePayBy = null;
	public int labelFeeScheduleFontSize = 0;
	public String labelSignature = null;
	public String labelAdminFee = null;
	
	/** holds label for the citation warning */
	public String labelWarningExtra = null;
	/** holds label for the minor citation warning */
	public String labelWarningExtraMinor = null;
	
	/**
	 * Any failure reading the setting counts as "not set".
	 */
	private static boolean isTicketingReceiptKeySet(Context context, String key) {
		try {
			JSONObject ticketReceipt = TicketUtils.getTicketingReceiptOperatorSetting(context);
			if (ticketReceipt != null) {
				return ticketReceipt.has(key);
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * initialize the ticket object
	 */
	private void initFields(Context context) {
		state = "";
		stateAbbr = "";
		zone = "";
		location = "";
		make = "";
		model = "";
		color = "";
		notes = "";
		internal_notes = "";
		fee = "";
		feeincents = "";
		feescheduletext = "";
		adminfee = "";
		plateTypeName = "";
		showAdminFee = false;
		officerCode = "";
		feeSchedueleItems = null;
	    ticketId  = "";
	    license  = "";
	    officer  = "";
	    spaceNumber = "";
	    violation = "";
		statutecode="";
	    chalkingMatchDate = "";
	    chalkingMatchTimeLimit = "";
	    chalkingFirstMarked = "";
	    chalkingMatchDifference = 0;
		adjustmentNote = null;
	    

		/** image (JPG data) of the ticket */
		image   = null;

		/** Path of image */
		imageFilePath = "";

		labelViolationTitle = context.getString(R.string.print_violation_title);
	    labelWarningTitle = context.getString(R.string.print_warning_title);
		labelCitationNumber = context.getString(R.string.print_citation_number);
		labelWarningNumber = context.getString(R.string.print_warning_number);
		labelViolation = context.getString(R.string.print_violation);
		labelIssueDate = context.getString(R.string.print_issue_date);
		labelPlateNumber = context.getString(R.string.print_plate);
		labelVinNumber = context.getString(R.string.print_vin);
		labelPlateState = context.getString(R.string.plate_state);
		labelPlateType = context.getString(R.string.plate_type);
		labelZone = context.getString(R.string.print_zone_name);
		labelSpace = context.getString(R.string.print_space);
		labelLocation = context.getString(R.string.print_location);
		labelVehicleMake = context.getString(R.string.print_vehicle_make);
		labelVehicleModel = context.getString(R.string.print_vehicle_model);
		labelVehicleColor = context.getString(R.string.print_vehicle_color);
		labelNotes = context.getString(R.string.print_notes);
		labelOfficer = context.getString(R.string.print_officer);
		userDef1Label = context.getString(R.string.print_user_def1);
		userDef2Label = context.getString(R.string.print_user_def2);
		userDef3Label = context.getString(R.string.print_user_def3);
		userDef4Label = context.getString(R.string.print_user_def4);
		userDef5Label = context.getString(R.string.print_user_def5);
		userDef6Label = context.getString(R.string.print_user_def6);
		userDef7Label = context.getString(R.string.print_user_def7);
		userDef8Label = context.getString(R.string.print_user_def8);
		userDef9Label = context.getString(R.string.print_user_def9);
		userDef10Label = context.getString(R.string.print_user_def10);
		labelFineWithAsterisk = context.getString(R.string.print_fine_with_asterisk);
		labelFineWithAsteriskNoColon = context.getString(R.string.print_fine_with_asterisk_no_colon);
		labelFine = context.getString(R.string.print_fine);
		labelFineNoColon = context.getString(R.string.print_fine_no_colon);
		labelPayOnline = context.getString(R.string.print_pay_online);
		labelPayByPhone = context.getString(R.string.print_pay_by_phone);
		labelChalkTime = context.getString(R.string.print_chalking_chalk_time);
		labelTimeLimit = context.getString(R.string.print_chalking_time_limit);
		// Unlike the other labels, this one is fixed text and is not localised or white-labelled.
		labelFirstMarkTime = "FIRST MARK";
		labelOverLimit = context.getString(R.string.print_chalking_over_limit);
		
		labelFeeSchedule = context.getString(R.string.print_fee_schedule);
		labelFeeScheduleThereafter = context.getString(R.string.print_fee_schedule_thereafter);
		labelFeeSchedulePay = context.getString(R.string.print_fee_schedule_pay);
		labelFeeSchedulePayBy = context.getString(R.string.print_fee_schedule_payby);
		labelFeeScheduleFontSize = 0;
		
		labelSignature = context.getString(R.string.signature_text);
		labelAdminFee = context.getString(R.string.fine_includes_admin_fee);
		maxWhiteLabelLength = 0;

		/** User-defined fields.  */
		userDef1 = "";
		userDef2 = "";
		userDef3 = "";
		userDef4 = "";
		userDef5 = "";
		officer_id = "";
	}

	/**
	 * Creates a PrintableTicket with initialized fields
	 */
	public static PrintableTicket makeInitialized(Context context) {
		// The constructor is private, so this is the only way to build a ticket, and it guarantees
		// the labels are loaded from resources.
		PrintableTicket ticket = new PrintableTicket();
		ticket.initFields(context);
		return ticket;
	}

	/**
	 * Use makeInitialized; a bare instance has no labels.
	 */
	private PrintableTicket() {

    }

	public void setMaximumWhiteLabelLength(int value) {
		maxWhiteLabelLength = value;
	}

	private void setMaximumWhiteLabelLength() {
		List<String> labels = new ArrayList<String>(31);
		labels.add(labelViolationTitle);
		labels.add(labelWarningTitle);
		labels.add(labelCitationNumber);
		labels.add(labelWarningNumber);
		labels.add(labelViolation);
		labels.add(labelIssueDate);
		labels.add(labelPlateNumber);
		labels.add(labelVinNumber);
		labels.add(labelPlateState);
		labels.add(labelPlateType);
		labels.add(labelZone);
		labels.add(labelSpace);
		labels.add(labelLocation);
		labels.add(labelVehicleMake);
		labels.add(labelVehicleModel);
		labels.add(labelVehicleColor);
		labels.add(labelNotes);
		labels.add(labelOfficer);
		labels.add(userDef1Label);
		labels.add(userDef2Label);
		labels.add(userDef3Label);
		labels.add(userDef4Label);
		labels.add(userDef5Label);
		labels.add(userDef6Label);
		labels.add(userDef7Label);
		labels.add(userDef8Label);
		labels.add(userDef9Label);
		labels.add(userDef10Label);
		labels.add(labelChalkTime);
		labels.add(labelTimeLimit);
		labels.add(labelOverLimit);

		int longestLabelLength = 0;
		String s;
		for(int i = 0; i < labels.size(); ++i) {
			s = labels.get(i);
			if(s != null && s.length() > longestLabelLength) {
				longestLabelLength = s.length();
			}
			if(s == null) {
				PLog.i(TAG, "Index " + i + " was null in setMaximumWhiteLabelLength");
			}
		}
		// add one extra character to the longest label
		longestLabelLength += 1;

		// The width is the longest label plus one, capped at MAX_LABEL_CHARACTERS. For example, a
		// 13-character longest label gives 14, and a 20-character one gives 17. Longer labels are
		// then cut by padRight. The fine, pay and fee-schedule labels are not measured.
		maxWhiteLabelLength = longestLabelLength > MAX_LABEL_CHARACTERS ? MAX_LABEL_CHARACTERS : longestLabelLength;
	}

	public void initReceiptSettings(Context context)
	{
		receiptType = DEFAULT;
		printImageOnTicket = OperatorSetting.getBooleanOperatorSetting(context,"print_image_on_violation", true);
		printFeeScheduleOnTicket = OperatorSetting.getBooleanOperatorSetting(context,"print_fee_schedule_on_violation", true);

		try {
			JSONObject ticketReceipt = TicketUtils.getTicketingReceiptOperatorSetting(context);
			if(ticketReceipt != null) {
				// A missing "type" reads as 0, which is DEFAULT. Only FIXED_HEADER_FOOTER is
				// recognised here; any other type, TEMPLATE included, leaves receiptType at DEFAULT.
				int type = ticketReceipt.optInt("type");
				if( type == FIXED_HEADER_FOOTER) {
					receiptType = FIXED_HEADER_FOOTER;
					// In the non-fixed case, the header, footer and paper settings in this branch
					// are not reset and keep whatever values they had before.
					headerLength = ticketReceipt.optInt("header");
					footerLength = ticketReceipt.optInt("footer");
					blackMarkSensing = ticketReceipt.optBoolean("black_mark");
					printMake = ticketReceipt.optBoolean("print_make_on_violation", true);
					printModel = ticketReceipt.optBoolean("print_model_on_violation", true);
					markOnBack = ticketReceipt.optBoolean("mark_on_back");
					printFooter = ticketReceipt.optBoolean("print_footer");
					barCodeType = ticketReceipt.optInt("barcode_type");
                    printHeader = ticketReceipt.optBoolean("print_header");
					paperWidth = ticketReceipt.optInt("paper_width");
					charactersPerLine = ticketReceipt.optInt("characters_per_line");
					// optInt returns 0 for a missing key, so a fixed-header receipt without this
					// key gets 0 rather than the field default of 1.
					advanceToQueueCount = ticketReceipt.optInt("advance_to_queue_count");
					feedAfterLastQueueMark = ticketReceipt.optInt("feed_after_last_queue_mark");
					debugMode = ticketReceipt.optBoolean("debug");
					tearOffAdjustment = ticketReceipt.optString("tear_off_adjustment");
				}
				barcode = ticketReceipt.optBoolean("barcode", false);
				receiptLength = ticketReceipt.optInt("total_length");
				printImageAvailableOnline = ticketReceipt.optBoolean("print_image_available_online", true);

				// ZPL specific settings
				printZPLImage = ticketReceipt.optBoolean("print_zpl_image");

				printSpaces = ticketReceipt.optBoolean("print_spaces", true);
				largePrintViolationType = ticketReceipt.optBoolean("large_print_violation_type", false);
				printVIN = ticketReceipt.optBoolean("print_vin", true);

				printSpaceNumber = ticketReceipt.optBoolean ("print_space_number", true);
				printOfficer = ticketReceipt.optBoolean("print_officer", true);
				printNotes = ticketReceipt.optBoolean("print_notes", true);
				printThickLines = ticketReceipt.optBoolean("print_thick_horizontal_bars",true);
			}
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}

		// Get the white label strings
		String whiteLabelPlainText = ApplicationSettings.getWhiteLabelStrings(context);
		boolean hasCustomWhiteLabels = false;
		if(whiteLabelPlainText != null) {
			try {
				JSONObject whiteLabels = new JSONObject(whiteLabelPlainText);
				labelViolationTitle = getWhiteLabelOrDefaultString(context, whiteLabels, "violation_title", context.getString(R.string.print_violation_title));
		        labelWarningTitle = getWhiteLabelOrDefaultString(context, whiteLabels, "warning_title", context.getString(R.string.print_warning_title));
				labelCitationNumber = getWhiteLabelOrDefaultString(context, whiteLabels, "citation_number", context.getString(R.string.print_citation_number));
				labelWarningNumber = getWhiteLabelOrDefaultString(context, whiteLabels, "warning_number", context.getString(R.string.print_warning_number));
				labelViolation = getWhiteLabelOrDefaultString(context, whiteLabels, "violation", context.getString(R.string.print_violation));
				labelIssueDate = getWhiteLabelOrDefaultString(context, whiteLabels, "issue_date", context.getString(R.string.print_issue_date));
				labelPlateNumber = getWhiteLabelOrDefaultString(context, whiteLabels, "plate", context.getString(R.string.print_plate));
				labelVinNumber = getWhiteLabelOrDefaultString(context, whiteLabels, "vin", context.getString(R.string.print_vin));
				labelPlateState = getWhiteLabelOrDefaultString(context, whiteLabels, "plate_state", context.getString(R.string.plate_state));
				labelPlateType = getWhiteLabelOrDefaultString(context, whiteLabels, "plate_type", context.getString(R.string.plate_type));
				labelZone = getWhiteLabelOrDefaultString(context, whiteLabels, "zone_name", context.getString(R.string.print_zone_name));
				labelSpace = getWhiteLabelOrDefaultString(context, whiteLabels, "space", context.getString(R.string.print_space));
				labelLocation = getWhiteLabelOrDefaultString(context, whiteLabels, "location", context.getString(R.string.print_location));
				labelVehicleMake = getWhiteLabelOrDefaultString(context, whiteLabels, "vehicle_make", context.getString(R.string.print_vehicle_make));
				labelVehicleModel = getWhiteLabelOrDefaultString(context, whiteLabels, "vehicle_model", context.getString(R.string.print_vehicle_model));
				labelVehicleColor = getWhiteLabelOrDefaultString(context, whiteLabels, "vehicle_color", context.getString(R.string.print_vehicle_color));
				labelNotes = getWhiteLabelOrDefaultString(context, whiteLabels, "notes", context.getString(R.string.print_notes));
				labelOfficer = getWhiteLabelOrDefaultString(context, whiteLabels, "officer", context.getString(R.string.print_officer));
				labelFine = getWhiteLabelOrDefaultString(context, whiteLabels, "fine", context.getString(R.string.print_fine));
				labelFineNoColon = getWhiteLabelOrDefaultString(context, whiteLabels, "fine_no_colon", context.getString(R.string.print_fine_no_colon));
				labelFineWithAsterisk = getWhiteLabelOrDefaultString(context, whiteLabels, "fine_with_asterisk", context.getString(R.string.print_fine_with_asterisk));
				labelFineWithAsteriskNoColon = getWhiteLabelOrDefaultString(context, whiteLabels, "fine_with_asterisk_no_colon", context.getString(R.string.print_fine_with_asterisk_no_colon));
				labelPayOnline = getWhiteLabelOrDefaultString(context, whiteLabels, "pay_online", context.getString(R.string.print_pay_online));
				labelPayByPhone = getWhiteLabelOrDefaultString(context, whiteLabels, "pay_by_phone", context.getString(R.string.print_pay_by_phone));
				labelChalkTime = getWhiteLabelOrDefaultString(context, whiteLabels, "chalking_chalk_time", context.getString(R.string.print_chalking_chalk_time));
				labelTimeLimit = getWhiteLabelOrDefaultString(context, whiteLabels, "chalking_time_limit", context.getString(R.string.print_chalking_time_limit));
				labelOverLimit = getWhiteLabelOrDefaultString(context, whiteLabels, "chalking_over_limit", context.getString(R.string.print_chalking_over_limit));
				
				labelFeeSchedule = getWhiteLabelOrDefaultString(context, whiteLabels, "fee_schedule", context.getString(R.string.print_fee_schedule));
				labelFeeScheduleThereafter = getWhiteLabelOrDefaultString(context, whiteLabels, "print_fee_schedule_thereafter", context.getString(R.string.print_fee_schedule_thereafter));
				labelFeeSchedulePay = getWhiteLabelOrDefaultString(context, whiteLabels, "print_fee_schedule_pay", context.getString(R.string.print_fee_schedule_pay));
				labelFeeSchedulePayBy = getWhiteLabelOrDefaultString(context, whiteLabels, "print_fee_schedule_payby", context.getString(R.string.print_fee_schedule_payby));
				labelSignature = getWhiteLabelOrDefaultString(context, whiteLabels, "signature_text", context.getString(R.string.signature_text));
				labelAdminFee = getWhiteLabelOrDefaultString(context, whiteLabels, "fine_includes_admin_fee", context.getString(R.string.fine_includes_admin_fee));

				// labelWarningExtra, labelWarningExtraMinor and labelStatuteCode get values only
				// here. Without white-label strings they stay null.
				labelWarningExtra  = getWhiteLabelOrDefaultString(context, whiteLabels, "citation_warning_label", context.getString(R.string.citation_warning_label));
				labelWarningExtraMinor  = getWhiteLabelOrDefaultString(context, whiteLabels, "citation_warning_label_minor", context.getString(R.string.citation_warning_label_minor));
				labelStatuteCode = getWhiteLabelOrDefaultString(context, whiteLabels, "violation_statute_code", context.getString(R.string.print_violation_statute));
				
				// This flag is set only after every label parsed. An exception midway leaves the
				// earlier labels replaced and the later ones at their previous values, without
				// recomputing the width.
				hasCustomWhiteLabels = true;
			} catch(Exception e) {
				PLog.logException(TAG, e);
			}
		}

		try {
			JSONArray userDefs = new JSONArray(ApplicationSettings.getUserDef(context));
			// An empty array does not count as custom labels.
			if(userDefs.length() > 0) {
				for(int i=0;i<userDefs.length();i++){
				    JSONObject row = userDefs.getJSONObject(i);
				    // Only keys 1 to 10 are applied; other keys are ignored. A row missing "key" or
				    // "label" throws and stops the loop, keeping the rows already applied.
				    int key = row.getInt("key");
				    if(key == 1){
				        userDef1Label = row.getString("label");
				    }else if(key==2){
				        userDef2Label = row.getString("label");
				    }else if(key==3){
				        userDef3Label = row.getString("label");
				    }else if(key==4){
				        userDef4Label = row.getString("label");
				    }else if(key==5){
				        userDef5Label = row.getString("label");
				    }else if(key==6){
				        userDef6Label = row.getString("label");
				    }else if(key==7){
				        userDef7Label = row.getString("label");
				    }else if(key==8){
				        userDef8Label = row.getString("label");
				    }else if(key==9){
				        userDef9Label = row.getString("label");
				    }else if(key==10){
				        userDef10Label = row.getString("label");
				    }
				}
				hasCustomWhiteLabels = true;
			}

		} catch(Exception e) {
			PLog.e(TAG,"Exception in initReceiptSettings user def fields ", e);
		}

		if(hasCustomWhiteLabels || maxWhiteLabelLength == 0) {
			setMaximumWhiteLabelLength();
		}
	}

	public boolean hasImageFile()
	{
		return (imageFilePath != null && !imageFilePath.equals(""));
	}

    /**
     * Each printer type string must match the class the handler casts to. Any unlisted type goes
     * to printNormalTicket, which casts to BluetoothPrinter. Nothing is printed when the print
     * flag is off.
     */
    public void printTicket(Printer printer, Context context) {
    	if(ApplicationSettings.getPrintFlag(context)){
    		String printerType = printer.getPrinterTypeEnum();
    		if(printerType.equals("Zebra")) {
    			printZPLTicket(printer, context);
    		} else if (printerType.equals("Datamax RL3")) {
    			printDPL2Ticket(printer, context);
    		} else if (printerType.equals("Datamax OC3")) {
    			printLPTicket(printer, context);
    		} else if(printerType.equals("Datamax")) {
                printEZTicket(printer, context);
            } else if(printerType.equals("N5Print")) {
				printN5Ticket(printer, context);
			} else {
    			printNormalTicket(printer, context);
    		}
    	}
    }

    private void printQRCode(BluetoothPrinter btprinter, Context context){
    	// 152 px is 19 bytes per row, so the width byte written is "13" (hex).
    	int widthPx = 152;
    	byte[] qr = getQRCode(CustomTicketNumber.get(context, ticketId));
    	btprinter.writeBitmap(qr, "1B 23 01 " + Integer.toHexString(widthPx / 8), widthPx);
		btprinter.write(NL);
    }

	private static byte[] getQRCode(String txt){
		int widthPx = 152;
		byte[] qr = null;
		try {
			qr = ImageUtils.getBytesFromBitmap(ImageUtils.toGrayscale(ImageUtils.encodeAsBitmap(txt, BarcodeFormat.QR_CODE, widthPx, widthPx)));
		} catch (WriterException e) {}
		// Returns null when encoding fails.
		return qr;
	}

	public void printLPTicket(Printer printer, Context context){
		PLog.i(TAG, "Inside print LP Ticket");
    	// Settings are reloaded on every print, so changed operator settings apply to the next
    	// ticket.
    	initReceiptSettings(context);
		((LPPrinter)printer).resetPrinter();
		((LPPrinter)printer).pauseHeartBeat();
		((LPPrinter)printer).printTicket(context, this);
	}

	public void printDPL2Ticket(Printer printer, Context context){
		PLog.i(TAG, "Inside PrintDPL2Ticket");
		initReceiptSettings(context);
		((DPLPrinter2)printer).resetPrinter();
		((DPLPrinter2)printer).pauseHeartBeat();
		((DPLPrinter2)printer).printTicket(context, this);
	}

	public void printEZTicket(Printer printer, Context context) {
		PLog.i(TAG,"Inside EZTicket");
		initReceiptSettings(context);
		// disable the heartbeat write
		((EZPrinter)printer).resetPrinter();
		((EZPrinter)printer).pauseHeartBeat();
		((EZPrinter)printer).printTicket(context, this);
	}

	public void printZPLTicket(Printer printer, Context context){
		PLog.i(TAG, "Inside ZPLTicket");
		initReceiptSettings(context);
		// This default applies only to Zebra printing: barcode is on unless the operator setting
		// names the key. It must run after initReceiptSettings, which would otherwise leave
		// barcode false.
		if(!isTicketingReceiptKeySet(context, "barcode")) {
			barcode = true;
		}
		((ZPLPrinter)printer).resetPrinter();
		((ZPLPrinter)printer).pauseHeartBeat();
		((ZPLPrinter)printer).printTicket(context, this);
	}

	public void printN5Ticket(Printer printer, Context context) {
		PLog.i(TAG, "Inside N5Ticket");
		initReceiptSettings(context);
		N5Printer n5Printer = (N5Printer)printer;
		n5Printer.reset();
		n5Printer.printTicket(context, this);
	}

	/**
	 * toPad must not be null. A length shorter than the text truncates it, and a length of 0
	 * returns "".
	 */
	public static String padRight(String toPad, int length)
	{
		if(toPad.length() > length) {
			return toPad.substring(0, length);
		}
		StringBuilder sb = new StringBuilder(length);
		sb.append(toPad);
		for(int i = toPad.length(); i < length; ++i)
		{
			sb.append(" ");
		}
		return sb.toString();
	}

	private static final int MAX_LENGTH_VIOLATION_TYPE_PER_LINE = 22;

	public String paddedLargeLabel(String toPad)
	{
		int largestDataLength = getLargePrintedDataMaxLength();
		int largePrintedLength = getLargePrintedLabelMaxLength();
		// The label column width is chosen so a large-font line fits within 22 characters. For
		// example, a 7-character plate and an 8-character ticket id give 8 + 3 = 11, so the
		// difference is 11. If the longest label is 14, the width used is 14.
		int difference = MAX_LENGTH_VIOLATION_TYPE_PER_LINE - largestDataLength;
		return padRight(toPad, difference > largePrintedLength ? difference : largePrintedLength);
	}

	public String paddedLabel(String toPad)
	{
		// padRight truncates to maxWhiteLabelLength, which initReceiptSettings computes from the
		// labels when custom labels are loaded or no width has been set yet.
		return padRight(toPad, maxWhiteLabelLength);
	}

    public void printNormalTicket(Printer printer, Context context){
    	BluetoothPrinter btprinter = (BluetoothPrinter)printer;
		initReceiptSettings(context);
    	
		btprinter.pauseHeartBeat();

		String operId = ApplicationSettings.getOperatorPrintName(context);
		// only print while the printer is connected
		if (btprinter.getState() != CommonPrinter.STATE_CONNECTED)
			return;
		
		btprinter.setMargins();
		btprinter.setFontRegular();
		
		if (receiptType == DEFAULT) {
			// Only the DEFAULT layout prints its own header and footer. FIXED_HEADER_FOOTER feeds
			// past preprinted areas instead.
			btprinter.drawHorizontalLineThick();
			btprinter.write(NL);
			printHeader(btprinter, operId, isViolation);
		} else if (receiptType == FIXED_HEADER_FOOTER) {
			// This mutates the field. Repeated prints stay correct only because
			// initReceiptSettings reloads headerLength at the start of each print. For example, a
			// header of 12 becomes 4 and feeds 32 (hex "20"). Headers up to 39 keep the feed value
			// within one byte (31 * 8 = 248).
			headerLength = headerLength - 8;
			if (headerLength > 0)
				btprinter.writeCommand("1B 4A " + Integer.toHexString(headerLength * 8));
		}
	       	
		// date must hold epoch milliseconds as a decimal string. Null or non-numeric text throws
		// before anything past the header is printed.
		long time = Long.valueOf(date);
		Date d = new Date(time);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy h:mm a EEE", Locale.US);
		String ticketDate = dateFormat.format(d);
		SimpleDateFormat onlyDate = new SimpleDateFormat("MM/dd/yy", Locale.US);
		
		btprinter.setFontRegular();
		if (barcode) {
			// Any barCodeType other than 0 prints a QR code.
			if (barCodeType == BARCODE_TYPE_1D)
				btprinter.writeCommand(getBarCodeCommand(CustomTicketNumber.get(context, ticketId)));
			else
				printQRCode(btprinter, context);
			btprinter.write(NL);
		}
		
		if (isViolation) {
			btprinter.writeWrap(paddedLabel(labelCitationNumber) + ": " + CustomTicketNumber.get(context, ticketId));
		}
		btprinter.write(NL);

		btprinter.writeWrap(paddedLabel(labelViolation) + ": " + violation);
		btprinter.write(NL);

		btprinter.writeWrap(paddedLabel(labelIssueDate) + ": " + ticketDate);
		btprinter.write(NL);
		
		btprinter.setFontLarge();
		if(showAdminFee && isViolation) {
			btprinter.writeWrap("FINE" + "*" + ":" + fee);
		}
		else {
			btprinter.writeWrap("FINE" + " " + ":" + fee);
		}
		btprinter.setFontRegular();
		btprinter.write(NL);
		btprinter.write(NL);

		btprinter.writeWrap(paddedLabel(labelPlateNumber) + ": " + license);
		btprinter.write(NL);

		if(PPStringUtils.isNotEmpty(vin)) {
			btprinter.writeWrap(paddedLabel(labelVinNumber) + ": " + vin);
			btprinter.write(NL);
		}

		btprinter.writeWrap(paddedLabel(labelPlateState) + ": " + state);
		btprinter.write(NL);

		if(zone != null && zone.length() > 0) {
			btprinter.writeWrap(paddedLabel(labelZone) + ": " + zone);
		}
		btprinter.write(NL);

		// print space number if zone is space based.
		if (isZoneSpaceBased && PPStringUtils.isNotEmpty(spaceNumber)) {
			btprinter.writeWrap(paddedLabel(labelSpace) + ": " + spaceNumber);
			btprinter.write(NL);
		}

		if(PPStringUtils.isNotEmpty(location)) {
			btprinter.writeWrap(paddedLabel(labelLocation) + ": " + location);
			btprinter.write(NL);
		}

		btprinter.write(NL);
		if(PPStringUtils.isNotEmpty(make)) {
			btprinter.writeWrap(paddedLabel(labelVehicleMake) + ": " + make);
			btprinter.write(NL);
		}

		if(PPStringUtils.isNotEmpty(model)) {
			btprinter.writeWrap(paddedLabel(labelVehicleModel) + ": " + model);
			btprinter.write(NL);
		}

		if(PPStringUtils.isNotEmpty(color)) {
			btprinter.writeWrap(paddedLabel(labelVehicleColor) + ": " + color);
			btprinter.write(NL);
		}

		btprinter.write(NL);
		if(PPStringUtils.isNotEmpty(notes)) {
			btprinter.writeWrap(paddedLabel(labelNotes) + ": " + notes);
			btprinter.write(NL);
		}

		if(PPStringUtils.isNotEmpty(officer)) {
			btprinter.writeWrap(paddedLabel(labelOfficer) + ": " + officer);
			btprinter.write(NL);
		}

		btprinter.drawHorizontalLine();
		btprinter.write(NL);
       	
       	if (image != null) {
	       	int widthPx = ImageUtils.IMAGE_DIMEN;
	       	String hex = Integer.toHexString(widthPx / 8);
			hex = "1B 23 01 " + hex;
       		btprinter.writeBitmap(image, hex, widthPx);
            btprinter.writeWrap("(High Resolution Image can be viewed on web payment system)");
            btprinter.write(NL);
            btprinter.write(NL);
        	btprinter.drawHorizontalLine();
        	btprinter.write(NL);
		}

		//fee schedule
		boolean printedFeeSchedule = false;
		// feescheduletext must not be null.
		if (!feescheduletext.isEmpty() && isViolation) {
			String[] fee_schedule = feescheduletext.split("NEWLINE");
			if (fee_schedule.length > 1) {
				btprinter.writeWrap("FEE SCHEDULE");
				btprinter.write(NL);
				for (int i = 0; i < fee_schedule.length; i++) {
					// An entry without a colon is printed as it is. Only the first colon splits
					// label from value. A single-entry schedule (no "NEWLINE") is not printed at
					// all. Example input: "1 Day: $20NEWLINE2 Days: $40".
					String[] pair = fee_schedule[i].split(":", 2);
					if (pair.length > 1)
						btprinter.writeWrap(paddedLabel(pair[0].trim()) + ": " + pair[1].trim());
					else
						btprinter.writeWrap(fee_schedule[i].trim());
					btprinter.write(NL);
				}
				btprinter.write(NL);
				btprinter.write(NL);
				printedFeeSchedule = true;
			}
		}

		// The asterisk printed after FINE above points to this footnote.
		if (showAdminFee && !"".equals(adminfee)) {
			btprinter.writeWrap("*FINE includes admin fee of " + adminfee);
			btprinter.write(NL);
			btprinter.write(NL);
			printedFeeSchedule = true;
		}

		// A separator line follows if either the fee schedule or the admin-fee note was printed.
		if (printedFeeSchedule) {
			btprinter.write(NL);
			btprinter.drawHorizontalLine();
			btprinter.write(NL);
		}

		if (receiptType == DEFAULT) {
			if (isViolation)
				printFooter(btprinter, context);

			btprinter.drawHorizontalLineThick();
			btprinter.write(NL + NL + NL + NL + NL);
		} else if (receiptType == FIXED_HEADER_FOOTER) {

			// This adds an extra feed when no photo was printed, to make up for its height.
			if (image == null)
				btprinter.writeCommand("1B 4A FF");

			if (blackMarkSensing) {
				btprinter.writeCommand("C 51 46 FF");
				btprinter.writeCommand("1B 4A C8");
			} else {
				btprinter.writeCommand("1B 4A " + Integer.toHexString(footerLength * 8));
			}
		}
		
		btprinter.writeCommand("16");
    }

    private static String getBarCodeCommand(String code) {
		// The last character is sent twice, so the printed data is one character longer than the
		// code. For example, "1234" becomes "12344". The code must be non-empty, or charAt(-1)
		// throws.
		String cmdText = code + code.charAt(code.length()-1);
		// The length goes out as hex digits and is zero-padded to two digits.
		// "12344" has length 5, so this gives " 05" and the whole command is "1B 7A 32 05 20 31 32
		// 33 34 34". A length of 256 or more gives three digits.
		String _length = cmdText.length() > 15 ? " " + Integer.toHexString(cmdText.length()) : " 0" + Integer.toHexString(cmdText.length());
		String cmd = "1B 7A 32" + _length + " 20";
		for(int i=0; i < cmdText.length(); i++){
			String hex = Integer.toHexString(cmdText.charAt(i));
				cmd += " " + hex;
			}
		return cmd;
    }

    
    public void printFooter(BluetoothPrinter btprinter, Context context){
		String ticketPhoneNumber = ApplicationSettings.getViolationsPhoneNumber(context);
		String ticketUrl = ApplicationSettings.getViolationsWebUrl(context);
		String printInstructions = ApplicationSettings.getPrintInstructions(context);
    	
		// The URL and phone number must not be null. Printing instructions may be null.
		if (ticketUrl.length() > 0) {
			btprinter.setFontMedium();
			btprinter.writecenter(labelPayOnline);
			btprinter.write(NL);
			btprinter.writecenter(ticketUrl);
			btprinter.setFontRegular();
			btprinter.write(NL);
		}
		
		if (ticketPhoneNumber.length() > 0) {
			btprinter.write(NL);
			btprinter.write(NL);
			btprinter.writecenter(labelPayByPhone);
			btprinter.write(NL);
			btprinter.writecenter(ViewUtils.formatPhoneNumber(ticketPhoneNumber));
			btprinter.write(NL);
		}
		
		if(printInstructions != null) {
			btprinter.writeWrap(printInstructions);
			btprinter.write(NL);
		}
		btprinter.write(NL);
    }
    
	
	public void printHeader(BluetoothPrinter btprinter, String operId, boolean violationTicket)
	{
		btprinter.drawHorizontalLine();
		btprinter.write(NL);
		btprinter.writecenter(operId);
		btprinter.write(NL);
		btprinter.setFontLarge();
        if(violationTicket) {
            btprinter.writecenter(labelViolationTitle);
        }
        else {
            btprinter.writecenter(labelWarningTitle);
        }
		btprinter.write(NL);
		btprinter.drawHorizontalLine();
	}
	
	private static String getWhiteLabelOrDefaultString(Context context, JSONObject whiteLabelJSONObject, String key, String defaultReturnValue) {
		// optString returns "" for a missing key, so absent and empty values both fall back to the
		// default.
		String s = whiteLabelJSONObject.optString(key);
		return (s == null || s.isEmpty() ? defaultReturnValue :  s);
	}

	/**
	 * Some tickets may not have been assigned an LPN
	 * @return True if LPN has length. Return False otherwise.
	 */
	public boolean hasLpn()
	{
		// license must not be null.
		return license.length() > 0;
	}

	public boolean hasCustomTicketNumber() {
		// "0" is treated the same as no custom number.
		return (ticketNumber != null && !ticketNumber.equals("0") && !ticketNumber.isEmpty());
	}
	
	public String getViolationTypeNumberForLargePrint()
	{
		// Returns the text before the first space, or the whole string when there is none.
		String[] pair = violation.split(" ");
		return pair[0];
	}

	public List<String> getLinesForLargeViolationTypeNzPrinter()
	{
		List<String> returnLines = new ArrayList<String>();
		String[] pair = violation.split(" ");
		String[] desc = Arrays.copyOfRange(pair, 1, pair.length);
		List<String> wordCache = new ArrayList<String>();

		StringBuilder sb;
		// This is a greedy wrap that repeats until a pass adds nothing. The first token is the
		// violation type number, which is printed on its own. For example, "12 NO PARKING ANY
		// TIME" yields the one line "NO PARKING ANY TIME" (19 characters).
		do
		{
			sb = new StringBuilder();
			int index = 0;
			for(String s: desc) {
				// Words already placed are skipped by position, so a repeated word in the
				// description still prints each time.
				if(index++ < wordCache.size()) {
					continue;
				}
				// The break keeps word order: a later, shorter word never jumps ahead of the one
				// that didn't fit. The joining space isn't counted, so a line can reach 23
				// characters. A single word longer than 22 gives an empty line, which ends the
				// loop and drops the remaining words.
				if(sb.length() + s.length() > MAX_LENGTH_VIOLATION_TYPE_PER_LINE) {
					break;
				}
				if(sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(s);
				wordCache.add(s);
			}
			String line = sb.toString();
			if(!line.isEmpty()) {
				returnLines.add(sb.toString());
			}
		} while (!sb.toString().isEmpty());
		return returnLines;
	}

	private int getLargePrintedDataMaxLength()
	{
		int max = 0;
		if(license.length() > ticketId.length()) {
			max = license.length();
		} else {
			max = ticketId.length();
		}
		// include the length of the :::
		return max + 3;
	}

	private int getLargePrintedLabelMaxLength()
	{
		ArrayList<Integer> lengths = new ArrayList<Integer>();
		lengths.add(labelPlateNumber.length());
		if(isViolation) {
			lengths.add(labelCitationNumber.length());
		} else {
			lengths.add(labelWarningNumber.length());
		}
		if(largePrintViolationType) {
			lengths.add(labelViolation.length());
		}
		// The list always has at least one entry, so MIN_VALUE is never returned.
		int max = Integer.MIN_VALUE;
		for(int l : lengths) {
			if(l > max) {
				max = l;
			}
		}
		return max;
	}
}

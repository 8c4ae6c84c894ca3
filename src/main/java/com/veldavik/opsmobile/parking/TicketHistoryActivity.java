/*
 * Shows an officer's tickets in one of two modes and lets them act on a chosen ticket through a
 * popup dialog. When the launching intent carries "outstanding_tickets", setupList loads
 * outstanding tickets and the dialog offers only Close; otherwise it loads this operator user's
 * tickets issued since a configurable window start from the local database. A row tap stores the
 * ticket in currentTicket and calls showDialog, which lays out the button row and then calls
 * setDialogValues; that fills the views and loads chalkingInfo, which the print and reissue paths
 * read along with currentTicket. Each setupList call also rebuilds the adapter and refreshes the
 * non-void count in the options menu, and it runs again on every resume and, in history mode, on
 * ticket sync events.
 */
package com.veldavik.opsmobile.parking;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.adapters.TicketListAdapter;
import com.veldavik.opsmobile.core.common.ChalkingInfo;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.common.Ticket;
import com.veldavik.opsmobile.core.common.UserDef;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.Privileges;
import com.veldavik.opsmobile.core.utils.StateUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.TimeUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.core.utils.WhiteLabelStringUtils;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import com.veldavik.opsmobile.printer.CommonPrinter;
import com.veldavik.opsmobile.printer.Printer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketHistoryActivity extends BaseParkingActivity {

	private static final String TAG = "TicketHistoryActivity";

	/*
	 * Variables
	 */
	private ListView ticketListView;
	/**
	 * Tickets behind the list, sorted newest first by setupList. Row positions from the list view
	 * index straight into it, so it must only be replaced together with the adapter, as setupList
	 * does.
	 */
	private ArrayList<Ticket> ticketList;
	private Dialog ticketDialog;
	private TicketListAdapter listAdapter;
	/**
	 * True when the launching intent has the "outstanding_tickets" extra. It is fixed at creation
	 * and checked by the list source, the dialog buttons, the sync refresh and the home button.
	 */
	private boolean showOutStandingTickets;
	private int startingActivity;
	/**
	 * Ticket last tapped, or opened from the "ticket_id" extra. The print, update, void and
	 * reissue handlers all act on it, so it must be set before the dialog is shown.
	 */
	private Ticket currentTicket = null;
	/**
	 * Chalking data for the ticket last shown in the dialog, reloaded at the end of
	 * setDialogValues. Printing and reissue read it, so it matches currentTicket only after
	 * showDialog has run for that ticket.
	 */
	private ChalkingInfo chalkingInfo = null;
	/**
	 * Prefix put before the fee and admin fee amounts on printed tickets.
	 */
	private String currencyIdentifier;
	private boolean plateTypesEnabled;
	private boolean hideZoneInfo;

	/*
	 * Menu
	 */
	private Menu optionsMenu;
	/**
	 * Set once the ticket_history menu resource has been inflated, so later count updates don't
	 * add its items a second time.
	 */
	private boolean inflatedTotalInMenu = false;

	/**
	 * Hours in the default look-back window for history mode. It applies when the operator setting
	 * is missing, malformed or out of range; 18 hours is 64,800,000 ms.
	 */
	private static final int DEFAULT_PREVIOUS_TICKET_WINDOW = 18;

	/*
	 * Ticket Dialog Views
	 */
	private TextView ticketTitle;
	private TextView ticketCitationNo;
	private TextView ticketLpn;
	private TextView ticketLpnLabel;
	private TextView ticketState;
	private TextView ticketSpace;
	private TextView ticketZone;
	private TextView ticketViolation;
	private TextView ticketColor;
	private TextView ticketMake;
	private TextView ticketModel;
	private TextView ticketNotes;
	private TextView ticketPlateType;
	private TextView ticketIssueDate;
	private Button closeBtn;
	private Button printBtn;
	private Button reissueBtn;
	private Button updateBtn;
	private Button voidBtn;
	private View buttonDivider;
	private LinearLayout buttonHolder;
	private View plateTypeLayout;
	private View spaceLayout;
	private LinearLayout ticketColorLayout;
	private LinearLayout ticketMakeLayout;
	private LinearLayout ticketModelLayout;
	private LinearLayout ticketNotesLayout;

	/*
	 * White Label Strings
	 */
	private WhiteLabelStringUtils whiteLabelStringUtils;

	/**
	 * Reads the display settings, then builds the list and the dialog through initComponents.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		PLog.i(TAG, "Previous Tickets - onCreate Called");
		super.onCreate(savedInstanceState);

		// White label JSON that fails to parse falls back to an empty object, so each label lookup
		// uses its default string.
		JSONObject customStrings;
		try {
			customStrings = new JSONObject(ApplicationSettings.getWhiteLabelStrings(this));
		} catch (Exception e) {
			PLog.e(TAG, e);
			customStrings = new JSONObject();
		}
		whiteLabelStringUtils = new WhiteLabelStringUtils(customStrings);

		setContentView(R.layout.activity_ticket_history);
		this.setTitle(getString(R.string.title_activity_ticket_history));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ViewUtils.setupUI(this.findViewById(R.id.parent), this);
		// These settings must be read before initComponents, because setupTicketDialog reads
		// hideZoneInfo and the dialog and print paths read the others.
		this.plateTypesEnabled = OperatorSetting.getBooleanOperatorSetting(this, "show_plate_type_opsmanmobile", false);
		hideZoneInfo = OperatorSetting.shouldHideZonesInIssuance(getApplicationContext());
		currencyIdentifier = OperatorSetting.getCurrencyIdentifier(getApplicationContext());
		initComponents();
	}

	@Override
	public void onStart() {
		PLog.i(TAG, "Previous Tickets - onStart Called");
		super.onStart();
	}

	@Override
	public void onStop() {
		PLog.i(TAG, "Previous Tickets - onStop Called");
		super.onStop();
	}

	/**
	 * The null checks skip the refresh until initComponents has created the list view and adapter.
	 * After that, each resume reloads the list from its source, so tickets changed on another
	 * screen show their current data.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PLog.i(TAG, "Previous Tickets - onResume Called");

		if ((listAdapter != null) && (ticketListView != null)) {
			setupList();
		}
	}

	@Override
	protected void onDestroy() {
		PLog.i(TAG, "Previous Tickets - onDestroy Called");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		PLog.i(TAG, "Previous Tickets - onPause Called");
		super.onPause();
	}

	/**
	 * Only history mode reloads on a sync event; the outstanding list stays as it was loaded.
	 */
	@Override
	public void handleTicketSyncEvent() {
		super.handleTicketSyncEvent();

		// Refresh the ticket list if viewing it
		if (!showOutStandingTickets && ticketListView != null) {
			PLog.i(TAG, "Refreshing ticket list since received ticket sync event");
			setupList();
		}
	}

	/**
	 * Reads the mode, builds the list before the dialog, then handles a "ticket_id" extra. With
	 * that extra, the matching ticket is made current and shown, which also loads its chalking
	 * info. The dialog is then closed at once and UpdateTicketActivity opens with the same id and
	 * the take-photo flag, which defaults to false. If no listed ticket has that id, nothing more
	 * happens and the list stays on screen.
	 */
	private void initComponents() {
		this.showOutStandingTickets = getIntent().hasExtra("outstanding_tickets");

		if (this.showOutStandingTickets) {
			// In outstanding mode the sliding menu is turned off, and the home button finishes the
			// activity instead of toggling it.
			getSlidingMenu().setSlidingEnabled(false);
		}

		this.ticketListView = (ListView) this.findViewById(R.id.ticket_list);
		setupList();
		setupTicketDialog();

		if (getIntent().hasExtra("ticket_id")) {
			int ticketId = getIntent().getIntExtra("ticket_id", 0);

			for (int i = 0; i < ticketList.size(); i++) {
				Ticket ticket = ticketList.get(i);

				if (ticket.getTicketId() == ticketId) {
					this.currentTicket = ticketList.get(i);
					showDialog(currentTicket);

					Intent close = new Intent(TicketHistoryActivity.this, UpdateTicketActivity.class);
					close.putExtra("ticket_id", currentTicket.getTicketId());
					close.putExtra("omm_ticketing_take_photo_after_issuance",
							getIntent().getBooleanExtra("omm_ticketing_take_photo_after_issuance", false));
					dismissTicketDialog();
					TicketHistoryActivity.this.startActivity(close);
					return;
				}
			}

			return;
		}
	}

	/**
	 * Creates the dialog once and caches its views and click handlers. showDialog and
	 * setDialogValues only change text and visibility on these cached views, so this must run
	 * before either of them. The state label comes from the white label strings, with the form's
	 * state string as the fallback.
	 */
	private void setupTicketDialog() {
		this.ticketDialog = new Dialog(this, android.R.style.Theme_Dialog);
		this.ticketDialog.setCancelable(true);
		this.ticketDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.ticketDialog.setContentView(R.layout.dialog_show_ticket);

		String stateLabel = whiteLabelStringUtils.getWhiteLabelOrDefaultString("ticketing_state_label", getString(R.string.fragment_issue_ticket_form_state));
		TextView ticketState_textView = (TextView) ticketDialog.findViewById(R.id.ticket_dialog_state_label);
		ticketState_textView.setText(stateLabel);

		this.ticketTitle = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_title);
		this.ticketCitationNo = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_citation);
		this.ticketLpn = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_lpn);
		this.ticketLpnLabel = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_lpn_label);
		this.ticketState = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_state);
		this.ticketSpace = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_space);
		this.ticketZone = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_zone);
		this.ticketViolation = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_violation);
		this.ticketColor = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_color);
		this.ticketMake = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_make);
		this.ticketModel = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_model);
		this.ticketNotes = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_notes);
		this.ticketPlateType = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_plate_type);
		this.ticketIssueDate = (TextView) this.ticketDialog.findViewById(R.id.ticket_dialog_issue_date);
		this.ticketColorLayout = (LinearLayout) this.ticketDialog.findViewById(R.id.ticket_color_layout);
		this.ticketMakeLayout = (LinearLayout) this.ticketDialog.findViewById(R.id.ticket_make_layout);
		this.ticketModelLayout = (LinearLayout) this.ticketDialog.findViewById(R.id.ticket_model_layout);
		this.ticketNotesLayout = (LinearLayout) this.ticketDialog.findViewById(R.id.ticket_notes_layout);
		LinearLayout zoneContainer = (LinearLayout)this.ticketDialog.findViewById(R.id.zone_container);
		// When zones are hidden in issuance, the zone row stays gone for every ticket, because
		// setDialogValues sets the zone text but never the container's visibility.
		if(hideZoneInfo) {
			zoneContainer.setVisibility(View.GONE);
		}
		this.spaceLayout = this.ticketDialog.findViewById(R.id.ticket_dialog_space_layout);
		this.plateTypeLayout = this.ticketDialog.findViewById(R.id.ticket_dialog_plate_type_layout);
		this.buttonDivider = this.ticketDialog.findViewById(R.id.ticket_dialog_btn_divider);
		this.buttonHolder = (LinearLayout) this.ticketDialog.findViewById(R.id.ticket_dialog_btn_holder);
		this.printBtn = (Button) this.ticketDialog.findViewById(R.id.ticket_dialog_print_btn);
		this.updateBtn = (Button) this.ticketDialog.findViewById(R.id.ticket_dialog_update_btn);
		this.reissueBtn = (Button) this.ticketDialog.findViewById(R.id.ticket_dialog_reissue_btn);
		this.closeBtn = (Button) this.ticketDialog.findViewById(R.id.ticket_dialog_close_btn);
		this.voidBtn = (Button) this.ticketDialog.findViewById(R.id.ticket_dialog_void_btn);
		this.printBtn.setOnClickListener(this.printBtnOnClick);
		this.updateBtn.setOnClickListener(this.updateBtnClick);
		this.reissueBtn.setOnClickListener(this.reissueBtnOnClick);
		// Voiding is done on the update screen, which shows the void note and void types.
		this.voidBtn.setOnClickListener(this.updateBtnClick);
		this.closeBtn.setOnClickListener(this.closeBtnOnClick);
	}

	/**
	 * Builds the ticketing extras from currentTicket and the chalking info loaded by the last
	 * setDialogValues, and marks them as a reissue. It then opens the ticketing screen and
	 * finishes this one, so going back does not return to the old list.
	 */
	private void reissueTicket() {
		final boolean reissued = true;

		// Start new activity
		Bundle extras = TicketReissueHelper.duplicate(this, currentTicket, chalkingInfo);
		extras.putBoolean("reissue", reissued);
		dismissTicketDialog();
		mParkingHelper.openTicketingActivity(extras, null, null);
		finishActivity();
	}

	View.OnClickListener closeBtnOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			dismissTicketDialog();
		}
	};

	/**
	 * The dialog is dismissed whether or not printing started, since printTicket reports a
	 * disabled or disconnected printer with its own alert.
	 */
	View.OnClickListener printBtnOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			printTicket(currentTicket);
			dismissTicketDialog();
		}
	};

	/**
	 * Stops with an alert if printing is turned off in settings or no printer is connected;
	 * otherwise the ticket goes to prepareTicket.
	 */
	private void printTicket(Ticket ticket) {

		if (!ApplicationSettings.getPrintFlag(this)) {
			ViewUtils.alert(this, getString(R.string.printing_disabled), getString(R.string.printing_disabled_by_settings));
			return;
		}

		// State 3 means the printer is connected
		Printer ppPrinter = TicketingApp.getInstance().getPrinterController().getPrinterObject();
		if (ppPrinter == null || ppPrinter.getState() != CommonPrinter.STATE_CONNECTED) {
			ViewUtils.alert(this, getString(R.string.dialog_not_connected_title), getString(R.string.dialog_not_connected_message));
			return;
		}

		// Heartbeat code
		boolean disableHeartbeat = TicketUtils.getPrinterHeartbeatDisabled(getApplicationContext());
		// With the printer heartbeat disabled, resumeFromSleep is called on the printer before the
		// job is built and sent.
		if (disableHeartbeat) {
			ppPrinter.resumeFromSleep();
		}

		prepareTicket(ticket);
	}

	/**
	 * Copies the ticket, its violation type, state, zone and the officer data from settings into a
	 * PrintableTicket and sends it to the current printer. The stored image is looked for as
	 * <files dir>/<app label>/print/<filename>, first without and then with a ".png" suffix, and
	 * read into a byte array of the file's length. imageFilePath always gets the ".png" form. An
	 * empty filename or a missing file leaves image null, which is logged.
	 */
	private void prepareTicket(Ticket ticket) {
		String ticketImage = "";
		String filename = ticket.getFileName();

		PrintableTicket printableTicket = PrintableTicket.makeInitialized(this);

		byte[] imageBytes = null;
		if (filename.length() > 0) {
			ticketImage = getFilesDir() + "/" + getString(getApplicationInfo().labelRes) + "/print/" + filename;
			printableTicket.imageFilePath = ticketImage + ".png";

			File imageFile = new File(ticketImage);
			if (!imageFile.exists()) {
				imageFile = new File(ticketImage + ".png");
			}

			if (imageFile.exists()) {
				int size = (int) imageFile.length();
				imageBytes = new byte[size];

				try {
					BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imageFile));
					buf.read(imageBytes, 0, imageBytes.length);
					buf.close();
				} catch (Exception e) {
					PLog.logException(TAG, e);
				}
			}
		}

		if (imageBytes == null) {
			PLog.i(TAG, "Preparing ticket in Previous Tickets and the imageBytes are null");
		}

		printableTicket.image = imageBytes;

		// A ticket without a violation type gets it from the list adapter by violation id. The
		// dynamic adjustment stored for this ticket id is then set on that type before any amounts
		// are read from it.
		ViolationType violationType = ticket.getViolationType();
		if (violationType == null) {
			violationType = listAdapter.getViolationType(ticket.getViolationId());
		}

		// Dynamic Adjustment in ViolationType
		com.veldavik.opsmobile.core.common.DynamicAdjustment adj = TicketUtils.getDynamicAdjustment(this, ticket.getTicketId());
		violationType.setDynamicAdjustment(adj);

		String stateString = TicketUtils.getStateName(this, ticket.getStateId());
		Zone zone = TicketUtils.getZone(this, ticket.getZoneId());

		/*
		 * Copy ticket objects to printableTicket
		 */
		printableTicket.license = ticket.getLicense();
		printableTicket.vin = ticket.getVin();
		printableTicket.state = stateString == null ? "" : stateString;
		// The space number is turned into a string by concatenation, so a null space number prints
		// as "null".
		printableTicket.spaceNumber = ticket.getSpaceNumber() + "";
		printableTicket.location = ticket.getLocation();
		printableTicket.make = ticket.getMake();
		printableTicket.model = ticket.getModel();
		printableTicket.color = ticket.getColor();
		printableTicket.violation = violationType.toString();
		printableTicket.statutecode = violationType.getStatuteCode();
		printableTicket.dueInDays = violationType.getDue();
		printableTicket.notes = ticket.getNotes();
		printableTicket.officer = ApplicationSettings.getOfficerName(this);
		printableTicket.date = ticket.getDate();
		printableTicket.adminfee = violationType.getAdminFeeAmount();
		printableTicket.imageCount = ticket.getImageCount();
		printableTicket.userDef1 = ticket.getUserDef1();
		printableTicket.userDef2 = ticket.getUserDef2();
		printableTicket.userDef3 = ticket.getUserDef3();
		printableTicket.userDef4 = ticket.getUserDef4();
		printableTicket.userDef5 = ticket.getUserDef5();
		printableTicket.userDef6 = ticket.getUserDef6();
		printableTicket.userDef7 = ticket.getUserDef7();
		printableTicket.userDef8 = ticket.getUserDef8();
		printableTicket.userDef9 = ticket.getUserDef9();
		printableTicket.userDef10 = ticket.getUserDef10();
		printableTicket.adjustmentNote = ticket.getDynamicAdjustmentNote();
		printableTicket.feescheduletext = ViolationType.getFeeScheduleStringForViolation(this, violationType);
		printableTicket.isViolation = ticket.isViolation;
		printableTicket.officer_id = ApplicationSettings.getOperatorUserId(this.getApplicationContext());
		printableTicket.officerCode = ApplicationSettings.getOfficerCode(this.getApplicationContext());
		printableTicket.ticketNumber = ticket.getTicketNumber();
		printableTicket.feeSchedueleItems = violationType.getFeeSchedueleItems();
		try {
			// A failed state abbreviation lookup is only logged; the rest of the ticket still
			// prints.
			printableTicket.stateAbbr = StateUtils.getStateAbbreviationFromId(getApplicationContext(), ticket.getStateId());
		} catch (Exception e) {
			PLog.e(TAG, "Error getting state abbreviation!", e);
		}

		// Set Zone Information
		if (zone != null) {
			printableTicket.zone = zone.getPrintName();
			printableTicket.isZoneSpaceBased = (zone.type == Zone.zoneType.SPACE_BASED);
		} else {
			// Without a zone record, the stored zone name is printed. The ticket counts as space
			// based only when its space number parses to a positive integer: "12" sets it true,
			// "0" leaves the initialized value, and text that does not parse, such as "A4", sets
			// it false.
			printableTicket.zone = ticket.getZoneName();

			try {
				if (Integer.parseInt(ticket.getSpaceNumber()) > 0)
					printableTicket.isZoneSpaceBased = true;
			} catch (NumberFormatException e) {
				printableTicket.isZoneSpaceBased = false;
			}
		}

		// Get the Plate Type
		if (this.currentTicket.getPlateTypeName() != null && this.currentTicket.getPlateTypeName().length() > 0) {

			// The plate type is read from currentTicket, which is also what the print handler
			// passes in as ticket. A null or empty name leaves the initialized value.
			printableTicket.plateTypeName = this.currentTicket.getPlateTypeName();
		}

		// Fine amount
		boolean printAdminFee = OperatorSetting.getBooleanOperatorSetting(this,
				"print_admin_fee_on_violation", true);
		// Warnings print "0.00" and zero cents, while violations print the type's total fine and
		// its fee in cents. With currency "$" and a total of "45.00", fee becomes "$45.00".
		printableTicket.fee = currencyIdentifier + (printableTicket.isViolation ? violationType.getTotalFineAmount() : "0.00");
		printableTicket.feeincents = printableTicket.isViolation ? violationType.getFeeInCents() + "" : "0";
		// only print admin fee if the violation has admin fee
		if (printAdminFee && violationType.getAdminFee() > 0) {
			printableTicket.showAdminFee = true;
		}
		// This replaces the bare admin fee amount set earlier with the currency-prefixed form;
		// warnings get "0.00". Whether the line prints at all depends on showAdminFee, which is
		// only set when the "print_admin_fee_on_violation" setting (default true) is on and the
		// admin fee is above zero.
		printableTicket.adminfee = currencyIdentifier + (printableTicket.isViolation ? violationType.getAdminFeeAmount() : "0.00");

		// Extra fields
		printableTicket.ticketId = ticket.getTicketId() + "";

		// Chalking Information
		boolean printChalkingInfo = ParkingApplicationSettings.isPrintChalkingInfoEnabled(this);
		// Chalking match date, time limit and difference are printed only when printing chalking
		// info is enabled and setDialogValues found chalking data for this ticket.
		if (this.chalkingInfo != null && printChalkingInfo) {
			printableTicket.chalkingMatchDate = chalkingInfo.getChalkingMatchDate();
			printableTicket.chalkingMatchTimeLimit = chalkingInfo.getChalkingMatchTimeLimit();
			printableTicket.chalkingMatchDifference = chalkingInfo.getChalkingMatchDifference();

		}
		printableTicket.printTicket(TicketingApp.getInstance().getPrinterController().getPrinterObject(), this);
	}

	/**
	 * Decides which action buttons show and how they share the row, then fills the views and shows
	 * the dialog. Update shows only in history mode when notes or pictures may be added after
	 * issuance. Reissue shows when "allow_reissue_violation_opsmanmobile" is 1 (default 1) in
	 * history mode. Void shows for an officer with the void privilege, in history mode, on a
	 * ticket that isn't void. buttonCount starts at 1 for print, grows by one for each extra
	 * button and becomes the holder's weight sum: update and reissue shown with void hidden gives
	 * 3.
	 */
	private void showDialog(Ticket ticket) {
		boolean notesEnabled = (OperatorSetting.getIntOperatorSetting(this, "add_notes_after_issuance", 0) == 1);
		boolean pictureEnabled = (OperatorSetting.getIntOperatorSetting(this, "add_pictures_after_issuance", 0) == 1);
		boolean updateEnabled = !this.showOutStandingTickets && ticket != null && (notesEnabled || pictureEnabled);

		this.updateBtn.setVisibility(updateEnabled ? View.VISIBLE : View.GONE);

		// Setup button weights to keep them on the same row
		int buttonCount = 1;
		if (updateEnabled) {
			buttonCount++;
			// A right margin of 15 goes on whichever button sits left of the next visible one,
			// keeping print, update and reissue apart when they share the row.
			ViewUtils.setRightMarginForView(getApplicationContext(), this.printBtn, 15);
		}

		boolean reissueEnabled = (OperatorSetting.getIntOperatorSetting(this, "allow_reissue_violation_opsmanmobile", 1) == 1)
				&& !this.showOutStandingTickets;
		this.reissueBtn.setVisibility(reissueEnabled ? View.VISIBLE : View.GONE);

		// Setup button weights to keep them on the same row
		if (reissueEnabled) {
			buttonCount++;
			if (updateEnabled) {
				ViewUtils.setRightMarginForView(getApplicationContext(), this.updateBtn, 15);
			} else {
				ViewUtils.setRightMarginForView(getApplicationContext(), this.printBtn, 15);
			}
		}

		if (buttonCount >= 4) {
			int buttonFontSize = 12;
			this.printBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonFontSize);
			this.updateBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonFontSize);
			this.reissueBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonFontSize);
		}

		// Void is offered to officers with the void privilege, for a ticket not yet void.
		boolean voidEnabled = Privileges.allowVoidTicket && !this.showOutStandingTickets && ticket != null && !ticket.isVoid;
		this.voidBtn.setVisibility(voidEnabled ? View.VISIBLE : View.GONE);
		if (voidEnabled) {
			buttonCount++;
		}

		// Button Visibility
		this.buttonDivider.setVisibility(View.VISIBLE);
		this.buttonHolder.setVisibility(View.VISIBLE);

		this.buttonHolder.setWeightSum(buttonCount);

		setDialogValues(ticket);
		this.ticketDialog.show();
	}

	/**
	 * Dismisses the dialog only if it is showing, and ignores any exception from dismissing so the
	 * calling handler can go on to its navigation.
	 */
	private void dismissTicketDialog() {
		try {
			if (ticketDialog != null && ticketDialog.isShowing()) {
				ticketDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fills every dialog view from the ticket and hides rows that have no data. Each optional row
	 * is set gone first and shown only when needed, because the same dialog is reused for every
	 * ticket and would otherwise keep rows from the previous one.
	 */
	private void setDialogValues(Ticket ticket) {
		String title = ticket.isViolation ? "Violation" : "Warning";
		String violation;

		ViolationType tempType = ticket.getViolationType();
		if (tempType == null) {
			try {
				// If the adapter can't resolve the violation id, the NullPointerException is
				// caught, the row reads "Old Violation", and the ticket's actions are hidden along
				// with the button row.
				violation = this.listAdapter.getViolationType(ticket.getViolationId()).toString();
			} catch (NullPointerException npException) {
				violation = "Old Violation";
				PLog.logException(TAG, npException);

				// Hide the button divider and holder
				buttonDivider.setVisibility(View.GONE);
				buttonHolder.setVisibility(View.GONE);
			}
		} else {
			violation = ticket.getViolationType().toString();
		}

		String state = TicketUtils.getStateName(this, ticket.getStateId());
		Zone zone = TicketUtils.getZone(this, ticket.getZoneId());
		String space = ticket.getSpaceNumber();

		// The space row shows only when the space number parses to a positive integer: "7" shows
		// it, while "0", "", null or "B2" leave it hidden.
		this.spaceLayout.setVisibility(View.GONE);
		try {
			if (Integer.parseInt(space) > 0) {
				this.ticketSpace.setText("" + space);
				this.spaceLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			this.spaceLayout.setVisibility(View.GONE);
		}
		this.ticketZone.setText(zone != null ? zone.getPrintName() : ticket.getZoneName());
		this.ticketTitle.setText(title);

		// A ticket with a custom number shows it as stored; any other shows the number
		// CustomTicketNumber builds from the numeric ticket id.
		if (ticket.hasCustomTicketNumber()) {
			this.ticketCitationNo.setText(ticket.getTicketNumber());
		} else {
			BigInteger citationNo = BigInteger.valueOf(ticket.getTicketId());
			String citationNumber = CustomTicketNumber.get(this, citationNo);
			this.ticketCitationNo.setText(citationNumber);
		}
		this.ticketIssueDate.setText(ticket.formattedDate());

		if (!PPStringUtils.isNotEmpty(ticket.getLicense())) {
			this.ticketLpn.setVisibility(View.GONE);
			this.ticketLpnLabel.setVisibility(View.GONE);
		} else {
			this.ticketLpn.setText(ticket.getLicense());
			this.ticketLpn.setVisibility(View.VISIBLE);
			this.ticketLpnLabel.setVisibility(View.VISIBLE);
		}

		ticketDialog.findViewById(R.id.ticket_dialog_vin_layout).setVisibility(View.GONE);
		if (PPStringUtils.isNotEmpty(ticket.getVin())) {
			ticketDialog.findViewById(R.id.ticket_dialog_vin_layout).setVisibility(View.VISIBLE);
			TextView vinTextView = (TextView) ticketDialog.findViewById(R.id.ticket_dialog_vin);
			vinTextView.setText(ticket.getVin());
		}

		this.ticketState.setText(state);
		// The state row follows the plate: it shows only when the ticket has a license, even
		// though the state text is always set.
		ticketDialog.findViewById(R.id.ticket_dialog_state_layout).setVisibility(View.GONE);
		if (PPStringUtils.isNotEmpty(ticket.getLicense())) {
			ticketDialog.findViewById(R.id.ticket_dialog_state_layout).setVisibility(View.VISIBLE);
		}

		this.ticketColorLayout.setVisibility(View.GONE);
		this.ticketMakeLayout.setVisibility(View.GONE);
		this.ticketModelLayout.setVisibility(View.GONE);
		this.ticketNotesLayout.setVisibility(View.GONE);

		if (PPStringUtils.isNotEmpty(ticket.getMake())) {
			this.ticketMake.setText(ticket.getMake());
			this.ticketMakeLayout.setVisibility(View.VISIBLE);
		}

		if (PPStringUtils.isNotEmpty(ticket.getColor())) {
			this.ticketColor.setText(ticket.getColor());
			this.ticketColorLayout.setVisibility(View.VISIBLE);
		}

		if (PPStringUtils.isNotEmpty(ticket.getModel())) {
			this.ticketModel.setText(ticket.getModel());
			this.ticketModelLayout.setVisibility(View.VISIBLE);
		}

		if (PPStringUtils.isNotEmpty((ticket.getNotes()))) {
			ViewUtils.setAndAdjustTextViewForMultiline(this.ticketNotes, ticket.getNotes());
			this.ticketNotesLayout.setVisibility(View.VISIBLE);
		}

		/*
		 * Show userdefs for previous tickets
		 */
		try {
			// The configured user def definitions are parsed, and each gets the value from the
			// ticket slot (1 to 10) whose label equals its own. They are then sorted and rebuilt
			// into the holder, which is cleared first so rows from an earlier ticket disappear.
			// Any failure, such as unparseable settings, is logged and leaves the section as far
			// as it got.
			JSONArray userDefJSONArray = new JSONArray(ApplicationSettings.getUserDef(this));
			ArrayList<UserDef> userDefArray = UserDef.getUserDefArrayList(userDefJSONArray, new ArrayList<UserDef>(), false);

			// Assign the values in this ticket
			for (int i = 0; i < userDefArray.size(); ++i) {
				UserDef def = userDefArray.get(i);
				// Find the label
				String label = def.getLabel();
				if (label.equals(TicketUtils.getUserDefLabel(1, this))) {
					def.setValue(ticket.getUserDef1());
				}
				if (label.equals(TicketUtils.getUserDefLabel(2, this))) {
					def.setValue(ticket.getUserDef2());
				}
				if (label.equals(TicketUtils.getUserDefLabel(3, this))) {
					def.setValue(ticket.getUserDef3());
				}
				if (label.equals(TicketUtils.getUserDefLabel(4, this))) {
					def.setValue(ticket.getUserDef4());
				}
				if (label.equals(TicketUtils.getUserDefLabel(5, this))) {
					def.setValue(ticket.getUserDef5());
				}
				if (label.equals(TicketUtils.getUserDefLabel(6, this))) {
					def.setValue(ticket.getUserDef6());
				}
				if (label.equals(TicketUtils.getUserDefLabel(7, this))) {
					def.setValue(ticket.getUserDef7());
				}
				if (label.equals(TicketUtils.getUserDefLabel(8, this))) {
					def.setValue(ticket.getUserDef8());
				}
				if (label.equals(TicketUtils.getUserDefLabel(9, this))) {
					def.setValue(ticket.getUserDef9());
				}
				if (label.equals(TicketUtils.getUserDefLabel(10, this))) {
					def.setValue(ticket.getUserDef10());
				}
			}
			// Sort the array before we show it to the user
			Collections.sort(userDefArray);

			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout holder = (LinearLayout) ticketDialog.findViewById(R.id.confirmation_dialog_userdef_holder);
			holder.removeAllViews();

			for (int i = 0; i < userDefArray.size(); ++i) {
				UserDef tempDef = userDefArray.get(i);
				int key = tempDef.getKey();
				String labelStr = tempDef.getLabel();
				String tempValue = tempDef.getValue();
				// Each definition's value, including an empty one, is also saved as the last user
				// def value under its key, so showing a ticket changes that stored setting.
				ApplicationSettings.setLastUserDefValue(this, key + "", tempValue);
				// Only list userdefs that have a value
				if (!tempValue.equals("")) {
					View v = vi.inflate(R.layout.userdef_confirm_layout, null);
					TextView label = (TextView) v.findViewById(R.id.confirmation_dialog_userdef_label);
					TextView value = (TextView) v.findViewById(R.id.confirmation_dialog_userdef);

					label.setText(labelStr + ":");
					value.setText(tempValue);

					holder.addView(v);
				}
			}
			holder.invalidate();
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}

		ViewUtils.setAndAdjustTextViewForMultiline(this.ticketViolation, violation);

		// Outstanding mode hides every action button after showDialog has set them, leaving only
		// Close.
		if (this.showOutStandingTickets) {
			this.printBtn.setVisibility(View.GONE);
			this.updateBtn.setVisibility(View.GONE);
			this.reissueBtn.setVisibility(View.GONE);
			this.voidBtn.setVisibility(View.GONE);
			this.closeBtn.setVisibility(View.VISIBLE);
		}

		// The plate type row needs the operator setting, a nonzero plate type id and a license on
		// the ticket.
		if (plateTypesEnabled && ticket.getPlateTypeId() != 0 && PPStringUtils.isNotEmpty(ticket.getLicense())) {
			ViewUtils.setAndAdjustTextViewForMultiline(this.ticketPlateType, ticket.getPlateTypeName());
			this.plateTypeLayout.setVisibility(View.VISIBLE);
		} else {
			this.plateTypeLayout.setVisibility(View.GONE);
		}

		// Get the Chalking information
		this.chalkingInfo = TicketUtils.getChalkingInfo(this, ticket.getTicketId());
	}

	View.OnClickListener reissueBtnOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			reissueTicket();
		}
	};

	/**
	 * Update and void both open UpdateTicketActivity for currentTicket's id. Unlike the
	 * "ticket_id" path in initComponents, no take-photo flag is passed.
	 */
	private View.OnClickListener updateBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(TicketHistoryActivity.this, UpdateTicketActivity.class);
			intent.putExtra("ticket_id", currentTicket.getTicketId());
			dismissTicketDialog();
			TicketHistoryActivity.this.startActivity(intent);
		}
	};

	/**
	 * The row position indexes ticketList directly, which works because the adapter is built on
	 * that same list.
	 */
	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Ticket ticket = ticketList.get(position);
			currentTicket = ticket;

			showDialog(ticket);
		}

	};

	/**
	 * Loads the tickets for the current mode, sorts them newest first and replaces the adapter,
	 * rebuilding everything on each call. In history mode the database is asked for this
	 * operator's and operator user's tickets since previousTicketWindowTimestamp.
	 */
	private void setupList() {
		if (this.showOutStandingTickets) {
			this.ticketList = TicketUtils.getOutStandingTickets(this);
		} else {
			PLog.i(TAG, "Setting up the list for the TicketHistoryActivity");

			PPDatabaseManager dbManager = new PPDatabaseManager(this);

			long currentTimestamp = TimeUtils.getCurentTime();
			long previousTicketWindowTimestamp;

			String previousTicketWindowSetting = OperatorSetting.getStringOperatorSetting(this,
					"previous_tickets_window",
					"" + DEFAULT_PREVIOUS_TICKET_WINDOW);

			// The window starts at the default, now minus 18 hours, and stays there unless the
			// setting below parses to a valid value.
			previousTicketWindowTimestamp = currentTimestamp - (DEFAULT_PREVIOUS_TICKET_WINDOW * 60 * 60 * 1000);
			if (previousTicketWindowSetting != null && !previousTicketWindowSetting.isEmpty()) {
				// Check if the previous ticket window setting contains reset
				// time or rolling timestamp
				if (previousTicketWindowSetting.contains(":")) {
					try {
						// A setting with a colon, such as "06:00", is a daily reset time. Parse
						// errors, including a missing minutes part, are caught and keep the
						// default window.
						String[] resetTimeArr = previousTicketWindowSetting.split(":");
						int currentTimestampHours;
						int currentTimestampMinutes;
						int resetTimeHours = Integer.parseInt(resetTimeArr[0]);
						int resetTimeMinutes = Integer.parseInt(resetTimeArr[1]);

						// Only use the setting if it's a valid time, otherwise
						// the previous ticket window timestamp stays at the default
						if (resetTimeHours >= 0 && resetTimeHours <= 23 &&
								resetTimeMinutes >= 0 && resetTimeMinutes <= 59) {

							// Calculate the previous ticket window timestamp using
							// the reset time. Basically find when the last reset
							// time was
							Calendar currentTimestampCal = Calendar.getInstance();
							currentTimestampHours = currentTimestampCal.get(Calendar.HOUR_OF_DAY);
							currentTimestampMinutes = currentTimestampCal.get(Calendar.MINUTE);

							// Determine if the current time is past the reset
							// time setting to find out which day we should use
							boolean afterCurrentTimestamp;
							// A current time at or before the reset minute counts as not yet past
							// it. With a reset at 06:00, at 04:30 or exactly 06:00 the window
							// starts at 06:00 yesterday, and at 07:15 it starts at 06:00 today.
							if (currentTimestampHours < resetTimeHours) {
								afterCurrentTimestamp = false;
							} else if (currentTimestampHours == resetTimeHours
									&& currentTimestampMinutes <= resetTimeMinutes) {
								afterCurrentTimestamp = false;
							} else {
								afterCurrentTimestamp = true;
							}

							Calendar previousTicketWindowCal = Calendar.getInstance();

							if (!afterCurrentTimestamp) {
								// Subtract one day from the current time since the
								// system
								// time hasn't passed the user's reset time yet
								previousTicketWindowCal.add(Calendar.DAY_OF_YEAR, -1);
							}

							// Only the hour and minute are set, so the window start keeps the
							// current seconds and milliseconds.
							previousTicketWindowCal.set(Calendar.HOUR_OF_DAY, resetTimeHours);
							previousTicketWindowCal.set(Calendar.MINUTE, resetTimeMinutes);

							previousTicketWindowTimestamp = previousTicketWindowCal.getTime().getTime();

							PLog.i(TAG,
									"Calculating the previous ticket window using reset time | current time = "
											+ currentTimestampHours
											+ ":"
											+ currentTimestampMinutes
											+ " | previous ticket window setting = "
											+ resetTimeHours
											+ ":"
											+ resetTimeMinutes
											+ " | past now = "
											+ afterCurrentTimestamp);
						}

					} catch (Exception e) {
						PLog.logException(TAG, e);
					}
				} else {
					// Use the rolling timestamp if it's between 1 and 100 hours
					try {
						// A whole number of hours from 1 to 100 gives a rolling window: 24 gives
						// now minus 86,400,000 ms. Zero, negative numbers, values over 100 and
						// non-numbers keep the default. For 100 hours the int product is
						// 360,000,000, which fits in an int.
						int rollingWindow = Integer.parseInt(previousTicketWindowSetting);
						if (rollingWindow > 0 && rollingWindow <= 100) {
							PLog.i(TAG,
									"Calculating the previous ticket window using rolling window | rolling window = "
											+ rollingWindow);

							previousTicketWindowTimestamp = currentTimestamp - (rollingWindow * 60 * 60 * 1000);
						}
					} catch (NumberFormatException e) {
						PLog.logException(TAG, e);
					}
				}
			}

			long timeDifference = currentTimestamp - previousTicketWindowTimestamp;
			PLog.i(TAG,
					"Fetching the ticket list using the following settings | previous ticket window setting = " + previousTicketWindowSetting
							+ " | previous ticket window = " + previousTicketWindowTimestamp
							+ " | current time = " + currentTimestamp
							+ " | difference in time (milliseconds) = " + timeDifference
							+ " | difference in time (hours) = " + (timeDifference / 1000) / 60 / 60);

			// The database manager is closed right after this query; the returned list is what the
			// adapter shows.
			this.ticketList = dbManager.getTicketList(
					ApplicationSettings.getOperatorId(this),
					ApplicationSettings.getOperatorUserId(getApplicationContext()),
					previousTicketWindowTimestamp);

			dbManager.close();
		}

		this.ticketListView.setClickable(true);
		this.ticketListView.setOnItemClickListener(this.listClickListener);

		// Sort date descending
		Collections.sort(ticketList, new Comparator<Ticket>() {
			@Override
			public int compare(Ticket ticket1, Ticket ticket2) {
				// Comparing ticket2 to ticket1, in reversed order, sorts by date descending.
				return ticket2.getDate().compareTo(ticket1.getDate());
			}
		});

		// The adapter also answers violation type lookups for setDialogValues and prepareTicket,
		// so replacing it here changes those lookups too.
		this.listAdapter = new TicketListAdapter(this, R.layout.ticket_list_row, ticketList);
		this.ticketListView.setAdapter(this.listAdapter);
		// The menu has a label that shows the total number of non-void
		// tickets, set that first
		updateTicketCount(this.optionsMenu);
	}

	/**
	 * Counts the tickets that are not void and writes "<count> <total tickets label>" into the
	 * total_tickets menu item. During onCreate the menu is still null, so nothing is shown until
	 * onCreateOptionsMenu calls this again. The menu resource is inflated only on the first call
	 * that has a menu.
	 */
	private void updateTicketCount(Menu menu) {
		int noteTickets = 0;
		// Get the total number of non-void tickets from the list
		if (ticketList != null) {
			for (int i = 0; i < ticketList.size(); i++) {
				if (ticketList.get(i).isVoid == false)
					noteTickets++;
			}
		}

		if (null != menu) {
			if (!inflatedTotalInMenu) {
				getMenuInflater().inflate(R.menu.ticket_history, menu);
				inflatedTotalInMenu = true;
			}

			MenuItem item = menu.findItem(R.id.total_tickets);
			if (null != item) {
				item.setTitle(Integer.toString(noteTickets) + " " + getText(R.string.total_tickets));
			}
		}
	}

	/**
	 * Keeps the menu so that later setupList calls can refresh the count in it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.optionsMenu = menu;
		updateTicketCount(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The home button finishes the activity in outstanding mode, where the sliding menu is off;
	 * otherwise it calls toggle(256).
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (this.showOutStandingTickets) {
				this.finish();
			} else {
				this.toggle(256);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * ServerCalls Methods
	 */
	@Override
	public void handleResponse(JSONObject response, ServerCalls.CallType callType) {

	}

	@Override
	public void handleError(Throwable t, String message) {

	}

}

/*
 * Turns the entries of the ticketing form into an issued parking ticket: a confirmation dialog
 * first, then on OK a stored, uploaded and usually printed ticket. showConfirmationDialog reads
 * the current form state into a read-only summary and saves nothing until OK is pressed. The OK
 * handler maps the entries onto a PrintableTicket and claims the next open ticket number from
 * PPDatabaseManager. It then saves the ticket row, hands a Violation plus captured images to the
 * session-scoped ViolationRepository, and prints when the violation type allows. Fields set
 * elsewhere in the activity (chalking data, dynamic adjustment, image lists, fallback ids,
 * currency identifier) are only read here, so they must be filled before the dialog opens.
 */
package com.veldavik.opsmobile.parking;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.veldavik.opsmobile.core.common.DynamicAdjustment;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PlateType;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.common.UserDef;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.repositories.Violation;
import com.veldavik.opsmobile.core.repositories.ViolationRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.PPEditText;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.UserDefLayout;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.core.utils.WhiteLabelStringUtils;
import com.veldavik.opsmobile.parking.repositories.MarkLoggingRepository;
import com.veldavik.opsmobile.printer.Printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import org.koin.java.KoinJavaComponent;

public class TicketingActivity extends BaseParkingActivity {
    /**
     * Supplies operator-specific label overrides; must be initialised before
     * showConfirmationDialog, which reads the state label through it.
     */
    private WhiteLabelStringUtils whiteLabelStringUtils;
    private EditText location;
    private EditText space;
    private PPEditText lpn;
    private PPEditText vin;
    private PPAutoCompleteTextView color;
    private PPAutoCompleteTextView make;
    private PPAutoCompleteTextView model;
    private Spinner zoneSpinner;
    private TextView notesTextView;
    private TextView internalNotesTextView;
    private String notesDefaultText;
    private String internalNotesDefaultText;
    private RadioButton violationRadio;
    private RadioButton warningRadio;
    private CheckBox printChalking;
    private boolean hideZoneSpinner;
    private boolean requireOfficerSignature;
    private boolean printChalkingInfo = false;
    private boolean isViolation;
    private DynamicAdjustment dynamicAdjustment;
    /**
     * One layout per user-defined field, each pairing a UserDef with its entered value; the OK
     * handler maps keys 1 to 10 onto the ticket's userDef slots.
     */
    private ArrayList<UserDefLayout> udLLList = new ArrayList<>();
    /**
     * Only the presence of the "associateLastLogMarkWithCitation" key is checked here, after a
     * ticket is saved.
     */
    private Bundle currentBundleValues = new Bundle();
    /**
     * Read with getValue when the dialog opens; the code calls getName on it without a null check,
     * so a state must already be selected.
     */
    private final MutableLiveData<State> selectedState = new MutableLiveData<>();
    /**
     * May hold null; a null plate type hides the plate type row and is saved as id 0 with an empty
     * name.
     */
    private final MutableLiveData<PlateType> selectedPlateType = new MutableLiveData<>();

    /**
     * Receives the ticket id after a successful local save.
     */
    private int _ticketId = 0;

    /**
     * Image bytes printed on the ticket unless the first captured image is decoded and scaled
     * successfully, which replaces them.
     */
    private byte[] imageToPrint;
    /**
     * Only the first entry is used, parsed as a Uri whose path points at the image file.
     */
    private ArrayList<String> imagePaths;
    /**
     * Captured images; its size becomes the ticket's image count and the whole list is passed to
     * the upload and image queueing calls, so it must be non-null.
     */
    private ArrayList<ImageHolder> list;

    private String spaceNumber;
    /**
     * Prefixed to the fee and admin fee strings on the printed ticket.
     */
    private String currencyIdentifier;
    private String makeText;
    private int makeId;
    /**
     * Fallback ids saved when typed make, model or colour text does not match a known entry (the
     * lookup returns -1).
     */
    private int otherMakeId;
    private int otherModelId;
    private int otherColorId;
    /**
     * Stored unchanged with both the local ticket row and the uploaded Violation.
     */
    private int lprViolationId;

    /**
     * Chalking values copied to the printed ticket only when printChalkingInfo is true and the
     * print chalking box is checked.
     */
    private String chalkingFirstMarked;
    private String chalkingMatchDate;
    private String chalkingMatchTimeLimit;
    private int chalkingMatchDifference;
    /**
     * Mark ids are saved and uploaded with every ticket, whatever the chalking print choice.
     */
    private int chalkingMarkId;
    private int firstChalkingMarkId;

    /**
     * issuanceStartTime is taken when the activity object is created, so the logged issuance time
     * covers the whole form session up to a successful save.
     */
    private MetricsRepository metricsRepository = KoinJavaComponent.get(MetricsRepository.class);
    private long issuanceStartTime = System.currentTimeMillis();
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Builds the confirmation dialog from the current form values; all ticket creation runs inside
     * its OK listener, which captures the values read here as finals.
     */
    private void showConfirmationDialog() {
        // Builds nothing when the activity is already finishing, since the dialog would have no
        // live window to attach to.
        if (isFinishing()) {
            return;
        }

        // Cancelable, so Back dismisses it without saving, like the Cancel button.
        final Dialog d = new Dialog(this, android.R.style.Theme_Dialog);
        d.setCancelable(true);
        // call this before setting any layout params to the dialog or it will throw an exception
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the width is set explicitly after the dialog is shown.
        final View v = inflater.inflate(R.layout.dialog_confirm_ticket, null);

        // Check the whitelabel changes for ticketing state label so that UI can change name appropriately
        String ticketingStateLabel = whiteLabelStringUtils.getWhiteLabelOrDefaultString("ticketing_state_label",
                getString(R.string.fragment_issue_ticket_form_state));

        // Set the header for License State dynamically
        TextView plateState = (TextView) v.findViewById(R.id.plate_state_label);
        // Uses the operator's override for "ticketing_state_label" when there is one, otherwise
        // the default state label string.
        plateState.setText(ticketingStateLabel);

        TextView confirmTitle = (TextView) v.findViewById(R.id.confirmation_dialog_title);
        TextView confirmLPN = (TextView) v.findViewById(R.id.confirmation_dialog_lpn);
        TextView confirmVIN = (TextView) v.findViewById(R.id.confirmation_dialog_vin);
        TextView confirmState = (TextView) v.findViewById(R.id.confirmation_dialog_state);
        TextView confirmSpace = (TextView) v.findViewById(R.id.confirmation_dialog_space);
        TextView confirmZone = (TextView) v.findViewById(R.id.confirmation_dialog_zone);
        TextView confirmColor = (TextView) v.findViewById(R.id.confirmation_dialog_color);
        TextView confirmMake = (TextView) v.findViewById(R.id.confirmation_dialog_make);
        TextView confirmModel = (TextView) v.findViewById(R.id.confirmation_dialog_model);
        TextView confirmPlateType = (TextView) v.findViewById(R.id.confirmation_dialog_plate_type);
        TextView confirmViolation = (TextView) v.findViewById(R.id.confirmation_dialog_violation);
        TextView confirmNotes = (TextView) v.findViewById(R.id.confirmation_dialog_notes);

        Button confirmCancel = (Button) v.findViewById(R.id.confirm_cancel_button);
        Button confirmOk = (Button) v.findViewById(R.id.confirm_ok_button);

        LinearLayout spaceLayout = (LinearLayout) v.findViewById(R.id.confirmation_dialog_space_layout);
        LinearLayout plateTypeTitleLayout = (LinearLayout) v.findViewById(R.id.confirmation_dialog_plate_type_layout);
        LinearLayout confirmVINholder = (LinearLayout) v.findViewById(R.id.confirmation_dialog_vin_holder);
        LinearLayout confirmModelholder = (LinearLayout) v.findViewById(R.id.confirmation_dialog_model_holder);
        LinearLayout confirmColorholder = (LinearLayout) v.findViewById(R.id.confirmation_dialog_color_holder);
        LinearLayout confirmNotesholder = (LinearLayout) v.findViewById(R.id.confirmation_dialog_notes_holder);
        LinearLayout confirmMakeholder = (LinearLayout) v.findViewById(R.id.confirmation_dialog_make_holder);

        LinearLayout plateStateLayout = (LinearLayout) v.findViewById(R.id.plate_state_container);
        LinearLayout lprLayout = (LinearLayout) v.findViewById(R.id.lpn_container);

        LinearLayout zoneSpinnerLayout = (LinearLayout) v.findViewById(R.id.zone_container);

        // When neither radio button is checked, the title keeps the layout's default text.
        if (violationRadio.isChecked()) {
            confirmTitle.setText(getString(R.string.activity_ticketing_confirm_title_violation));
        } else if (warningRadio.isChecked()) {
            confirmTitle.setText(getString(R.string.activity_ticketing_confirm_title_warning));
        }

        // Upper-cases with a fixed non-Turkish locale so plate and VIN letters convert the same
        // way on every device.
        final String vinText = vin.getText().toString().toUpperCase(new java.util.Locale("en_US"));

        final String lpnText = lpn.getText().toString().toUpperCase(new java.util.Locale("en_US"));

        final String spaceToSave = space.getText().toString();

        final State currentState = selectedState.getValue();
        // The zone is read from the spinner even when hideZoneSpinner is set; the flag only hides
        // the zone row in this dialog.
        final Zone currentZone = (Zone) zoneSpinner.getSelectedItem();

        if (hideZoneSpinner) zoneSpinnerLayout.setVisibility(View.GONE);

        final PlateType plateType = selectedPlateType.getValue();

        ViolationType violationType = getCurrentViolationType();
        // The dynamic adjustment is attached before the violation text and fees are read, both
        // here and in the OK handler.
        violationType.setDynamicAdjustment(dynamicAdjustment);

        final LinearLayout userDefLL = (LinearLayout) v.findViewById(R.id.confirmation_dialog_userdef_holder);
        for (UserDefLayout udl : udLLList) {
            UserDef userDef = udl.getUserDef();
            int key = userDef.getKey();
            String value = udl.getValue();

            // Remember this for the next ticket
            ApplicationSettings.setLastUserDefValue(this, key + "", value);

            // Every user-defined value was stored as the last value before this check, even when
            // empty and even if the ticket is later cancelled; only non-empty values get a row,
            // labelled e.g. "Permit:" for a label "Permit".
            if (!value.equals("") && inflater != null) {
                View userDefLayout = inflater.inflate(R.layout.userdef_confirm_layout, null);

                TextView userDefLabel = (TextView) userDefLayout.findViewById(R.id.confirmation_dialog_userdef_label);
                TextView userDefValue = (TextView) userDefLayout.findViewById(R.id.confirmation_dialog_userdef);

                userDefLabel.setText(userDef.getLabel() + ":");
                userDefValue.setText(value);

                userDefLL.addView(userDefLayout);
            }
        }

        confirmLPN.setText(lpnText);
        confirmVIN.setText(vinText);
        // Plate and state rows are made visible first and hidden again below when no plate was
        // entered, so a reused layout never keeps a stale hidden state.
        plateStateLayout.setVisibility(View.VISIBLE);
        lprLayout.setVisibility(View.VISIBLE);

        confirmState.setText(currentState.getName());
        confirmZone.setText(currentZone.getPrintName());
        confirmViolation.setText(violationType.toString());

        if (lpnText.length() == 0) {
            lprLayout.setVisibility(View.GONE);
            plateStateLayout.setVisibility(View.GONE);
        }

        // Sets the zone and violation text again through the multiline helper so long values wrap
        // in the dialog.
        ViewUtils.setAndAdjustTextViewForMultiline(confirmZone, currentZone.getPrintName());
        ViewUtils.setAndAdjustTextViewForMultiline(confirmViolation, violationType.toString());

        final String color = this.color.getText().toString();
        final String make = this.make.getText().toString();
        final String model = this.model.getText().toString();

        final String notesToPrint;

        // Notes still equal to the placeholder text count as empty; entered notes are trimmed,
        // while internal notes below keep their whitespace.
        if (notesTextView.getText().toString().equals(notesDefaultText))
            notesToPrint = "";
        else
            notesToPrint = notesTextView.getText().toString().trim();

        final String internalNotes;
        if (internalNotesTextView.getText().toString().equals(internalNotesDefaultText))
            internalNotes = "";
        else
            internalNotes = internalNotesTextView.getText().toString();

        confirmColor.setText(color);
        confirmMake.setText(make);
        confirmModel.setText(model);
        confirmNotes.setText(notesToPrint);
        ViewUtils.setAndAdjustTextViewForMultiline(confirmNotes, notesToPrint);

        boolean hideVIN = vinText == null || vinText.isEmpty();

        confirmVINholder.setVisibility(hideVIN ? View.GONE : View.VISIBLE);

        boolean hideNotes = notesToPrint.isEmpty();
        confirmNotesholder.setVisibility(hideNotes ? View.GONE : View.VISIBLE);

        // Model and colour rows are hidden when their operator setting is off (unset counts as on)
        // or the field is empty; make is hidden only when empty.
        boolean hideModel = !OperatorSetting.getBooleanOperatorSetting(this, "show_model_opsmanmobile", true) || model.isEmpty();
        confirmModelholder.setVisibility(hideModel ? View.GONE : View.VISIBLE);
        boolean hideColor = !OperatorSetting.getBooleanOperatorSetting(this, "show_color_opsmanmobile", true) || color.isEmpty();
        confirmColorholder.setVisibility(hideColor ? View.GONE : View.VISIBLE);
        confirmMakeholder.setVisibility(make.isEmpty() ? View.GONE : View.VISIBLE);

        // If the license plate type is not null and a plate number was entered
        // we show the plate type on confirmation screen
        if (plateType != null && lpnText.length() != 0) {
            // Plate type is shown only when both a plate type and a plate number exist.
            ViewUtils.setAndAdjustTextViewForMultiline(confirmPlateType, plateType.getName());
            // Display Plate type Layout
            plateTypeTitleLayout.setVisibility(View.VISIBLE);
        } else {
            // Hide Plate Type Layout
            plateTypeTitleLayout.setVisibility(View.GONE);
        }

        // The space number is shown only for space-based zones with a non-empty entry.
        if(currentZone.type == Zone.zoneType.SPACE_BASED && !spaceToSave.isEmpty()) {
            confirmSpace.setText(spaceToSave);
            spaceLayout.setVisibility(View.VISIBLE);
        } else {
            spaceLayout.setVisibility(View.GONE);
        }

        // Cancel also dismisses any loading dialog; dismissal errors are logged so the tap cannot
        // crash the activity.
        confirmCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (d != null && d.isShowing()) {
                        dismissLoadingDialog();
                        d.dismiss();
                    }
                } catch (Exception e) {
                    PLog.e("TicketingActivity", e);
                }
            }
        });
        confirmOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PrintableTicket pt = PrintableTicket.makeInitialized(TicketingActivity.this);
                // 1 marks a violation; a warning or no checked radio saves 0, which also selects
                // the "0.00" fee strings below.
                int violationToSave = 0;

                if (violationRadio.isChecked()) {
                    violationToSave = 1;
                } else if (warningRadio.isChecked()) {
                    violationToSave = 0;
                }

                //let's make sure that the user actually entered the make that we know about
                int makeID = 0;
                String makeToSave = "";
                String makeToPrint = "";
                // Empty make saves id 0 and blank text; unknown text such as "Toyta" gets -1 from
                // getMakeId and falls back to otherMakeId with "Other" both saved and printed; a
                // known make keeps its id and typed text. Model and colour follow the same rule.
                if (make.length() > 0) {
                    makeToSave = make;
                    //now lets match the name back up with the ID
                    makeID = getMakeId(make);
                    if (makeID == -1) {
                        makeID = otherMakeId;
                        makeToSave = "Other";
                        makeToPrint = "Other";
                    } else {
                        makeToPrint = makeToSave;
                    }
                }
                //let's make sure that the user actually entered the model that we know about
                int modelID = 0;
                String modelToSave = "";
                String modelToPrint = "";
                if (model.length() > 0) {
                    modelToSave = model;
                    //now lets match the name back up with the ID
                    modelID = getModelId(model);
                    if (modelID == -1) {
                        modelID = otherModelId;
                        modelToSave = "Other";
                        modelToPrint = "Other";
                    } else {
                        modelToPrint = modelToSave;
                    }
                }

                //let's make sure that the user actually entered a color that we know about
                int colorID = 0;
                String colorToSave = "";
                String colorToPrint = "";
                if (color.length() > 0) {
                    colorToSave = color;
                    //now lets match the color back up with it's ID
                    colorID = getColorId(color);
                    if (colorID == -1) {
                        colorID = otherColorId;
                        colorToSave = "Other";
                        colorToPrint = "Other";
                    } else {
                        colorToPrint = colorToSave;
                    }
                }

                int plateTypeID = 0;
                String plateTypeName = "";

                if (plateType != null) {
                    plateTypeID = plateType.getId();
                    plateTypeName = plateType.getName();
                }

                String notes = notesToPrint;
                String internalNotes1 = internalNotes;

                pt.license = lpnText;
                pt.vin = vinText;
                pt.state = currentState.getName();
                pt.stateAbbr = currentState.getAbbr();
                pt.spaceNumber = spaceToSave;
                pt.make = makeToPrint;
                pt.model = modelToPrint;
                // Only the printed colour is translated; the saved colour text stays as entered or
                // "Other".
                pt.color = getColorTranslation(colorToPrint);
                pt.imageCount = list.size();
                pt.violation = violationType.toString();
                pt.violationCaleDiscountEligible = violationType.getCaleDiscountEligible() == 1;
                pt.statutecode = violationType.getStatuteCode();
                pt.dueInDays = violationType.getDue();
                pt.zone = currentZone.getPrintName();
                pt.location = location.getText().toString();
                pt.notes = notes;
                pt.internal_notes = internalNotes1;
                pt.officer = ApplicationSettings.getOfficerName(TicketingActivity.this);
                pt.officer_id = ApplicationSettings.getOperatorUserId(TicketingActivity.this);
                // Ticket date as epoch milliseconds in string form.
                pt.date = new Date().getTime() + "";
                pt.feescheduletext = ViolationType.getFeeScheduleStringForViolation(TicketingActivity.this, violationType);
                pt.image = imageToPrint;
                pt.feeSchedueleItems = violationType.getFeeSchedueleItems();

                pt.isViolation = violationToSave == 1;

                // Scale the first captured image, write it back and attach it to the ticket
                if (imagePaths != null) {
                    // Decodes the first captured image, scales it, overwrites the file on disk as
                    // PNG and uses the same bitmap's PNG bytes as the ticket image; PNG is
                    // lossless, so the quality value 100 has no effect. On any failure the error
                    // is logged, imageToPrint stays as the image and imageFilePath is not set.
                    try {
                        Uri uri = Uri.parse(imagePaths.get(0));
                        File myFile = new File(uri.getPath());
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(myFile.getAbsolutePath(), options);
                        bitmap = ImageUtils.scaleBitmap(bitmap);
                        FileOutputStream out = new FileOutputStream(uri.getPath());
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] myDataBytes = stream.toByteArray();
                        pt.imageFilePath = uri.getPath();
                        pt.image = myDataBytes;
                    } catch (Exception e) {
                        PLog.e("TicketingActivity", "Problem creating scaled bitmap: " + e.getMessage(), e);
                    }
                }

                pt.isZoneSpaceBased = (currentZone.type == Zone.zoneType.SPACE_BASED);

                // Collect the userdef values by key
                String userDef1 = "";
                String userDef2 = "";
                String userDef3 = "";
                String userDef4 = "";
                String userDef5 = "";
                String userDef6 = "";
                String userDef7 = "";
                String userDef8 = "";
                String userDef9 = "";
                String userDef10 = "";
                // Keys outside 1 to 10 are ignored; if two layouts share a key, the later one in
                // udLLList wins.
                for (UserDefLayout udl : udLLList) {
                    UserDef userDef = udl.getUserDef();
                    String value = udl.getValue();
                    switch (userDef.getKey()) {
                        case 1:
                            userDef1 = value;
                            break;
                        case 2:
                            userDef2 = value;
                            break;
                        case 3:
                            userDef3 = value;
                            break;
                        case 4:
                            userDef4 = value;
                            break;
                        case 5:
                            userDef5 = value;
                            break;
                        case 6:
                            userDef6 = value;
                            break;
                        case 7:
                            userDef7 = value;
                            break;
                        case 8:
                            userDef8 = value;
                            break;
                        case 9:
                            userDef9 = value;
                            break;
                        case 10:
                            userDef10 = value;
                            break;
                    }
                }

                pt.userDef1 = userDef1;
                pt.userDef2 = userDef2;
                pt.userDef3 = userDef3;
                pt.userDef4 = userDef4;
                pt.userDef5 = userDef5;
                pt.userDef6 = userDef6;
                pt.userDef7 = userDef7;
                pt.userDef8 = userDef8;
                pt.userDef9 = userDef9;
                pt.userDef10 = userDef10;
                pt.plateTypeName = plateTypeName;

                pt.officerCode = ApplicationSettings.getOfficerCode(getApplicationContext());

                //set up chalking information for printing
                pt.chalkingMatchDate = "";
                pt.chalkingMatchTimeLimit = "";
                pt.chalkingMatchDifference = 0;

                // The chalking fields were first reset to blank and 0, so the ticket carries no
                // chalking data unless both the operator flag and the checkbox allow it.
                if (printChalkingInfo && printChalking.isChecked()) {
                    pt.chalkingMatchDate = chalkingMatchDate;
                    // print Chalking First Mark is not empty | null
                    if (PPStringUtils.isNotEmpty(chalkingFirstMarked)) {
                        // Without a first-marked value, the ticket keeps whatever makeInitialized
                        // set for this field.
                        pt.chalkingFirstMarked = chalkingFirstMarked;
                    }
                    pt.chalkingMatchTimeLimit = chalkingMatchTimeLimit;
                    pt.chalkingMatchDifference = chalkingMatchDifference;
                }

                // Load signature if it has not been set
                if (requireOfficerSignature && PrintableTicket.signatureFilePath == null) {
                    // Loads the officer signature only when one is required and the shared
                    // signature path is still unset.
                    OfficerSignatureActivity.loadValidSignature(getApplicationContext());
                }

                // Admin fee stuff
                Context context = TicketingActivity.this;
                // Admin fee printing defaults to on when the operator setting is absent.
                boolean printAdminFee = OperatorSetting.getBooleanOperatorSetting(context, "print_admin_fee_on_violation", true);
                // Warnings always show zero; for a violation an identifier of "$" and a total of
                // 25.00 give "$25.00".
                pt.fee = currencyIdentifier + (pt.isViolation ? violationType.getTotalFineAmount() : "0.00");
                try {
                    // If getFeeInCents throws, the error is logged and the total fine amount in
                    // cents is used instead; warnings store "0".
                    pt.feeincents = (pt.isViolation) ? violationType.getFeeInCents() + "" : "0";
                } catch (Exception e) {
                    PLog.e("TicketingActivity", e);
                    // Fall back to the violation type's total fine amount in cents
                    pt.feeincents = (pt.isViolation) ? violationType.getTotalFineAmountInCents() : "0";
                }
                // Only ever switches showAdminFee on, so a zero admin fee keeps the value
                // makeInitialized set.
                if (printAdminFee && violationType.getAdminFee() > 0) {
                    pt.showAdminFee = true;
                }
                pt.adminfee = currencyIdentifier + (pt.isViolation ? violationType.getAdminFeeAmount() : "0.00");

                try {
                    // The dialog closes before any database work, so it is already gone on both
                    // the success and failure paths below.
                    if (d != null && d.isShowing()) {
                        d.dismiss();
                    }
                } catch (Exception e) {
                    PLog.e("TicketingActivity", e);
                }

                PPDatabaseManager dbManager = new PPDatabaseManager(TicketingActivity.this);
                String officerID = ApplicationSettings.getOperatorId(TicketingActivity.this);
                // Counts the officer's unused ticket numbers and subtracts the one about to be
                // used: 3 open becomes 2 and shows a low-ticket toast; 0 open becomes -1 and is
                // clamped so the toast reads 0.
                int openTickets = dbManager.countOpenTickets(officerID);

                --openTickets;
                if (openTickets < 5) {
                    //you are about to run out!
                    if (openTickets < 0)
                        openTickets = 0;
                    String strMessage = openTickets + " " + getString(R.string.warning_tickets_low);
                    Toast.makeText(context.getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
                }

                // getOpenTicket returns a String formatted as
                // ticketID:customTicketNumber which needs to be parsed
                String open_ticket_string = dbManager.getOpenTicket(officerID);
                // The open ticket string must contain a colon and a numeric part before it, e.g.
                // "42:A100" gives id 42 and custom number "A100"; otherwise parsing throws.
                String[] split_open_ticket_string = open_ticket_string.split(":");
                int ticketID = Integer.parseInt(split_open_ticket_string[0]);
                String customTicketNumber = split_open_ticket_string[1];

                pt.ticketNumber = customTicketNumber;

                PLog.i("TicketingActivity", "The open ticket that we will use is " + ticketID);

                // A non-positive id means no open ticket is available; this is only logged, and
                // the dialog is already dismissed.
                if (ticketID > 0) {

                    // Writes the ticket's printable file first, because its path is stored with
                    // the ticket row.
                    String filePath = savePrintableFile(pt);
                    resetDataMaxFileName(filePath, pt);

                    // Log the Ticket ID and Ticket Number out to Crashlytics
                    crashlytics.log("Ticket ID: " + ticketID);
                    crashlytics.log("Ticket Number: " + customTicketNumber );

                    PLog.i("TicketingActivity", "The ticket image's printable image is located at " + filePath);

                    String spaceNumberToSave = spaceToSave;
                    // An empty space entry is stored as "0" both locally and in the uploaded
                    // Violation.
                    if (spaceToSave.length() == 0)
                        spaceNumberToSave = "0";

                    java.util.Date currentDate = new Date();
                    long currentTime = currentDate.getTime();

                    String savedAdjustmentNote = "";
                    int savedAdjustmentAmount = 0;
                    // Without a dynamic adjustment the ticket is stored with amount 0 and an empty
                    // note.
                    if (dynamicAdjustment != null) {
                        PLog.i("TicketingActivity", "We have dynamic adjustment for this violation: " + dynamicAdjustment.toString());
                        pt.adjustmentNote = dynamicAdjustment.getNote();
                        savedAdjustmentNote = dynamicAdjustment.getNote();
                        savedAdjustmentAmount = dynamicAdjustment.getAmount();
                    }

                    //update the actual database!!
                    boolean saved = dbManager.saveTicket(ticketID, lpnText, vinText,
                            currentState.getId(), spaceNumberToSave, currentZone.getId(), Integer.parseInt(violationType.getId()),
                            makeID, modelID, colorID, makeToSave, modelToSave, colorToSave,
                            notesToPrint, internalNotes1, filePath, violationToSave, pt.location,
                            officerID, plateTypeID + "", plateTypeName, userDef1, userDef2, userDef3,
                            userDef4, userDef5, userDef6, userDef7, userDef8, userDef9, userDef10,
                            chalkingMarkId, firstChalkingMarkId, lprViolationId, savedAdjustmentAmount, savedAdjustmentNote,currentTime+"",pt.imageCount,customTicketNumber,ApplicationSettings.getOperatorUserId(getApplicationContext()));

                    // saveTicket above writes the row under the claimed id, storing make, model
                    // and colour as their saved text and ids, and returns whether it succeeded.
                    String operatorUserId = ApplicationSettings.getOperatorUserId(getApplicationContext());
                    String sessionKey = ApplicationSettings.getSessionKey(TicketingActivity.this);
                    // The Violation mirrors the stored row and is handed to the repository whether
                    // or not the local save succeeded.
                    Violation violation = new Violation(ticketID, officerID, operatorUserId,
                            Integer.parseInt(violationType.getId()), currentZone.getId(), spaceNumberToSave, lpnText, makeID, modelID,
                                    notesToPrint, internalNotes1, colorID, String.valueOf(violationToSave), currentState.getId(),
                                    String.valueOf(currentTime), "0", "", vinText,
                                    pt.location, plateTypeID, userDef1, userDef2, userDef3, userDef4, userDef5,
                                    userDef6, userDef7, userDef8, userDef9, userDef10, chalkingMarkId, firstChalkingMarkId, lprViolationId,
                                    savedAdjustmentAmount, savedAdjustmentNote, 0, sessionKey);

                    // ViolationRepository and MarkLoggingRepository come from the current
                    // session's scope, so an active session is required here.
                    SessionRepository violationRepository = KoinJavaComponent.get(SessionRepository.class);
                    ((ViolationRepository) violationRepository.getSessionScope().get(ViolationRepository.class)).uploadViolation(violation, list);

                    // Links the last logged mark to this citation only when the launching bundle
                    // asked for it.
                    if (currentBundleValues.containsKey("associateLastLogMarkWithCitation")) {
                        MarkLoggingRepository markLoggingRepository = violationRepository.getSessionScope().get(MarkLoggingRepository.class);
                        markLoggingRepository.associateLogMarkWithCitation(ticketID);
                    }

                    // After a successful save: tag the ticket's location and time, queue its
                    // images for upload, start background services, then print.
                    if (saved) {
                        PLog.i("TicketingActivity", "The ticket have been saved to the local DB successfully");
                        tagTicketLocation(ticketID, currentTime);
                        TicketUtils.saveImagesForUpload(getApplicationContext(), ticketID, list);
                        mHelper.startServices();
                        pt.ticketId = ticketID + "";
                        ViolationType currentViolationType = getCurrentViolationType();

                        //this will print the violation!
                        Printer p = mPrinterController.getPrinterObject();
                        // Only violation types whose print flag is 1 are printed; post actions run
                        // either way.
                        if (currentViolationType.getDoesPrint() == 1) {
                            pt.printTicket(p, TicketingActivity.this);
                        }

                        writeTicketPostActions(ticketID, pt);

                        String strTicket = "Ticket No. ";
                        // A print flag of 0 adds a not-printed notice at the front of the success
                        // message.
                        if (currentViolationType.getDoesPrint() == 0) {
                            strTicket = "THIS VIOLATION DID NOT PRINT DUE TO THE VIOLATION SETTINGS!\n\n" + strTicket;
                        }

                        BigInteger ticketNo = BigInteger.valueOf(ticketID);
                        // With a custom number the message shows it plus the CustomTicketNumber
                        // form of the id, e.g. "Ticket No. A100(ID: ...) was successfully
                        // created."; otherwise it shows only that form.
                        if (doesTicketHaveCustomNumber(pt)) {
                            strTicket = strTicket + pt.ticketNumber + "(ID: " + CustomTicketNumber.get(context, ticketNo) + ") was successfully created.";
                        } else {
                            strTicket = strTicket + CustomTicketNumber.get(context, ticketNo) + " ";
                        }

                        // Parses the id back from the ticket's string form and keeps it in
                        // _ticketId.
                        ticketID = Integer.valueOf(pt.ticketId);
                        _ticketId = ticketID;
                        // Logs an issuance count plus the milliseconds since the activity was
                        // created; only successful saves are measured.
                        long issuanceTime = System.currentTimeMillis() - issuanceStartTime;
                        metricsRepository.logCountMetric("issuance");
                        metricsRepository.logMetric("issuance.time", issuanceTime, null);
                        // The alert's finishActivity callback closes the screen after the success
                        // message.
                        ViewUtils.alert(TicketingActivity.this, "Success", strTicket, android.R.drawable.star_big_on, finishActivity);

                        // Notify local listeners that a ticket was issued
                        Intent broadcastIntent = new Intent("TICKET_STATUS");
                        // Sends a plain "TICKET_STATUS" broadcast with no extras to local
                        // receivers.
                        LocalBroadcastManager.getInstance(TicketingActivity.this).sendBroadcast(broadcastIntent);

                    } else {
                        // A failed local save shows a support alert whose callback is
                        // showSupportAndFinish, and logs the error.
                        ViewUtils.alert(TicketingActivity.this, "Contact Support", "There is an issue with saving the violation. Please submit a bug report and contact support.", android.R.drawable.ic_dialog_alert, showSupportAndFinish);
                        PLog.e("TicketingActivity", "ERROR - The ticket could not be saved to the local DB");
                    }
                } else {
                    PLog.e("TicketingActivity", "ERROR - We aren't able to find any open tickets to use");
                }
                // Closes the database manager on both the saved and no-open-ticket paths.
                dbManager.close();
            }
        });

        v.invalidate();
        // The content is set before show, and the width is adjusted only after show, once the view
        // has layout params.
        d.setContentView(v);
        d.show();
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // The dialog width becomes the screen width in pixels minus 100, e.g. 1080 gives 980.
        layoutParams.width = (Resources.getSystem().getDisplayMetrics().widthPixels) - 100;
    }

}

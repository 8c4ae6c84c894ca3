/*
 * Drives the parking ticket issuance screen. onCreate reads intent extras and operator settings
 * into fields, builds the form through initComponents, then pre-fills it from a scanned vehicle
 * make or an LPR image. Server replies arrive through PJsonHttpResponseHandler fields. Most of
 * them route to the shared handleResponse or handleError, while the dynamic-adjustment and
 * whitelist handlers parse the JSON here and change the form or raise a dialog. A dialog that
 * arrives while the screen is not resumed is held in alertToPresentOnResume until onResume shows
 * it. onPause and onResume put the printer to sleep and wake it again, and imageToPrint survives
 * recreation through the saved-state bundle.
 */
package com.veldavik.opsmobile.parking;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import com.veldavik.opsmobile.core.common.DynamicAdjustment;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.UserDefLayout;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.core.utils.WhiteLabelStringUtils;
import com.veldavik.opsmobile.parking.utils.DataTransformer;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import com.veldavik.opsmobile.printer.Printer;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketingActivity extends BaseParkingActivity {
    private boolean limitIdsFromScan = false, useScanMake = false;
    private WhiteLabelStringUtils whiteLabelStringUtils;
    private PPAutoCompleteTextView model, color;
    /**
     * Page order read from operator settings in onCreate before initComponents runs.
     */
    private int[] issuanceOrder;
    private boolean requireLpnAndVin;
    private boolean forceNoteForIssuance;
    private boolean setupNavigation;
    private boolean appendCommonNotes;
    private boolean scoffLawHitInChalking;
    /**
     * Read as an int operator setting that defaults to 0 when unset.
     */
    private int commonNotesInputMode;
    private boolean hideZoneSpinner;
    private boolean requireOfficerSignature;
    private String officerName;
    private String datamaxImagePath;
    private String currencyIdentifier;
    private boolean autoCompleteViolationTypeFl = false;
    private boolean forceCorrectViolationTypeFl = false;
    /**
     * Starts true, so no adjustment call counts as pending until one is made.
     * dynamicAdjustmentHandler sets it back to true on both success and failure, and only failure
     * sets adjustmentCallFailed.
     */
    private boolean adjustmentCallFinished = true;
    private boolean adjustmentCallFailed = false;
    /**
     * Layouts for user-defined fields. onCreate searches this list after initComponents returns,
     * so the Make pre-fill can only find entries already present by then.
     */
    private ArrayList<UserDefLayout> udLLList = new ArrayList<>();
    /**
     * Replaced by every dynamic adjustment response with status 200. A response with any other
     * status leaves the previous value in place.
     */
    private DynamicAdjustment dynamicAdjustment;
    private boolean showPermitDialog = false;
    private boolean _takePhotoAfterIssuance = false;
    private boolean _updateAfterIssuance = false;
    /**
     * Holds at most one whitelist dialog that could not be shown because the screen was not
     * resumed. onResume shows it once and clears it.
     */
    private AlertDialog alertToPresentOnResume = null;
    /**
     * Kept across recreation under the "imageToPrint" bundle key.
     */
    private byte[] imageToPrint;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        PLog.i("TicketingActivity", "TicketingActivity onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticketing);

        setTitle(getString(R.string.title_activity_ticketing));

        // Clears the printer-disconnect dialog flag each time this screen is created.
        ApplicationSettings.setDeepLinkPrinterDcDialogShowing(this, false);

        limitIdsFromScan = false;
        useScanMake = false;

        final Intent intent = getIntent();
        Bundle b = null;

        // Extras are read only when the scofflawHit key exists. Otherwise b stays null and the
        // flag falls back to false.
        if (intent != null && intent.hasExtra("scofflawHit")) {
            b = intent.getExtras();
        }

        if (b != null && b.containsKey("scofflawHit")) {
            scoffLawHitInChalking = b.getBoolean("scofflawHit");
        } else {
            scoffLawHitInChalking = false;
        }

        ViewUtils.setupUI(findViewById(R.id.parent), this);

        JSONObject obj;

        // A malformed or missing white-label string is logged and replaced by an empty object, so
        // WhiteLabelStringUtils is never built from null.
        try {
            obj = new JSONObject(ApplicationSettings.getWhiteLabelStrings(this));
        } catch (Exception ex) {
            PLog.e("TicketingActivity", ex);
            obj = new JSONObject();
        }

        whiteLabelStringUtils = new WhiteLabelStringUtils(obj);


        requireLpnAndVin = OperatorSetting.requireLpnAndVin(getApplicationContext());
        forceNoteForIssuance = OperatorSetting.requireNoteForIssuance(getApplicationContext());
        setupNavigation = OperatorSetting.shouldSetupNavigation(getApplicationContext());
        appendCommonNotes = OperatorSetting.shouldAppendCommonNotes(getApplicationContext());
        hideZoneSpinner = OperatorSetting.shouldHideZonesInIssuance(getApplicationContext());
        issuanceOrder = OperatorSetting.getIssuancePageOrder(this);
        requireOfficerSignature = ParkingApplicationSettings.getRequireOfficerSignature(getApplicationContext());
        currencyIdentifier = OperatorSetting.getCurrencyIdentifier(getApplicationContext());

        // Stored as an int, and any nonzero value enables the feature. For example, 2 gives true
        // and 0 gives false.
        autoCompleteViolationTypeFl = OperatorSetting.getIntOperatorSetting(this, "autocomplete_violation_type_omm", 0) != 0;
        forceCorrectViolationTypeFl = OperatorSetting.getForceCorrectViolationTypeFl(getApplicationContext());
        officerName = ApplicationSettings.getOfficerName(getApplicationContext());

        commonNotesInputMode = OperatorSetting.getIntOperatorSetting(this, "omm_common_notes_input_mode", 0);
        showPermitDialog = OperatorSetting.getBooleanOperatorSetting(this, "omm_ticketing_show_permit_dialog", false);
        _takePhotoAfterIssuance = OperatorSetting.getBooleanOperatorSetting(this, "omm_ticketing_take_photo_after_issuance", false);
        _updateAfterIssuance = OperatorSetting.getBooleanOperatorSetting(this, "omm_ticketing_update_after_issuance", false);

        // Runs only after every setting field above has been assigned, so any of them it reads
        // already hold the operator values.
        initComponents();

        // Cancelled is the default result. The caller sees RESULT_CANCELED unless a later
        // setResult replaces it.
        setResult(RESULT_CANCELED);


        // Cleared on every create, then restored below only when the activity is being recreated
        // from saved state.
        imageToPrint = null;
        datamaxImagePath = null;

        if (savedInstanceState != null) {
            imageToPrint = savedInstanceState.getByteArray("imageToPrint");
        }

        // Pre-fill the "Make" user-defined field from the scanned vehicle make
        if (ApplicationSettings.getOperatorName(this).equalsIgnoreCase("ParkChicago") && intent != null) {
            // Applies to one operator name only, matched case-insensitively. The loop stops at the
            // first field labelled Make, and DataTransformer maps the raw scanned make against
            // that field's allowed values.
            Bundle extras = intent.getExtras();

            if (extras != null && extras.containsKey("make")) {
                for (final UserDefLayout userDefLayout : udLLList) {
                    if (userDefLayout.getUserDef().getLabel().equalsIgnoreCase("Make")) {
                        userDefLayout.setValue(
                                DataTransformer.getChicagoVehicleMake(extras.getString("make"),
                                        userDefLayout.getUserDef().getUserDefValues())
                        );
                        break;
                    }
                }
            }
        }

        // The LPR image is loaded last, after the form has been built and pre-filled.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("imageUri")) {
                Uri imageUri = intent.getParcelableExtra("imageUri");
                loadImageFromLpr(imageUri);
            }
        }
    }

    /**
     * Returns the position of the current calendar year in the date_years array by comparing
     * strings. For example, if the current year is the array's third entry, the result is 2. When
     * the year is absent, the result is 0.
     */
    private int getCurrentYearIndex() {
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        final String[] yearArray = getResources().getStringArray(R.array.date_years);
        for (int i = 0; i < yearArray.length; i++) {
            if (Integer.toString(currentYear).equals(yearArray[i])) {
                return i;
            }
        }

        //if the currentYear wasn't in the array, fall back to the first item
        return 0;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Wakes the printer only when heartbeat is disabled and a printer object exists, mirroring
        // onPause, which puts it to sleep under the same condition.
        Printer printer = mPrinterController.getPrinterObject();
        if (TicketUtils.getPrinterHeartbeatDisabled(getApplicationContext()) && printer != null) {
            printer.resumeFromSleep();
        }

        mParkingHelper.shouldTurnOnGPS();
        checkPrinterConnected();

        // Shows a whitelist dialog that was deferred while the screen was paused. The field is
        // then cleared so the dialog appears only once.
        if (alertToPresentOnResume != null) {
            alertToPresentOnResume.show();
            alertToPresentOnResume = null;
        }
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause, so the printer is asleep before the base class pauses.
        Printer printer = mPrinterController.getPrinterObject();
        if (TicketUtils.getPrinterHeartbeatDisabled(getApplicationContext()) && printer != null) {
            printer.goToSleep();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        PLog.i("TicketingActivity", "TicketingActivity onDestroy");
        super.onDestroy();

        // Called after super.onDestroy has returned.
        nullOutObjects();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null is stored when there is no image. Both onCreate and onRestoreInstanceState read
        // this key back.
        outState.putByteArray("imageToPrint", imageToPrint);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        imageToPrint = savedInstanceState.getByteArray("imageToPrint");
    }

    /**
     * On success, passes the body and the call type from getCall to the shared handleResponse. On
     * failure, passes the error to handleError.
     */
    public PJsonHttpResponseHandler externalInformationResponse = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ServerCalls.CallType call = getCall();
            handleResponse(response, call);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }

    };

    /**
     * Parses a dynamic fine adjustment and decides whether the selected violation becomes a
     * warning.
     */
    public PJsonHttpResponseHandler dynamicAdjustmentHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // The call is marked finished before parsing, so a body that fails to parse still
            // counts as finished.
            adjustmentCallFinished = true;
            checkToHideProgressbar();
            try {
                PLog.i("TicketingActivity", "getdynamicadjustment response: " + response.toString());
                // The body's status field decides the outcome, not the HTTP statusCode. Any value
                // other than 200 is only logged.
                if (response.getInt("status") == 200) {
                    JSONObject obj = response.getJSONObject("data");
                    int dynamicAdjustmentAmount = obj.getInt("amount");
                    String dynamicAdjustmentNote = obj.getString("note");
                    dynamicAdjustment = new DynamicAdjustment(dynamicAdjustmentAmount,
                            dynamicAdjustmentNote);
                    // If the adjustment turns the selected violation into a warning, the form
                    // switches to warning; otherwise it switches back to violation. An exception
                    // here is logged, and the stored adjustment is kept.
                    try {
                        if (dynamicAdjustmantCreatedWarning(getSelectedViolationType(), dynamicAdjustment)) {
                            changeViolationToWarning();
                        } else {
                            changeWarningToViolation();
                        }
                    } catch (Exception e) {
                        PLog.e("TicketingActivity", e);
                    }
                } else {
                    PLog.i("TicketingActivity", "Dynamic violation adjustment not found");
                }
            } catch (Exception e) {
                PLog.logException("TicketingActivity", e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            adjustmentCallFinished = true;
            adjustmentCallFailed = true;
            handleError(error, throwable);
        }
    };

    /**
     * Warns the officer when the plate is whitelisted. Only the first entry of the data array is
     * used.
     */
    public PJsonHttpResponseHandler whitelistCheckResponseHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            checkToHideProgressbar();

            try {
                PLog.i("TicketingActivity", "getwhitelist response: " + response.toString());
                if (response.getInt("status") == 200) {
                    JSONArray arr = response.getJSONArray("data");
                    if (arr.length() > 0) {
                        JSONObject firstObj = arr.getJSONObject(0);
                        // Builds the display plate. For example, state_abbr "CA" and lpn "ABC123"
                        // give "(CA) ABC123".
                        String lpn = "(" + firstObj.getString("state_abbr") + ") " + firstObj.getString("lpn");
                        String note = firstObj.getString("note");
                        // Only allow_violation equal to 1 allows a ticket. 0 or any other number
                        // marks the plate as restricted.
                        boolean isViolationAllowed = firstObj.getInt("allow_violation") == 1;

                        // Phantom ticket mode, read when the response arrives and defaulting to 0.
                        final int enableWhitelistPhantomTicket = OperatorSetting.getIntOperatorSetting(
                                getApplicationContext(),
                                "enable_whitelist_phantom_tickets",
                                0);

                        // With phantom ticket mode 1, restricted whitelisted plates get no dialog
                        if (enableWhitelistPhantomTicket != 1 || isViolationAllowed) {
                            // Reached for allowed plates in every mode, and for restricted plates
                            // in every mode except 1.
                            String alertMessage;
                            // A null, empty or whitespace-only note uses the message without the
                            // note.
                            if (note != null && !note.trim().isEmpty()) {
                                alertMessage = String.format(getString(R.string.whitelist_dialog_message_with_note), lpn, note);
                            } else {
                                alertMessage = String.format(getString(R.string.whitelist_dialog_message), lpn);
                            }

                            if (!isViolationAllowed) {
                                alertMessage += "\n\n" + getString(R.string.whitelist_dialog_restricted_violation_message);
                            }

                            final AlertDialog alertDialog = new AlertDialog.Builder(TicketingActivity.this, ViewUtils.resolveAlertDialogTheme(TicketingActivity.this)).create();
                            // Not cancelable, so only the OK button closes the dialog and runs the
                            // check below.
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle(getString(R.string.whitelist_dialog_title));
                            alertDialog.setMessage(alertMessage);

                            final boolean allowViolation = isViolationAllowed;
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // For a restricted plate, OK closes the whole screen only in
                                    // mode 0. For example, mode 2 with allow_violation 0 shows the
                                    // dialog, and OK just dismisses it.
                                    if (!allowViolation) {
                                        if (enableWhitelistPhantomTicket == 0) {
                                            TicketingActivity.this.finish();
                                        }
                                    }
                                }
                            });

                            // If the screen is finishing or not resumed, the dialog is stored for
                            // onResume instead. A later deferred dialog replaces an earlier one
                            // that was never shown.
                            if (!isFinishing() && getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                                alertDialog.show();
                            } else {
                                alertToPresentOnResume = alertDialog;
                            }
                        }
                    }
                } else {
                    PLog.i("TicketingActivity", "LPN is not whitelisted");
                }
            } catch (Exception e) {
                PLog.logException("TicketingActivity", e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }
    };

    /**
     * Hides the progress bar, then hands the body to the activity method of the same name.
     */
    private PJsonHttpResponseHandler parkingFrequencyResponse = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            checkToHideProgressbar();

            TicketingActivity.this.parkingFrequencyResponse(response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }
    };

    /**
     * Success does not hide the progress bar here. Failure and timeout both end the location
     * search, each with its own message.
     */
    private PJsonHttpResponseHandler linkSpaceAddressResponse = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            TicketingActivity.this.linkSpaceAddressResponse(response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
            hideLocationSearching(true, getString(R.string.toast_space_address_not_found));
        }

        @Override
        public void onTimeout() {
            PLog.e("TicketingActivity", "Timeout called | getlastsavedspaceaddress api");
            hideLocationSearching(true, getString(R.string.timeout_error));
        }
    };

    /**
     * Same routing as externalInformationResponse: the body and call type go to handleResponse,
     * and errors go to handleError.
     */
    public PJsonHttpResponseHandler scofflawDuelHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ServerCalls.CallType call = getCall();
            handleResponse(response, call);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }
    };

    /**
     * Same routing as externalInformationResponse, as a separate handler instance.
     */
    public PJsonHttpResponseHandler nonScofflawHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ServerCalls.CallType call = getCall();
            handleResponse(response, call);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }
    };

    /**
     * Same routing as externalInformationResponse, as a separate handler instance.
     */
    public PJsonHttpResponseHandler scofflawHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ServerCalls.CallType call = getCall();
            handleResponse(response, call);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }
    };

    /**
     * Success goes to a dedicated last-second-check method rather than handleResponse.
     */
    public PJsonHttpResponseHandler lastSecondCheckHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ServerCalls.CallType call = getCall();
            handleLastSecondCheckResponse(response, call);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            // The status code and error details are not passed to handleLastSecondCheckError.
            handleLastSecondCheckError();
        }
    };

    /**
     * When the field loses focus, non-empty text that getColorId cannot match (it returns -1) is
     * replaced with "Other". Empty text is left as is.
     */
    private View.OnFocusChangeListener colorOnFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                final String colorString = color.getText().toString();
                if (colorString.length() > 0) {
                    int colorId = getColorId(colorString);
                    if (colorId == -1) {
                        color.setText("Other");
                    }
                }
            }
        }
    };

    private View.OnFocusChangeListener makeOnFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            // makeChanged runs on both focus gain and focus loss and receives the current focus
            // state.
            makeChanged(hasFocus);
            if (hasFocus) {
                ViewUtils.showSoftKeyboard(TicketingActivity.this, v);
            }
        }
    };

    /**
     * Same rule as the color field, using getModelId. Gaining focus also opens the soft keyboard.
     */
    private View.OnFocusChangeListener modelOnFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                String modelString = model.getText().toString();
                if (modelString.length() > 0) {
                    int modelId = getModelId(modelString);
                    if (modelId == -1) {
                        model.setText("Other");
                    }
                }
            } else {
                ViewUtils.showSoftKeyboard(TicketingActivity.this, v);
            }
        }
    };
}
